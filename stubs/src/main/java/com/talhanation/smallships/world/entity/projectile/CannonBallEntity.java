// Stand-in for Small Ships' cannon ball (caravansconvoys test host): the concrete, registered cannon ball projectile.
package com.talhanation.smallships.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CannonBallEntity extends AbstractCannonBall {
    public CannonBallEntity(EntityType<? extends CannonBallEntity> type, Level level) {
        super(type, level);
    }
}
