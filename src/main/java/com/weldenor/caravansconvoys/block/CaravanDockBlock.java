/*
 * Defines the dock block and its server behaviour. It creates a CaravanDockBlockEntity, runs
 * DockRegistry.serviceDock for it on every server tick, and ties the dock's lifetime and ownership
 * to the registry. Ownership is set when a player places the block, or by the first player to use
 * an unowned dock, and is kept both on the block entity and in the registry record. Breaking the
 * block drops the held wagon and tells the registry; using it opens the terminal menu only for the
 * owner.
 */
package com.weldenor.caravansconvoys.block;

import com.mojang.logging.LogUtils;
import com.weldenor.caravansconvoys.CaravansConvoys;
import com.weldenor.caravansconvoys.menu.CaravanDockMenu;
import com.weldenor.caravansconvoys.trade.DockRegistry;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.slf4j.Logger;

public class CaravanDockBlock extends Block implements EntityBlock {
    private static final Logger LOGGER = LogUtils.getLogger();

    public CaravanDockBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CaravanDockBlockEntity(pos, state);
    }

    /** Server-side ticker that runs {@link DockRegistry#serviceDock} for this dock every tick. */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Client levels and other block entity types get no ticker, so servicing only ever runs on
        // the server for this dock's own entity.
        if (level.isClientSide || type != CaravansConvoys.CARAVAN_DOCK_BE.get()) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof CaravanDockBlockEntity dock && lvl instanceof ServerLevel sl) {
                try {
                    // Each failure is logged and swallowed, so an exception in one dock's service
                    // does not propagate out of the server tick.
                    DockRegistry.get(sl).serviceDock(sl, pos, dock);
                } catch (Throwable t) {
                    LOGGER.error("Caravan dock service failed at {}", pos, t);
                }
            }
        };
    }

    /** The player who places the Dock owns it: stamped on the block entity and claimed in the registry. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Placement by a non-player, or on the client, leaves the dock unowned here.
        if (!(level instanceof ServerLevel sl) || !(placer instanceof Player p)) return;
        if (level.getBlockEntity(pos) instanceof CaravanDockBlockEntity be) be.setOwner(p.getUUID());
        // The registry record also stores the player's profile name, which is later shown to
        // non-owners.
        DockRegistry.get(sl).claim(sl, pos, p.getUUID(), p.getGameProfile().getName());
    }

    /** Breaking the block drops the wagon slot's contents and notifies the DockRegistry. Server-side only. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Skipped when the new state is the same block, so a plain state change neither drops the
        // wagon nor unregisters the dock.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            try {
                if (level.getBlockEntity(pos) instanceof CaravanDockBlockEntity be) {
                    // Only the wagon slot is dropped; the offer samples are not.
                    Containers.dropContents(sl, pos, be.wagonSlot());
                }
                DockRegistry.get(sl).onDockDestroyed(sl, pos);
            } catch (Throwable t) {
                LOGGER.error("Caravan dock removal failed at {}", pos, t);
            }
        }
        // Called last so that the block entity can still be read above.
        super.onRemove(state, level, pos, newState, moved);
    }

    /** Open the Dock terminal menu for {@code sp} at {@code pos} over {@code be}; the position and the
     *  stock slot count are written to the client. */
    public static void openTerminal(ServerPlayer sp, BlockPos pos, CaravanDockBlockEntity be) {
        sp.openMenu(new SimpleMenuProvider(
                (cid, pinv, pl) -> new CaravanDockMenu(cid, pinv, be),
                Component.translatable("container.caravansconvoys.caravan_dock")),
                buf -> {
                    // Written in this order, so whatever reads this buffer on the client must read
                    // the position first and then the slot count.
                    buf.writeBlockPos(pos);
                    buf.writeVarInt(be.stockSlotCount());
                });
    }

    /** Right-click opens the terminal for the owner; anyone else is told who owns the Dock. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof CaravanDockBlockEntity be) {
            DockRegistry reg = DockRegistry.get(sl);
            DockRegistry.Record r = reg.record(pos);
            // An unowned Dock is claimed by the first player to use it.
            if (r.owner == null) {
                reg.claim(sl, pos, sp.getUUID(), sp.getGameProfile().getName());
                be.setOwner(sp.getUUID());
            }
            // Non-owners see the owner's name in red instead of the menu.
            if (!r.owner.equals(sp.getUUID())) {
                sp.sendSystemMessage(Component.translatable("message.caravansconvoys.dock_owned", r.ownerName)
                        .withStyle(ChatFormatting.RED));
            } else {
                try {
                    openTerminal(sp, pos, be);
                } catch (Throwable t) {
                    LOGGER.error("Failed to open Caravan Dock terminal at {}", pos, t);
                }
            }
        }
        // Returns SUCCESS on the client and CONSUME on the server, whether or not the menu opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
