// Stand-in for Minecraft's DimensionDataStorage (caravansconvoys test host): a level's SavedData by name, read from and written to one NBT tag.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    /** name -> {"data": saved tag}; kept for data not yet asked for again after a reload. */
    private final CompoundTag saved;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(@Nullable CompoundTag saved, HolderLookup.Provider registries) {
        this.saved = saved == null ? new CompoundTag() : saved.copy();
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && saved.contains(name)) {
            data = factory.deserializer().apply(saved.getCompound(name).getCompound("data"), registries);
            if (data != null) cache.put(name, data);
        }
        return (T) data;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty entry and returns the whole store as a tag. */
    public CompoundTag save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            SavedData data = e.getValue();
            if (!data.isDirty() && saved.contains(e.getKey())) continue;
            CompoundTag wrap = new CompoundTag();
            wrap.put("data", data.save(new CompoundTag(), registries));
            saved.put(e.getKey(), wrap);
            data.setDirty(false);
        }
        return saved.copy();
    }
}
