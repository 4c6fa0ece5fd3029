// Stand-in for Minecraft's ClientPacketListener (caravansconvoys test host): the online player list read from the integrated server.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        List<PlayerInfo> out = new ArrayList<>();
        // Reads the integrated server's players instead of packet-fed entries, so the result is
        // empty without a server.
        MinecraftServer server = minecraft.player == null ? null : minecraft.player.getServer();
        if (server != null) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                out.add(new PlayerInfo(p.getGameProfile()));
            }
        }
        return out;
    }
}
