// Stand-in for Minecraft's PathNavigationRegion (caravansconvoys test host): a read-only view of the level for one path search.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class PathNavigationRegion {
    protected final Level level;
    protected final BlockPos from;
    protected final BlockPos to;

    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) {
        this.level = level;
        this.from = from;
        this.to = to;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    public Level getLevel() {
        return level;
    }
}
