/*
 * Gates a caravan dock so that only creative-mode players or players with permission level 2 can
 * use it, sending others a red notice instead.
 */
package com.weldenor.caravansconvoys.block;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A dock whose terminal only creative-mode players or operators may open.
 */
public class CreativeDockBlock extends CaravanDockBlock {

    public CreativeDockBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /** Gate for configuring this dock: creative mode or permission level 2. */
    public static boolean mayConfigure(Player player) {
        // Either condition is enough, so a survival-mode player with permission level 2 or higher
        // passes.
        return player.isCreative() || player.hasPermissions(2);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only the server runs this check and sends the message; on the client, every click goes
        // straight to the parent handler.
        if (!level.isClientSide && !mayConfigure(player)) {
            // Passing true shows the notice on the action bar rather than in chat.
            player.displayClientMessage(Component.translatable("message.caravansconvoys.creative_only")
                    .withStyle(ChatFormatting.RED), true);
            // Returning before super is called means the parent's handling never runs for a
            // refused player.
            return InteractionResult.CONSUME; // refuse the open
        }
        // Permitted players get the general dock's behaviour unchanged.
        return super.useWithoutItem(state, level, pos, player, hit);
    }
}
