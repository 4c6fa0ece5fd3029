// Stand-in for Minecraft's ServerChunkCache (caravansconvoys test host): every chunk is always loaded, so tickets do nothing.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }
}
