/*
 * Replaces the default ground pathfinder with one built on CaravanNodeEvaluator, so routes follow
 * its road, slope and water costs. The visited-node budget is four times the default.
 */
package com.weldenor.caravansconvoys.entity;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathFinder;

/** GroundPathNavigation that uses {@link CaravanNodeEvaluator} and a larger visited-node budget (multiplier 4). */
public class CaravanNavigation extends GroundPathNavigation {
    public CaravanNavigation(Mob mob, Level level) {
        super(mob, level);
        // Raises the search budget because the extra node costs make A* expand more nodes before
        // it reaches the goal.
        setMaxVisitedNodesMultiplier(4.0F);
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        // caravans never path through doors
        this.nodeEvaluator = new CaravanNodeEvaluator();
        // Set on every new evaluator, so path nodes are never planned through doors.
        this.nodeEvaluator.setCanPassDoors(false);
        return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
    }
}
