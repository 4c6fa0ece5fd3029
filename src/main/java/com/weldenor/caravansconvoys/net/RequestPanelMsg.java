/*
 * Client-to-server request that names a dock and one of three panel kinds: settings, matchmaking
 * or the dock terminal. The server handler checks that the sender may use the dock and refreshes
 * the registry entry for it. It then answers with the matching open message, or opens the terminal
 * directly. Only the owner may open a panel; a dock with no owner opens for anyone within reach.
 */
package com.weldenor.caravansconvoys.net;

import com.weldenor.caravansconvoys.block.CaravanDockBlock;
import com.weldenor.caravansconvoys.block.CaravanDockBlockEntity;
import com.weldenor.caravansconvoys.trade.DockRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C->S: request to open a companion panel for a dock. */
public record RequestPanelMsg(BlockPos dock, int kind) implements CustomPacketPayload {

    /**
     * Panel kinds sent in the kind field; any other value decodes but the handler ignores it.
     */
    public static final int SETTINGS = 0;
    public static final int MATCHMAKING = 1;
    public static final int DOCK = 2;

    public static final CustomPacketPayload.Type<RequestPanelMsg> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("caravansconvoys", "request_panel"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestPanelMsg> STREAM_CODEC =
            StreamCodec.ofMember(RequestPanelMsg::write, RequestPanelMsg::decode);

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(dock);
        buf.writeVarInt(kind);
    }

    public static RequestPanelMsg decode(RegistryFriendlyByteBuf buf) {
        return new RequestPanelMsg(buf.readBlockPos(), buf.readVarInt());
    }

    @Override
    public Type<RequestPanelMsg> type() {
        return TYPE;
    }

    public static void handleServer(RequestPanelMsg m, IPayloadContext ctx) {
        // Runs on the server thread because it reads the world and the dock registry.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            if (!(sp.level() instanceof ServerLevel level)) return;
            // Only a loaded dock within the terminal's reach answers, so no chunk is loaded for it.
            if (!level.isLoaded(m.dock) || sp.distanceToSqr(m.dock.getX() + 0.5, m.dock.getY() + 0.5,
                    m.dock.getZ() + 0.5) > 64.0) return;

            DockRegistry reg = DockRegistry.get(level);
            DockRegistry.Record r = reg.record(m.dock);
            // Ownership is checked before the block entity, so a non-owner gets the refusal
            // message even if the dock block is gone.
            if (r.owner != null && !r.owner.equals(sp.getUUID())) {
                sp.sendSystemMessage(Component.translatable("message.caravansconvoys.not_owner").withStyle(
                        ChatFormatting.RED));
                return;
            }
            BlockEntity be = level.getBlockEntity(m.dock);
            // A missing block entity, or one of another type, ends the request without any reply.
            if (!(be instanceof CaravanDockBlockEntity)) return;
            // Runs before any reply is built, for all three panel kinds.
            reg.refreshKind(level, m.dock);

            switch (m.kind) {
                case SETTINGS -> Network.toClient(sp, new OpenSettingsMsg(m.dock, String.join(",", r.whitelistNames),
                        r.selfTrade, r.creative, r.banditMode, r.sendInterval, r.otp, r.freight, r.destCode));
                case MATCHMAKING -> Network.toClient(sp,
                        new OpenMatchmakingMsg(m.dock, reg.matchReport(level, m.dock, (CaravanDockBlockEntity) be)));
                case DOCK -> CaravanDockBlock.openTerminal(sp, m.dock, (CaravanDockBlockEntity) be);
                // Unknown kinds send nothing back.
                default -> { }
            }
        });
    }
}
