/*
 * Server-to-client payload with a snapshot of one dock's settings record, so the client can open
 * or refresh the settings editor. The snapshot includes the whitelist as a comma-joined name
 * string, the dock's own code (otp) and its freight destination. It is sent when the editor is
 * first requested and again after every save.
 */
package com.weldenor.caravansconvoys.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** S->C: open the settings editor pre-filled with the current record. */
public record OpenSettingsMsg(BlockPos dock, String whitelist, boolean selfTrade, boolean creative,
                              boolean banditMode, int sendInterval, String otp,
                              boolean freight, String destCode) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenSettingsMsg> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("caravansconvoys", "open_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSettingsMsg> STREAM_CODEC =
            StreamCodec.ofMember(OpenSettingsMsg::write, OpenSettingsMsg::decode);

    /**
     * The field order here is the wire format; decode reads in exactly this order.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(dock);
        buf.writeUtf(whitelist);
        buf.writeBoolean(selfTrade);
        buf.writeBoolean(creative);
        buf.writeBoolean(banditMode);
        buf.writeVarInt(sendInterval);
        buf.writeUtf(otp);
        buf.writeBoolean(freight);
        buf.writeUtf(destCode);
    }

    public static OpenSettingsMsg decode(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads happen in the order
        // written and match write field by field.
        return new OpenSettingsMsg(buf.readBlockPos(), buf.readUtf(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readVarInt(), buf.readUtf(),
                buf.readBoolean(), buf.readUtf());
    }

    @Override
    public Type<OpenSettingsMsg> type() {
        return TYPE;
    }
}
