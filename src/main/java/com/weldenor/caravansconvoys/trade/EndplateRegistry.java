/*
 * Keeps one map per level from block positions to plate codes, stored in the level's saved data
 * under a fixed key so it survives restarts. get fetches or creates the instance. add, remove and
 * setCode change the map and mark it dirty so that save writes it out, and load rebuilds it from
 * the "Plates" list.
 */
package com.weldenor.caravansconvoys.trade;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persisted set of Endplate positions (one registry per level), each with an
 * optional code so a position can be looked up by it.
 */
public class EndplateRegistry extends SavedData {

    /**
     * Keys are immutable copies. An empty string means the plate has no code.
     */
    private final Map<BlockPos, String> plates = new HashMap<>();

    public static EndplateRegistry get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(EndplateRegistry::new, EndplateRegistry::load),
                "caravansconvoys_endplates");
    }

    public void add(BlockPos pos) {
        // putIfAbsent keeps an existing code when a plate is added again.
        plates.putIfAbsent(pos.immutable(), "");
        setDirty();
    }

    public void remove(BlockPos pos) {
        // Marks dirty only when an entry was actually removed.
        if (plates.remove(pos.immutable()) != null) setDirty();
    }

    public String codeAt(BlockPos pos) { return plates.getOrDefault(pos.immutable(), ""); }

    public void setCode(BlockPos pos, String code) {
        // Null becomes empty. For example, " ab1 " is stored as "AB1", the same normalisation
        // findByCode applies.
        plates.put(pos.immutable(), code == null ? "" : code.trim().toUpperCase(Locale.ROOT));
        setDirty();
    }

    /** The plate bearing this code (case-insensitive), or null if none. */
    @Nullable
    public BlockPos findByCode(String code) {
        if (code == null || code.isEmpty()) return null;
        String want = code.trim().toUpperCase(Locale.ROOT);
        // A whitespace-only query such as "  " trims to empty, so it never matches plates without
        // a code.
        if (want.isEmpty()) return null;
        // A linear scan. If two plates share a code, the one HashMap iteration reaches first is
        // returned.
        for (Map.Entry<BlockPos, String> e : plates.entrySet()) {
            if (want.equals(e.getValue())) return e.getKey();
        }
        return null;
    }

    public static EndplateRegistry load(CompoundTag tag, HolderLookup.Provider reg) {
        EndplateRegistry out = new EndplateRegistry();
        ListTag list = tag.getList("Plates", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            // The position is unpacked from the long that save wrote with asLong.
            out.plates.put(BlockPos.of(t.getLong("Pos")), t.getString("Code"));
        }
        return out;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, String> e : plates.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putLong("Pos", e.getKey().asLong());
            t.putString("Code", e.getValue());
            list.add(t);
        }
        tag.put("Plates", list);
        return tag;
    }
}
