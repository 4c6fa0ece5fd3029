package com.weldenor.caravansconvoys.net;

import com.weldenor.caravansconvoys.menu.CaravanDockMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C->S: set the amount for a row in the open dock terminal menu. */
public record SetAmountMsg(BlockPos dock, int row, int amount) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SetAmountMsg> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("caravansconvoys", "set_amount"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetAmountMsg> STREAM_CODEC =
            StreamCodec.ofMember(SetAmountMsg::write, SetAmountMsg::decode);

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(dock);
        buf.writeVarInt(row);
        buf.writeVarInt(amount);
    }

    public static SetAmountMsg decode(RegistryFriendlyByteBuf buf) {
        return new SetAmountMsg(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt());
    }

    @Override
    public Type<SetAmountMsg> type() {
        return TYPE;
    }

    public static void handleServer(SetAmountMsg m, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp
                    && sp.containerMenu instanceof CaravanDockMenu menu
                    && menu.dockPos().equals(m.dock)
                    && menu.stillValid(sp)) {
                menu.setAmount(m.row, m.amount);
            }
        });
    }
}
