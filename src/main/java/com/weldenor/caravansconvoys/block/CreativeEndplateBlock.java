/*
 * The creative endplate: where a bandit post's pay run ends. Placing it adds the plate to the
 * level's EndplateRegistry and removing it takes it out; using it opens the endplate editor with
 * the plate's code, for the same players that may configure a creative dock.
 */
package com.weldenor.caravansconvoys.block;

import com.weldenor.caravansconvoys.net.Network;
import com.weldenor.caravansconvoys.net.OpenEndplateMsg;
import com.weldenor.caravansconvoys.trade.EndplateRegistry;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class CreativeEndplateBlock extends Block {

    public CreativeEndplateBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel sl) EndplateRegistry.get(sl).add(pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            EndplateRegistry.get(sl).remove(pos);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    /** Opens the endplate editor for creative players and operators; anyone else is refused. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            if (!CreativeDockBlock.mayConfigure(sp)) {
                sp.displayClientMessage(Component.translatable("message.caravansconvoys.creative_only")
                        .withStyle(ChatFormatting.RED), true);
                return InteractionResult.CONSUME;
            }
            Network.toClient(sp, new OpenEndplateMsg(pos, EndplateRegistry.get(sl).codeAt(pos)));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
