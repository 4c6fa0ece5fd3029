/*
 * A route checkpoint: placing it records the point, with its placer as owner, in the level's
 * CheckpointRegistry, and removing it takes the point out again, so coaches route through it.
 */
package com.weldenor.caravansconvoys.block;

import com.weldenor.caravansconvoys.trade.CheckpointRegistry;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class CheckpointBlock extends Block {

    public CheckpointBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /** The placer owns the point; placed by anything but a player it is public. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel sl) {
            CheckpointRegistry.get(sl).add(pos, placer instanceof Player p ? p.getUUID() : null);
        }
    }

    /** Replaced by another block: the point leaves the registry. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            CheckpointRegistry.get(sl).remove(pos);
        }
        super.onRemove(state, level, pos, newState, moved);
    }
}
