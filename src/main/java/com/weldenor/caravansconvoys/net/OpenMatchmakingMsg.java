/*
 * Server-to-client payload with a dock position and a list of chat components, the status report
 * built by DockRegistry.matchReport, for the client to show in the matchmaking panel. The list is
 * sent as a VarInt count followed by each component.
 */
package com.weldenor.caravansconvoys.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** S->C: open the matchmaking panel with a computed status report. */
public record OpenMatchmakingMsg(BlockPos dock, List<Component> lines) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenMatchmakingMsg> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("caravansconvoys", "open_matchmaking"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenMatchmakingMsg> STREAM_CODEC =
            StreamCodec.ofMember(OpenMatchmakingMsg::write, OpenMatchmakingMsg::decode);

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(dock);
        buf.writeVarInt(lines.size());
        // Components go through the registry-aware component codec, which is why the buffer type
        // is RegistryFriendlyByteBuf.
        for (Component c : lines) ComponentSerialization.STREAM_CODEC.encode(buf, c);
    }

    public static OpenMatchmakingMsg decode(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        // The count read here sizes the list; an empty report arrives as 0 and decodes to an empty
        // list.
        int n = buf.readVarInt();
        List<Component> lines = new ArrayList<>(n);
        for (int i = 0; i < n; i++) lines.add(ComponentSerialization.STREAM_CODEC.decode(buf));
        return new OpenMatchmakingMsg(pos, lines);
    }

    @Override
    public Type<OpenMatchmakingMsg> type() {
        return TYPE;
    }
}
