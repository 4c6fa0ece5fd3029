// Stand-in for Minecraft's PathfindingContext (caravansconvoys test host): block reads for a node evaluator during one search.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.state.BlockState;

public class PathfindingContext {
    private final PathNavigationRegion region;

    public PathfindingContext(PathNavigationRegion region, Mob mob) {
        this.region = region;
    }

    public BlockState getBlockState(BlockPos pos) {
        return region.getBlockState(pos);
    }

    public PathNavigationRegion level() {
        return region;
    }
}
