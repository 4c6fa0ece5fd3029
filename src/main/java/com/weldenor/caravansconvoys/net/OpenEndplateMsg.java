/*
 * Server-to-client payload with a plate position and its endplate code, sent after a save to
 * reopen or refresh the editor with the normalized code.
 */
package com.weldenor.caravansconvoys.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** S->C: open the endplate editor bound to a code. */
public record OpenEndplateMsg(BlockPos plate, String code) implements CustomPacketPayload {

    /**
     * Identifies this payload on the wire; Network registers it with STREAM_CODEC as a
     * client-bound message.
     */
    public static final CustomPacketPayload.Type<OpenEndplateMsg> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("caravansconvoys", "open_endplate"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenEndplateMsg> STREAM_CODEC =
            StreamCodec.ofMember(OpenEndplateMsg::write, OpenEndplateMsg::decode);

    /**
     * Writes the position, then the code; decode must read them in this same order.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(plate);
        buf.writeUtf(code);
    }

    public static OpenEndplateMsg decode(RegistryFriendlyByteBuf buf) {
        return new OpenEndplateMsg(buf.readBlockPos(), buf.readUtf());
    }

    @Override
    public Type<OpenEndplateMsg> type() {
        return TYPE;
    }
}
