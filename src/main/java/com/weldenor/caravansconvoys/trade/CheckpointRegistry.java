/*
 * Stores every checkpoint position in a dimension with its owner, saved through the level's data
 * storage under a fixed name. routeThrough projects each usable point onto the straight from–to
 * segment in the XZ plane. It keeps points inside the configured corridor and away from both ends,
 * sorts them by progress and thins them to a configured maximum. Owners are saved apart from
 * positions, so unowned points cost only a packed long.
 */
package com.weldenor.caravansconvoys.trade;

import com.weldenor.caravansconvoys.Config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * All placed route checkpoints in one dimension, kept as a single SavedData. Each point carries its owning
 * player, or {@link #NO_OWNER} for points anyone may use.
 */
public class CheckpointRegistry extends SavedData {
    /** The "anyone may use this point" owner value, distinct from any real player. */
    private static final UUID NO_OWNER = new UUID(0L, 0L);

    /**
     * Insertion order is kept, so save writes points in the order they were added. Keys are stored
     * as immutable copies.
     */
    private final Map<BlockPos, UUID> points = new LinkedHashMap<>();

    public static CheckpointRegistry get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(CheckpointRegistry::new, CheckpointRegistry::load),
                "caravansconvoys_checkpoints");
    }

    /** Registers a point with its owning player. */
    public void add(BlockPos pos, @Nullable UUID owner) {
        // put returns the previous owner, so the data is marked dirty only for a new point or a
        // changed owner. Re-adding the same point with the same owner does nothing.
        UUID who = owner == null ? NO_OWNER : owner;
        if (!who.equals(points.put(pos.immutable(), who))) {
            setDirty();
        }
    }

    public void remove(BlockPos pos) {
        if (points.remove(pos.immutable()) != null) {
            setDirty();
        }
    }

    public int count() {
        return points.size();
    }

    /**
     * Checkpoint positions within the configured corridor of the straight line from {@code from} to {@code to},
     * ordered by along-track position. Points whose owner fails {@code usable} are skipped; points carrying
     * {@link #NO_OWNER} are always usable.
     */
    public List<BlockPos> routeThrough(BlockPos from, BlockPos to, Predicate<UUID> usable) {
        if (points.isEmpty()) return List.of();
        // Block centers are used for both ends and for each point.
        double ax = from.getX() + 0.5, az = from.getZ() + 0.5;
        double dx = (to.getX() + 0.5) - ax, dz = (to.getZ() + 0.5) - az;
        double len2 = dx * dx + dz * dz;
        // Ends closer than 2 blocks horizontally (squared length under 4) give no checkpoints,
        // which also avoids dividing by a near-zero length below.
        if (len2 < 4.0) return List.of();
        double corridor = Config.CHECKPOINT_CORRIDOR.get();
        double corridor2 = corridor * corridor;
        List<Hit> hits = new ArrayList<>();
        for (var entry : points.entrySet()) {
            BlockPos p = entry.getKey();
            UUID owner = entry.getValue();
            if (!NO_OWNER.equals(owner) && !usable.test(owner)) continue;
            double px = (p.getX() + 0.5) - ax, pz = (p.getZ() + 0.5) - az;
            // t is the progress along the segment, from 0 at from to 1 at to. For example, with
            // from x=0 and to x=99, dx is 99, and a point at x=49 has px 49 and t ≈ 0.495.
            double t = (px * dx + pz * dz) / len2;
            // Points behind the start, past the end, or within 2% of either end are skipped.
            if (t <= 0.02 || t >= 0.98) continue;
            // The perpendicular offset is compared squared against the squared corridor, avoiding
            // a square root.
            double offx = px - t * dx, offz = pz - t * dz;
            double off2 = offx * offx + offz * offz;
            if (off2 > corridor2) continue;
            hits.add(new Hit(t, p));
        }
        if (hits.isEmpty()) return List.of();
        hits.sort(Comparator.comparingDouble(h -> h.t));
        return sample(hits, Config.CHECKPOINT_MAX_PER_ROUTE.get());
    }

    /** Keeps at most {@code max} points, evenly spread across the sorted progression, monotonic and deduped. */
    private static List<BlockPos> sample(List<Hit> hits, int max) {
        List<BlockPos> out = new ArrayList<>(Math.min(hits.size(), max));
        if (hits.size() <= max) {
            for (Hit h : hits) out.add(h.pos);
            return out;
        }
        for (int i = 0; i < max; i++) {
            // This picks evenly spaced indices that include the first and last hit. For example,
            // 10 hits with max 4 give 0, 3, 6 and 9. With max 1 the expression is 0/0, which
            // Math.round turns into 0, so the first hit is chosen.
            int idx = (int) Math.round(i * (hits.size() - 1.0) / (max - 1.0));
            BlockPos p = hits.get(idx).pos;
            // A position equal to the one just added is skipped.
            if (out.isEmpty() || !out.get(out.size() - 1).equals(p)) out.add(p);
        }
        return out;
    }

    public static CheckpointRegistry load(CompoundTag tag, HolderLookup.Provider reg) {
        CheckpointRegistry out = new CheckpointRegistry();
        // Every listed point starts unowned, and Owners then fills in the real owners.
        for (long l : tag.getLongArray("Points")) out.points.put(BlockPos.of(l), NO_OWNER);
        for (var t : tag.getList("Owners", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            if (c.hasUUID("Owner")) {
                BlockPos pos = BlockPos.of(c.getLong("Pos"));
                // Only adopt an owner for a point listed in Points.
                if (out.points.containsKey(pos)) out.points.put(pos, c.getUUID("Owner"));
            }
        }
        return out;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        // Every position goes into the long array, while only owned points also get an Owners
        // entry. load restores the rest as NO_OWNER.
        long[] arr = new long[points.size()];
        ListTag owners = new ListTag();
        int i = 0;
        for (var entry : points.entrySet()) {
            arr[i++] = entry.getKey().asLong();
            if (!NO_OWNER.equals(entry.getValue())) {
                CompoundTag c = new CompoundTag();
                c.putLong("Pos", entry.getKey().asLong());
                c.putUUID("Owner", entry.getValue());
                owners.add(c);
            }
        }
        tag.putLongArray("Points", arr);
        tag.put("Owners", owners);
        return tag;
    }

    /**
     * A Hit pairs a point's progress t with its position so the hits can be sorted along the
     * route.
     */
    private record Hit(double t, BlockPos pos) {
    }
}
