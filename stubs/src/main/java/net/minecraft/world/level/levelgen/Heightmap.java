// Stand-in for Minecraft's Heightmap (caravansconvoys test host): the height query kinds; Level.getHeight scans the column.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        WORLD_SURFACE,
        OCEAN_FLOOR,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES;

        /** Whether a block counts as the top of the column for this kind. */
        public boolean isOpaque(BlockState state) {
            return switch (this) {
                case WORLD_SURFACE -> !state.isAir();
                case OCEAN_FLOOR -> state.isSolid();
                case MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES -> state.isSolid() || !state.getFluidState().isEmpty();
            };
        }
    }
}
