/*
 * Keeps a ship-UUID-to-player-UUID map as saved data in the overworld's storage, so every
 * dimension shares one map and it survives restarts. Server event handlers feed it: onUse notes
 * when a player uses a ship item, onJoin pairs a freshly spawned ship with such a recent user,
 * onMount claims unowned ships for their rider, and onLeave forgets destroyed ships. Other code in
 * the package reads it through ownerOf and mayUse, and any change that alters the map marks the
 * data dirty so it gets written.
 */
package com.weldenor.caravansconvoys.sea;

import com.talhanation.smallships.api.ShipBridge;
import com.talhanation.smallships.world.item.ShipItem;
import com.weldenor.caravansconvoys.trade.DockRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Who owns each ship: the player who placed it, or else the first player to mount it.
 * Stored with the overworld's saved data and dropped when the ship is destroyed.
 */
public final class SeaOwners extends SavedData {
    /**
     * Key the map is stored under in the overworld's data storage; changing it leaves existing
     * saved owners unread.
     */
    private static final String NAME = "caravansconvoys_ship_owners";
    /**
     * Player UUID to game time of that player's last ship-item use; static and in memory only, so
     * it spans all levels, is never saved, and entries are only overwritten until clear runs.
     */
    private static final Map<UUID, Long> RECENT = new ConcurrentHashMap<>();
    /**
     * Ship entity UUID to owner player UUID; the only state that is saved.
     */
    private final Map<UUID, UUID> owners = new HashMap<>();

    /**
     * Always resolves through the overworld whatever level is passed, loading or creating the data
     * on first use; the null third factory argument applies no data fixing on read.
     */
    private static SeaOwners get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(SeaOwners::new, SeaOwners::read, null), NAME);
    }

    private static SeaOwners read(CompoundTag tag, HolderLookup.Provider registries) {
        SeaOwners data = new SeaOwners();
        // Entries missing either UUID are dropped silently.
        for (Tag t : tag.getList("Ships", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            if (c.hasUUID("Ship") && c.hasUUID("Owner")) data.owners.put(c.getUUID("Ship"), c.getUUID("Owner"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, UUID> e : owners.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putUUID("Ship", e.getKey());
            c.putUUID("Owner", e.getValue());
            list.add(c);
        }
        tag.put("Ships", list);
        return tag;
    }

    @Nullable static UUID ownerOf(ServerLevel level, Entity ship) {
        return get(level).owners.get(ship.getUUID());
    }

    static void set(ServerLevel level, Entity ship, UUID owner) {
        SeaOwners data = get(level);
        // Map.put returns the previous owner, so setting the same owner again leaves the data
        // clean, while a new or changed owner marks it dirty.
        if (!owner.equals(data.owners.put(ship.getUUID(), owner))) data.setDirty();
    }

    /** Only sets the owner if none is recorded. */
    static void claim(ServerLevel level, Entity ship, UUID owner) {
        SeaOwners data = get(level);
        // putIfAbsent returns null only when no owner existed, so an existing owner is never
        // replaced and only a fresh claim dirties the data.
        if (data.owners.putIfAbsent(ship.getUUID(), owner) == null) data.setDirty();
    }

    /** May this ship be used at a dock of this owner? Unowned ships always may. */
    static boolean mayUse(ServerLevel level, Entity ship, UUID dockOwner, @Nullable DockRegistry.Record record) {
        UUID owner = ownerOf(level, ship);
        // The whitelist is consulted only when a record is given; with a null record an owned ship
        // passes only at its owner's dock.
        return owner == null || owner.equals(dockOwner)
                || (record != null && record.whitelist.contains(owner));
    }

    static void onUse(PlayerInteractEvent.RightClickItem event) {
        // Only server-side uses of a ShipItem are recorded, stamped with the level's game time,
        // the clock onJoin compares against.
        if (event.getLevel().isClientSide() || !(event.getItemStack().getItem() instanceof ShipItem)) return;
        RECENT.put(event.getEntity().getUUID(), event.getLevel().getGameTime());
    }

    /** Pair a just-placed ship with the player who placed it (≤ 10 ticks, within 16 blocks). */
    static void onJoin(EntityJoinLevelEvent event) {
        // Ships loaded from disk are skipped, so chunk reloads never reassign ownership; only
        // fresh spawns are paired.
        if (event.getLevel().isClientSide() || event.loadedFromDisk()
                || !(event.getLevel() instanceof ServerLevel level)) return;
        Entity ship = event.getEntity();
        if (RECENT.isEmpty() || !ShipBridge.isShip(ship)) return;

        long now = level.getGameTime();
        Player best = null;
        // Squared distance, so 256 means 16 blocks; a player 10 blocks away gives 100 and
        // qualifies.
        double bestDistance = 256;
        for (Player player : level.players()) {
            Long used = RECENT.get(player.getUUID());
            // A use more than 10 ticks before the spawn is ignored: used at 1000, ship joining at
            // 1011 gives 11 and is skipped.
            if (used == null || now - used > 10) continue;
            double distance = player.distanceToSqr(ship);
            // With <=, a later player at exactly the same distance wins a tie; set rather than
            // claim lets the placer override any earlier record.
            if (distance <= bestDistance) { bestDistance = distance; best = player; }
        }
        if (best != null) set(level, ship, best.getUUID());
    }

    static void onMount(EntityMountEvent event) {
        if (!event.isMounting() || event.getLevel().isClientSide()
                || !(event.getEntityMounting() instanceof Player player)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        Entity target = event.getEntityBeingMounted();
        // Mounting a part of a ship counts for the ship itself; if getShipOf gives null nothing is
        // claimed.
        Entity ship = ShipBridge.isShip(target) ? target : ShipBridge.getShipOf(target);
        if (ship != null) claim(level, ship, player.getUUID());
    }

    static void onLeave(EntityLeaveLevelEvent event) {
        Entity.RemovalReason reason = event.getEntity().getRemovalReason();
        // Only removals that destroy the entity count; unloading with a chunk or changing
        // dimension keeps the record.
        if (event.getLevel().isClientSide() || reason == null || !reason.shouldDestroy()
                || !(event.getLevel() instanceof ServerLevel level)
                || !ShipBridge.isShip(event.getEntity())) return;
        SeaOwners data = get(level);
        if (data.owners.remove(event.getEntity().getUUID()) != null) data.setDirty();
    }

    /**
     * Empties only the in-memory use times; saved owners are untouched.
     */
    static void clear() { RECENT.clear(); }
}
