/*
 * Registers the mod's seven custom payloads and provides one-line send helpers for the message
 * handlers. Four client-to-server messages are routed to their own static handleServer methods,
 * and each of those queues its work on the server thread. Three server-to-client messages open
 * editors and panels through ClientPacketHandler, and this class queues that work on the client
 * main thread. A payload must be registered here with the same TYPE and STREAM_CODEC on both sides
 * before toClient or toServer can send it.
 */
package com.weldenor.caravansconvoys.net;

import com.weldenor.caravansconvoys.client.ClientPacketHandler;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Central payload registration and send helpers.
 */
public final class Network {

    private Network() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // All payloads below share this one registrar and its version string.
        PayloadRegistrar reg = event.registrar("3");
        reg.playToServer(RequestPanelMsg.TYPE, RequestPanelMsg.STREAM_CODEC,
                (payload, ctx) -> RequestPanelMsg.handleServer(payload, ctx));
        reg.playToServer(SetAmountMsg.TYPE, SetAmountMsg.STREAM_CODEC,
                (payload, ctx) -> SetAmountMsg.handleServer(payload, ctx));
        reg.playToServer(SaveSettingsMsg.TYPE, SaveSettingsMsg.STREAM_CODEC,
                (payload, ctx) -> SaveSettingsMsg.handleServer(payload, ctx));
        reg.playToServer(SaveEndplateMsg.TYPE, SaveEndplateMsg.STREAM_CODEC,
                (payload, ctx) -> SaveEndplateMsg.handleServer(payload, ctx));

        // Client-bound handlers run their work on the client main thread.
        reg.playToClient(OpenSettingsMsg.TYPE, OpenSettingsMsg.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPacketHandler.openSettings(payload)));
        reg.playToClient(OpenMatchmakingMsg.TYPE, OpenMatchmakingMsg.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPacketHandler.openMatchmaking(payload)));
        reg.playToClient(OpenEndplateMsg.TYPE, OpenEndplateMsg.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPacketHandler.openEndplate(payload)));
    }

    /**
     * The server handlers use this to answer a request, for example to echo an updated editor back
     * to the player who saved it.
     */
    public static void toClient(ServerPlayer player, CustomPacketPayload msg) {
        PacketDistributor.sendToPlayer(player, msg);
    }

    public static void toServer(CustomPacketPayload msg) {
        PacketDistributor.sendToServer(msg);
    }
}
