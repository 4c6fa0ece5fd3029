// Stand-in for Minecraft's MinecraftServer (caravansconvoys test host): holds the levels and players, ticks and saves them.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final LevelStorage storage;
    private final PlayerList playerList;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private int tickCount;
    private boolean running = true;

    /** Builds the overworld and loads it from the storage (empty storage: a fresh flat world). */
    public MinecraftServer(LevelStorage storage) {
        this.storage = storage;
        this.playerList = new PlayerList(this);
        ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
        levels.put(Level.OVERWORLD, overworld);
        overworld.load(storage.get(Level.OVERWORLD));
    }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public PlayerList getPlayerList() { return playerList; }

    public GameProfileCache getProfileCache() { return storage.profileCache(); }

    public int getTickCount() { return tickCount; }

    /** One server tick: ServerTickEvent.Pre, every level's tick, ServerTickEvent.Post. */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Writes every level (blocks, block entities, entities, dirty saved data) into the storage. */
    public boolean saveAll() {
        for (Map.Entry<ResourceKey<Level>, ServerLevel> e : levels.entrySet()) {
            storage.put(e.getKey(), e.getValue().save());
        }
        return true;
    }

    /** Saves, then takes every player out; the launcher posts the stopping/stopped events around this. */
    public void stop() {
        if (!running) return;
        saveAll();
        for (ServerPlayer p : playerList.getPlayers().toArray(new ServerPlayer[0])) playerList.remove(p);
        running = false;
    }
}
