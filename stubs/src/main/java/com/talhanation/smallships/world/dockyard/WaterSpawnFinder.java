// Stand-in for Small Ships' WaterSpawnFinder (caravansconvoys test host): water depth a hull needs and the yaw a ship spawns with.
package com.talhanation.smallships.world.dockyard;

import com.talhanation.smallships.world.entity.ship.hitbox.ShipPartEntity;

import java.util.List;

import net.minecraft.core.BlockPos;

public final class WaterSpawnFinder {
    private WaterSpawnFinder() {
    }

    /** Blocks of water a hull needs: 1 for a hull up to 6 blocks long, else 2. */
    public static int getRequiredDepth(List<ShipPartEntity.Definition> hull) {
        double front = 0, back = 0;
        for (ShipPartEntity.Definition part : hull) {
            front = Math.max(front, part.forward() + part.length() / 2);
            back = Math.min(back, part.forward() - part.length() / 2);
        }
        return front - back > 6.0 ? 2 : 1;
    }

    /** A ship spawned at spot faces away from origin (yaw 0 is +Z, 90 is -X). */
    public static float getSpawnYaw(BlockPos origin, BlockPos spot) {
        int dx = spot.getX() - origin.getX();
        int dz = spot.getZ() - origin.getZ();
        if (dx == 0 && dz == 0) return 0.0F;
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }
}
