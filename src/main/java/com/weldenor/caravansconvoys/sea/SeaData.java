/*
 * Persists the sea state in one saved-data slot on the overworld. Loading rebuilds the static
 * convoy map in SeaTrade and hands the route list to SeaRoutes. Saving writes those same static
 * structures back. The SeaData instance holds no fields of its own; it only gives the save system
 * something to mark dirty and call save on. Changes to convoys or routes are therefore only
 * written after markDirty has flagged the slot.
 */
package com.weldenor.caravansconvoys.sea;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * The sea state kept across server restarts: the escort convoys and the sea routes.
 */
public final class SeaData extends SavedData {
    /**
     * Key of the saved-data slot; the same name must be used to find previously saved state.
     */
    private static final String NAME = "caravansconvoys_sea";

    /** The data is stored with the overworld. */
    private static SeaData get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        // computeIfAbsent loads the stored tag through read, or, when none exists, makes an empty
        // instance with the constructor; no data-fix type is given.
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SeaData::new, SeaData::read, null), NAME);
    }

    /** Flag the save dirty; does nothing without a server. */
    static void markDirty(MinecraftServer server) {
        // A null server is ignored, so callers without a running server can call this harmlessly.
        if (server != null) get(server).setDirty();
    }

    /** Touch the slot so the saved state is read. */
    static void load(MinecraftServer server) {
        get(server);
    }

    /**
     * The returned instance stays empty; the tag's contents go into static state in SeaTrade and
     * SeaRoutes.
     */
    private static SeaData read(CompoundTag tag, HolderLookup.Provider registries) {
        SeaData data = new SeaData();
        readInto(tag);
        return data;
    }

    private static void readInto(CompoundTag tag) {
        // getList with TAG_COMPOUND yields an empty list when the key is missing or holds another
        // type, so an absent Convoys entry restores nothing.
        for (Tag t : tag.getList("Convoys", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            // An entry without a coach UUID is skipped entirely, escorts included.
            if (!c.hasUUID("Coach")) continue;
            ResourceKey<Level> dim = ResourceKey.create(
                    Registries.DIMENSION,
                    ResourceLocation.parse(c.getString("Dimension")));
            SeaTrade.Convoy convoy = new SeaTrade.Convoy(c.getUUID("Coach"), dim);
            for (Tag et : c.getList("Escorts", Tag.TAG_COMPOUND)) {
                CompoundTag e = (CompoundTag) et;
                // Escorts lacking a ship UUID are dropped; missing coordinates or yaw read back as
                // 0.
                if (e.hasUUID("Ship")) convoy.escorts.add(new SeaTrade.Escort(
                        e.getUUID("Ship"),
                        new Vec3(e.getDouble("X"), e.getDouble("Y"), e.getDouble("Z")),
                        e.getFloat("Yaw")));
            }
            // Convoys without escorts are not restored.
            if (!convoy.escorts.isEmpty()) SeaTrade.CONVOYS.put(convoy.coach, convoy);
        }
        // Routes are handed over as a list; SeaRoutes decides how to rebuild them.
        SeaRoutes.load(tag.getList("Routes", Tag.TAG_COMPOUND));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag c;
        ListTag convoys = new ListTag();
        // Walks the live static map, so every convoy SeaTrade holds at save time is written,
        // including ones with no escorts, which readInto then drops on load.
        for (SeaTrade.Convoy convoy : SeaTrade.CONVOYS.values()) {
            c = new CompoundTag();
            c.putUUID("Coach", convoy.coach);
            // Stored as the dimension id string and parsed back with ResourceLocation.parse in
            // readInto.
            c.putString("Dimension", convoy.dimension.location().toString());
            ListTag escorts = new ListTag();
            for (SeaTrade.Escort escort : convoy.escorts) {
                CompoundTag e = new CompoundTag();
                e.putUUID("Ship", escort.ship);
                e.putDouble("X", escort.moor.x);
                e.putDouble("Y", escort.moor.y);
                e.putDouble("Z", escort.moor.z);
                e.putFloat("Yaw", escort.moorYaw);
                escorts.add(e);
            }
            c.put("Escorts", escorts);
            convoys.add(c);
        }
        tag.put("Convoys", convoys);
        // Written under the same key readInto reads routes from.
        tag.put("Routes", SeaRoutes.save());
        return tag;
    }
}
