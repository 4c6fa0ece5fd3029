// Stand-in for Minecraft's world save folder (caravansconvoys test host): per-dimension NBT kept in memory, handed from one server to the next.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.level.Level;

public class LevelStorage {
    private final Map<ResourceKey<Level>, CompoundTag> levels = new LinkedHashMap<>();
    private final GameProfileCache profileCache = new GameProfileCache();

    @Nullable
    public CompoundTag get(ResourceKey<Level> dimension) {
        CompoundTag tag = levels.get(dimension);
        return tag == null ? null : tag.copy();
    }

    public void put(ResourceKey<Level> dimension, CompoundTag tag) {
        levels.put(dimension, tag);
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    /** Every profile that ever joined this world (survives restarts like usercache.json). */
    public GameProfileCache profileCache() {
        return profileCache;
    }
}
