// Stand-in for NeoForge's PacketDistributor (caravansconvoys test host): encodes and decodes each payload with its codec, then runs the receiving handler in-process.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** Payloads sent to players the integrated client does not play as (delivered to a remote client, so dropped here). */
    public static final List<CustomPacketPayload> REMOTE = new ArrayList<>();

    private PacketDistributor() {}

    /** Above 0 while the server handles a packet the client sent, i.e. while the client is still in the input that sent it. */
    private static int clientSending;

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        Player player = clientPlayer();
        if (player == null) throw new IllegalStateException("No client player to send " + payload.type().id() + " from");
        clientSending++;
        try {
            deliver(PayloadRegistrar.TO_SERVER, payload, player);
            for (CustomPacketPayload p : more) deliver(PayloadRegistrar.TO_SERVER, p, player);
        } finally {
            clientSending--;
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        deliver(PayloadRegistrar.TO_CLIENT, payload, player);
        for (CustomPacketPayload p : more) deliver(PayloadRegistrar.TO_CLIENT, p, player);
    }

    private static Player clientPlayer() {
        return (Player) (Object) Minecraft.getInstance().player;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Map<?, PayloadRegistrar.Entry<?>> handlers, CustomPacketPayload payload, Player player) {
        PayloadRegistrar.Entry<T> entry = (PayloadRegistrar.Entry<T>) handlers.get(payload.type().id());
        if (entry == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        entry.codec().encode(buf, (T) payload);
        T copy = entry.codec().decode(buf);
        if (handlers == PayloadRegistrar.TO_CLIENT && clientPlayer() != player) {
            REMOTE.add(copy);
            return;
        }
        entry.handler().handle(copy, new IPayloadContext() {
            @Override
            public Player player() { return player; }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // A reply to the client's own packet reaches the client's main thread after the input that sent it, on its next tick.
                if (handlers == PayloadRegistrar.TO_CLIENT && clientSending > 0) {
                    Minecraft.getInstance().execute(task);
                } else {
                    task.run();
                }
                return CompletableFuture.completedFuture(null);
            }
        });
    }
}
