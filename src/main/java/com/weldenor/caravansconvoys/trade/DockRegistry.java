/*
 * Keeps the server's record of every caravan dock, saved with the world and keyed by block
 * position, and drives the dock side of each caravan's life. The dock block calls in to claim,
 * operate or force a dock, and calls serviceDock on a schedule. serviceDock re-reads the dock's
 * kind from its block, then sends the dock's idle coach on a trade, a freight haul or a bandit pay
 * run. It reserves the goods first by taking them out of the chests, or by creating them for
 * creative posts. Coach and dock events such as delivery, loss, idleness and dock destruction
 * report back through the public callbacks. Those callbacks clear or replace the wagon link, and
 * hold a destroyed dock's caravan in the pending map until the owner claims another dock or the
 * countdown runs out. Every change to a Record or to pending is followed by setDirty so the world
 * save writes it.
 */
package com.weldenor.caravansconvoys.trade;

import com.weldenor.caravansconvoys.CaravansConvoys;
import com.weldenor.caravansconvoys.Config;
import com.weldenor.caravansconvoys.bandit.Bandits;
import com.weldenor.caravansconvoys.block.CaravanDockBlockEntity;
import com.weldenor.caravansconvoys.block.CreativeDockBlock;
import com.weldenor.caravansconvoys.block.FreightDockBlock;
import com.weldenor.caravansconvoys.entity.WagonCoachEntity;
import com.weldenor.caravansconvoys.hyw.HywGuards;
import com.weldenor.caravansconvoys.sea.SeaCompat;
import com.weldenor.caravansconvoys.wagon.WagonRig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Server-side book of every dock and its configuration, keyed by dock position and persisted
 * as SavedData.
 *
 * <p>It does three jobs:
 * <ol>
 *   <li>Records each dock's offer, whitelist and operating state.</li>
 *   <li>Matches complementary offers when a coach is idle, and reserves the goods of both sides.</li>
 *   <li>Handles lost caravans — a creative post's wagon is replaced, and a destroyed dock
 *       leaves its caravan a grace period to be re-homed before it turns derelict.</li>
 * </ol>
 */
public class DockRegistry extends SavedData {

    /**
     * Live map of every known dock; record() adds entries on first touch and onDockDestroyed
     * removes them. Keys are always immutable positions, so a mutable position used in a lookup
     * can't change a stored key.
     */
    private final Map<BlockPos, Record> docks = new HashMap<>();

    /** A destroyed dock's orphaned caravan, pending re-homing or abandonment. */
    private static class Pending {
        /**
         * Position of the destroyed dock; retarget uses it to move the coach's home from here to
         * the new dock.
         */
        BlockPos oldPos;
        /**
         * The dock's full record, already removed from docks; adoptPending copies the offer,
         * whitelist and run state from it.
         */
        Record record;
        /**
         * The coach to re-home or, at the end of the countdown, make derelict.
         */
        UUID wagonId;
        /**
         * Countdown in ticks; tickPending lowers it by one per call and abandons the caravan at
         * zero.
         */
        int ticks;

        Pending(BlockPos oldPos, Record record, UUID wagonId, int ticks) {
            this.oldPos = oldPos;
            this.record = record;
            this.wagonId = wagonId;
            this.ticks = ticks;
        }
    }

    /**
     * Orphaned caravans keyed by owner UUID, so each owner has at most one; a later destroyed dock
     * replaces the earlier entry.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();

    // ---- Per-dock record ------------------------------------------------

    public static class Record {
        /** Owner UUID, or null while the dock is unclaimed. */
        public UUID owner;
        /**
         * Owner's display name, kept for status lines shown to other players.
         */
        public String ownerName = "";

        /** What the owner ships out. Empty until an offer is set. */
        public String exportId = "";
        /**
         * Items sent per trade. For a creative post it is the shop's side of the exchange rate
         * rather than a fixed shipment.
         */
        public int exportAmt = 0;
        /** What the owner wants in return. Paired with exportAmt forms the offer. */
        public String wantId = "";
        /**
         * Items asked per trade; for a creative post it is the price side of the rate that
         * clearsRate checks.
         */
        public int wantAmt = 0;

        /** Players this dock's owner will trade with (by UUID). */
        public final List<UUID> whitelist = new ArrayList<>();
        /** Display names alongside whitelist, for the UI. */
        public final List<String> whitelistNames = new ArrayList<>();
        /** Whether this dock's owner trades with their own other docks. */
        public boolean selfTrade = false;

        /** Whether the owner pressed OPERATE. */
        public boolean operating = false;
        /** UUID of the coach deployed from this dock while it is operating, if any. */
        @Nullable public UUID wagonId;
        /** Throttle between partner scans. */
        public int scanCooldown = 0;
        /** Next game time a not-loaded partner is worth probing, so a standing offer
         *  can't keep loading chunks across the map. */
        public long probeAfter = 0L;

        /** Creative trading post — cargo is conjured, never taken from a chest. */
        public boolean creative = false;
        /** Bandit dock: sends pay runs toward the endplate carrying its code. */
        public boolean banditMode = false;
        /** Bandit run: ticks between pay runs. */
        public int sendInterval = 20 * 60;
        /** Bandit run: timer to the next send. */
        public int sendTimer = 0;
        /** This dock's code. Freight docks target each other by it; bandit runs find their
         *  endplate by it. Empty = none yet. */
        public String otp = "";
        /** Freight mode: the chest's contents are hauled toward {@link #destCode} rather than traded. */
        public boolean freight = false;
        /** Code of the dock this one hauls to. */
        public String destCode = "";
        /** How much of each item has arrived here by hauler. That much is held back from
         *  hauling on; settled downward to what the chest still holds. */
        public final Map<String, Integer> received = new HashMap<>();
        /** Freight debounce: ticks the waiting count has sat unchanged. */
        public int freightIdle = 0;
        /** Freight debounce: waiting count at the last scan, so a trickle resets the clock. */
        public int lastWaiting = -1;

        /**
         * All four parts must be set and positive; serviceDock and matchReport skip any dock
         * without a full offer on either side.
         */
        public boolean hasOffer() { return !exportId.isEmpty() && exportAmt > 0 && !wantId.isEmpty() && wantAmt > 0; }

        /** What this post ships — its export alone, since the want is paid, not carried. */
        public boolean hasShipment() { return !exportId.isEmpty() && exportAmt > 0; }
    }

    // ---- Lookup ---------------------------------------------------------

    public static DockRegistry get(ServerLevel overworld) {
        // Stored once per world under the overworld's data storage, so every dimension's docks
        // share one registry. computeIfAbsent loads the saved copy on first access or starts an
        // empty one.
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(DockRegistry::new, DockRegistry::load),
                "caravansconvoys_docks");
    }

    /**
     * Returns the live map, not a copy, so callers that change it must call setDirty themselves.
     */
    public Map<BlockPos, Record> dockMap() { return docks; }

    /** Find a free standing tile near a dock. */
    @Nullable
    public static BlockPos openSpotNear(ServerLevel sl, BlockPos dock) {
        // Public entry to the same search deploy uses; it never returns null in practice, because
        // findOpenSpot falls back to two blocks above the dock.
        return findOpenSpot(sl, dock);
    }

    public Record record(BlockPos pos) {
        // Creates an empty record on first access, so reading a record for an unknown position
        // also registers that position.
        return docks.computeIfAbsent(pos.immutable(), p -> new Record());
    }

    /**
     * Unlike record(), returns null for an unknown position and never adds an entry.
     */
    @Nullable
    public Record peek(BlockPos pos) { return docks.get(pos); }

    /** Claim a dock for a player; an unclaimed dock takes the first claimant. */
    public void claim(ServerLevel sl, BlockPos pos, UUID owner, String ownerName) {
        Record r = record(pos);
        // The first claimant keeps the dock; a later claim by another player leaves the owner
        // unchanged.
        if (r.owner == null) {
            r.owner = owner;
            r.ownerName = ownerName;
        }
        // Runs on every claim by the dock's owner, whether or not this call set the owner, so a
        // returning owner re-homes a pending caravan by claiming any dock of theirs.
        if (owner.equals(r.owner)) adoptPending(sl, pos, owner);
        setDirty();
    }

    /** Re-home the player's orphaned caravan onto this dock, if one is pending. */
    private void adoptPending(ServerLevel sl, BlockPos pos, UUID owner) {
        // Removing before copying makes adoption one-shot, so tickPending can never abandon a
        // caravan that was just re-homed.
        Pending pend = pending.remove(owner);
        if (pend == null) return;
        Record nr = record(pos);
        Record old = pend.record;
        nr.exportId = old.exportId;
        nr.exportAmt = old.exportAmt;
        nr.wantId = old.wantId;
        nr.wantAmt = old.wantAmt;
        // Appends rather than replaces, so a dock that already had whitelist entries ends up with
        // both sets. Creative, bandit, freight and code fields are not copied, because
        // refreshKind re-derives them from the new block.
        nr.whitelist.addAll(old.whitelist);
        nr.whitelistNames.addAll(old.whitelistNames);
        nr.selfTrade = old.selfTrade;
        nr.destCode = old.destCode;
        nr.operating = old.operating;
        nr.wagonId = pend.wagonId;
        // The block entity's display samples and owner are refreshed so the dock block itself
        // shows the adopted offer.
        if (sl.getBlockEntity(pos) instanceof com.weldenor.caravansconvoys.block.CaravanDockBlockEntity be) {
            be.setOfferSamples(sampleOf(nr.exportId), sampleOf(nr.wantId));
            be.setOwner(owner);
        }
        // The coach is retargeted only if its entity is loaded; otherwise the record still points
        // at it through wagonId.
        if (sl.getEntity(pend.wagonId) instanceof WagonCoachEntity coach) coach.retarget(pend.oldPos, pos);
        notify(sl, owner, Component.translatable("message.caravansconvoys.rehomed")
                .withStyle(net.minecraft.ChatFormatting.GREEN));
    }

    // ---- Operation: deploy a coach --------------------------------------

    /**
     * Start operating a dock. Deploys a coach if the dock has no live one; if it has, an idle
     * coach enlists any waiting recruits.
     *
     * @return true if a coach was deployed, a bandit run was armed, or recruits joined.
     */
    public boolean startOperation(ServerLevel sl, BlockPos pos,
                                  com.weldenor.caravansconvoys.block.CaravanDockBlockEntity be, ServerPlayer player) {
        // An unclaimed dock (owner null) may be operated by anyone; another player's dock returns
        // false without a message.
        Record r = record(pos);
        if (r.owner != null && !r.owner.equals(player.getUUID())) return false;

        // A coach is already posted here — a second OPERATE enlists waiting recruits; if none
        // join, it only reports that the dock is already running.
        if (r.operating && r.wagonId != null && sl.getEntity(r.wagonId) instanceof WagonCoachEntity coach) {
            // Only an idle coach takes on recruits; a travelling one reports already_operating,
            // and the call counts as a success only if someone joined.
            int joined = coach.isIdle() ? coach.enlistRecruits(sl, pos) : 0;
            player.displayClientMessage(joined > 0
                            ? Component.translatable("message.caravansconvoys.recruits_joined", joined, coach.recruitCount())
                                    .withStyle(net.minecraft.ChatFormatting.GOLD)
                            : Component.translatable("message.caravansconvoys.already_operating"),
                    true);
            return joined > 0;
        }
        // The coach is out in an unloaded chunk: it still runs this dock, so no second rig goes out.
        if (r.operating && r.wagonId != null && sl.getEntity(r.wagonId) == null) {
            player.displayClientMessage(Component.translatable("message.caravansconvoys.already_operating"), true);
            return false;
        }

        // A banned wagon is rejected before anything is consumed.
        if (com.weldenor.caravansconvoys.wagon.WagonRig.isBannedWagonItem(be.wagonSlot().getItem(0))) {
            // The banned check runs before the wagon check, so a banned wagon gets its own message
            // naming the item.
            player.displayClientMessage(
                    Component.translatable("message.caravansconvoys.wagon_not_allowed",
                                    be.wagonSlot().getItem(0).getHoverName())
                            .withStyle(net.minecraft.ChatFormatting.RED), true);
            return false;
        }

        // Deploy needs a wagon to come from: a wagon in the slot, or, with an empty slot, a
        // moored ship or a wagon parked on the berth. Creative docks conjure their own.
        if (!r.creative && !WagonRig.isWagonItem(be.wagonSlot().getItem(0)) && (!be.wagonSlot().getItem(0).isEmpty()
                || !SeaCompat.hasMooredShip(sl, pos, player.getUUID(), r)
                && parkedWagon(sl, pos, player.getUUID(), r) == null)) {
            // Operators group as: not creative, and not a wagon item, and either the slot holds
            // something else or the slot is empty with neither a moored ship nor a parked wagon.
            // So an empty slot passes if a ship or a parked wagon is found.
            player.displayClientMessage(Component.translatable("message.caravansconvoys.need_wagon"), true);
            return false;
        }

        // Bandit dock: arm the pay-run loop — no coach now, the first run deploys one.
        if (r.banditMode) {
            // Arming only sets the timer; serviceBanditRun counts it down once per call, so with
            // 20 the first run goes out on the twentieth call.
            r.operating = true;
            r.sendTimer = 20;
            setDirty();
            player.displayClientMessage(Component.translatable("message.caravansconvoys.bandit_armed",
                            Math.max(1, r.sendInterval / 20))
                    .withStyle(net.minecraft.ChatFormatting.GOLD), true);
            // A missing endplate does not stop arming; the player is warned now, and each run
            // re-checks and warns again.
            if (EndplateRegistry.get(sl).findByCode(r.otp) == null) {
                player.displayClientMessage(Component.translatable("message.caravansconvoys.bandit_no_endplate",
                                r.otp).withStyle(net.minecraft.ChatFormatting.YELLOW), false);
            }
            return true;
        }

        net.neoforged.neoforge.items.IItemHandler chest = be.neighborInventory();
        int scrolls = com.weldenor.caravansconvoys.hyw.HywGuards.countSoldierScrolls(chest);
        // deploy has already set operating and wagonId on success, so the record is live before
        // any of the messages below.
        WagonCoachEntity coach = deploy(sl, pos, be, r, player.getUUID());
        if (coach == null) {
            player.displayClientMessage(Component.translatable("message.caravansconvoys.deploy_failed"), true);
            return false;
        }
        // Report how many guards were posted, or why none were.
        boolean hyw = com.weldenor.caravansconvoys.hyw.HywGuards.present();
        net.minecraft.network.chat.Component guardMsg;
        // The guard message explains the first failing cause in order: the guard mod is absent,
        // then the dock has no chest, then the chest holds no soldier scrolls.
        if (!hyw) {
            guardMsg = Component.translatable("message.caravansconvoys.guards_no_hyw");
        } else if (chest == null) {
            guardMsg = Component.translatable("message.caravansconvoys.guards_no_chest");
        } else if (scrolls == 0) {
            guardMsg = Component.translatable("message.caravansconvoys.guards_no_scrolls");
        } else {
            guardMsg = Component.translatable("message.caravansconvoys.guards_posted",
                    coach.guardCount(), scrolls);
        }
        player.displayClientMessage(
                Component.translatable("message.caravansconvoys.operation_started", guardMsg)
                        .withStyle(net.minecraft.ChatFormatting.GOLD), true);
        // Recruits waiting at the dock join the new coach.
        int recruits = coach.enlistRecruits(sl, pos);
        // Recruits are enlisted after the guard report; their count goes to chat (false) rather
        // than the action bar.
        if (recruits > 0) {
            player.displayClientMessage(
                    Component.translatable("message.caravansconvoys.recruits_joined", recruits, coach.recruitCount())
                            .withStyle(net.minecraft.ChatFormatting.GOLD), false);
        }
        // Warn when the chest holds less than the surplus floor plus one shipment.
        int floor = Config.DEFAULT_SURPLUS_FLOOR.get();
        net.minecraft.world.item.Item exportItem = item(r.exportId);
        // The warning repeats the floor + exportAmt test that serviceDock applies. For example,
        // with a floor of 64 and an export of 32, a chest with 80 gets a warning that it needs 96.
        // Creative and freight docks skip it, since they don't draw a fixed export from the chest.
        if (!r.creative && !r.freight && chest != null && exportItem != null
                && count(chest, exportItem) < floor + r.exportAmt) {
            player.displayClientMessage(Component.translatable("message.caravansconvoys.low_stock",
                    count(chest, exportItem), itemName(r.exportId), floor + r.exportAmt, floor)
                    .withStyle(net.minecraft.ChatFormatting.YELLOW), false);
        }
        return true;
    }

    /**
     * Builds a full rig (wagon, two draft horses, driving coach) next to the dock, or hands off to
     * SeaCompat for ships or to adopt for a parked wagon. On success it sets operating and
     * wagonId. Returns null with nothing left in the world if any required spawn fails.
     */
    @Nullable
    private WagonCoachEntity deploy(ServerLevel sl, BlockPos pos,
                                    com.weldenor.caravansconvoys.block.CaravanDockBlockEntity be, Record r,
                                    UUID ownerId) {
        // Non-creative docks first try a ship (slotted, or moored at the berth with an empty
        // slot), then a wagon parked on the berth.
        if (!r.creative) {
            // The ship branch is taken for a ship item in the slot, or for an empty slot with a
            // moored ship, before any wagon logic.
            ItemStack slotItem = be.wagonSlot().getItem(0);
            if (SeaCompat.isShipItem(slotItem)
                    || (slotItem.isEmpty() && SeaCompat.hasMooredShip(sl, pos, ownerId, r))) {
                return SeaCompat.deploy(sl, pos, be, r, ownerId, this);
            }
            // A wagon parked on the berth is adopted without consuming a slot item.
            if (slotItem.isEmpty()) {
                Entity parked = parkedWagon(sl, pos, ownerId, r);
                if (parked != null) return adopt(sl, pos, be, r, ownerId, parked);
            }
        }

        ItemStack wagonItem = be.wagonSlot().getItem(0);
        // A creative post with no wagon in its slot uses any wagon item, so it can always rebuild
        // a lost rig.
        if (!WagonRig.isWagonItem(wagonItem) && r.creative) wagonItem = WagonRig.anyWagonItem();
        if (!WagonRig.isWagonItem(wagonItem)) return null;

        // The spot is chosen before spawning, and the coach faces away from the dock from it.
        BlockPos spot = findOpenSpot(sl, pos);
        float yaw = yawAway(pos, spot);

        // Wagon first: the horses are only worth summoning once it stands.
        Entity wagon = WagonRig.spawnWagon(sl, wagonItem, spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, yaw);
        // Nothing has been spawned or consumed yet when the wagon fails, so returning null leaves
        // the dock unchanged.
        if (wagon == null) return null;
        WagonRig.setOwner(wagon, ownerId);

        // Both horses spawn at the wagon's centre; hitch places them on the left (true) and right
        // (false) sides.
        double hx = spot.getX() + 0.5, hz = spot.getZ() + 0.5;
        AbstractHorse left = WagonRig.spawnDraftHorse(sl, hx, spot.getY(), hz, yaw, false);
        AbstractHorse right = WagonRig.spawnDraftHorse(sl, hx, spot.getY(), hz, yaw, false);
        if (left != null) WagonRig.hitch(wagon, left, true);
        if (right != null) WagonRig.hitch(wagon, right, false);

        WagonCoachEntity coach = CaravansConvoys.WAGON_COACH.get().create(sl);
        // If the coach can't be created, the wagon and horses are discarded, so no driverless rig
        // stays behind; the slot item is kept because it is only consumed further down.
        if (coach == null) {
            wagon.discard();
            if (left != null) left.discard();
            if (right != null) right.discard();
            return null;
        }
        coach.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, yaw, 0f);
        // The coach is tied to its owner and home dock, and given a random value from 0 to 4.
        coach.assign(ownerId, pos, sl.random.nextInt(5));
        coach.setWagon(wagon.getUUID());
        coach.setHorses(left != null ? left.getUUID() : null, right != null ? right.getUUID() : null);
        coach.setBanditRun(r.banditMode);
        // The coach must be in the world before startRiding, because riding links two live
        // entities.
        sl.addFreshEntity(coach);

        // Bandits.markRig tags each rig member; it is also called with horses that may be null.
        coach.startRiding(wagon, true);
        Bandits.markRig(wagon);
        Bandits.markRig(left);
        Bandits.markRig(right);
        Bandits.markRig(coach);
        net.neoforged.neoforge.items.IItemHandler chest = be.neighborInventory();
        // Bandit runs take their escort from Bandits.postEscort using the configured slot count;
        // other docks post guards only when a chest exists.
        if (r.banditMode) {
            // Bandit dock: an escort is posted instead of guards from scrolls.
            coach.setBandits(Bandits.postEscort(sl, chest, spot, Config.BANDIT_SLOTS.get()));
        } else if (chest != null) {
            for (com.weldenor.caravansconvoys.hyw.HywGuards.Posted g :
                    com.weldenor.caravansconvoys.hyw.HywGuards.postGuardsFromChest(sl, chest, spot, ownerId, 10, !r.creative)) {
                coach.addGuard(g.id(), g.scroll());
            }
        }

        // Consume the slotted wagon; a creative slot keeps its item.
        if (!r.creative) be.wagonSlot().setItem(0, ItemStack.EMPTY);
        // The record is updated only after the rig is complete, so a failed deploy never leaves
        // operating true with a stale wagonId.
        r.operating = true;
        r.wagonId = coach.getUUID();
        setDirty();
        return coach;
    }

    /** A wagon parked on the berth by the owner or a whitelisted player. */
    @Nullable
    private Entity parkedWagon(ServerLevel sl, BlockPos pos, UUID ownerId, Record r) {
        // Owned by this player outright, or authorised by them through the whitelist.
        return WagonRig.findParkedWagon(sl, pos, id -> id.equals(ownerId) || r.whitelist.contains(id));
    }

    /**
     * Re-raise a parked wagon instead of spending one from the slot. The wagon stays where it
     * is; only missing draft horses are summoned.
     */
    @Nullable
    private WagonCoachEntity adopt(ServerLevel sl, BlockPos pos,
                                   com.weldenor.caravansconvoys.block.CaravanDockBlockEntity be, Record r, UUID ownerId,
                                   Entity wagon) {
        // The parked wagon keeps its own heading and block position, so its horses and coach line
        // up with where it stands.
        float yaw = wagon.getYRot();
        BlockPos spot = wagon.blockPosition();
        WagonRig.setOwner(wagon, ownerId);
        // No gravity and invulnerability make it match a deployed wagon; both are reverted if the
        // coach can't be created.
        wagon.setNoGravity(true);
        wagon.setInvulnerable(true);

        // Borrow horses still hitched; summon replacements for missing ones. Tracked so a
        // failed spawn can remove exactly what was added.
        java.util.List<Mob> added = new java.util.ArrayList<>();
        // Hitched horses are borrowed rather than replaced; only missing sides get a new horse,
        // and only new horses go into added.
        Mob left = WagonRig.hitchedHorse(wagon, true);
        Mob right = WagonRig.hitchedHorse(wagon, false);
        if (left != null) WagonRig.borrow(left); else {
            left = WagonRig.spawnDraftHorse(sl, spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, yaw, false);
            if (left != null) { WagonRig.hitch(wagon, left, true); added.add(left); }
        }
        if (right != null) WagonRig.borrow(right); else {
            right = WagonRig.spawnDraftHorse(sl, spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, yaw, false);
            if (right != null) { WagonRig.hitch(wagon, right, false); added.add(right); }
        }

        // On failure, new horses are discarded and borrowed ones released, so the wagon returns to
        // its parked state and can be adopted again.
        WagonCoachEntity coach = CaravansConvoys.WAGON_COACH.get().create(sl);
        if (coach == null) {
            // Could not spawn the driver — undo, leaving the parked wagon free to adopt again.
            wagon.setNoGravity(false);
            wagon.setInvulnerable(false);
            for (Mob horse : added) horse.discard();
            for (Mob horse : new Mob[]{left, right}) {
                if (horse != null && WagonRig.isBorrowed(horse)) WagonRig.release(horse, false);
            }
            return null;
        }
        // The coach is placed on the wagon itself rather than on an open spot, since the wagon
        // does not move.
        coach.moveTo(wagon.getX(), wagon.getY(), wagon.getZ(), yaw, 0f);
        coach.assign(ownerId, pos, sl.random.nextInt(5));
        coach.setWagon(wagon.getUUID());
        coach.setHorses(left != null ? left.getUUID() : null, right != null ? right.getUUID() : null);
        coach.setBanditRun(false);
        sl.addFreshEntity(coach);

        coach.startRiding(wagon, true);
        Bandits.markRig(wagon);
        Bandits.markRig(left);
        Bandits.markRig(right);
        Bandits.markRig(coach);
        net.neoforged.neoforge.items.IItemHandler chest = be.neighborInventory();
        if (chest != null) {
            // Guards come from the chest exactly as in deploy, but the last flag is always true
            // here, because adoption never happens on a creative dock.
            for (com.weldenor.caravansconvoys.hyw.HywGuards.Posted g :
                    com.weldenor.caravansconvoys.hyw.HywGuards.postGuardsFromChest(sl, chest, spot, ownerId, 10, true)) {
                coach.addGuard(g.id(), g.scroll());
            }
        }

        // Unlike deploy, nothing in the wagon slot is touched; the parked wagon is the whole cost.
        r.operating = true;
        r.wagonId = coach.getUUID();
        setDirty();
        return coach;
    }

    // ---- Force trade ------------------------------------------------------

    /**
     * Force one service attempt for the running caravan at {@code pos}, skipping the scan
     * throttle and the surplus floor.
     *
     * @return true only if a coach was dispatched.
     */
    public boolean forceTrade(ServerLevel sl, BlockPos pos,
                              com.weldenor.caravansconvoys.block.CaravanDockBlockEntity be,
                              ServerPlayer player) {
        // record() is used so that an unknown position is registered before the owner check, the
        // same as startOperation.
        Record r = record(pos);
        // Same authority gate as operate: only this dock's owner may force it.
        if (r.owner != null && !r.owner.equals(player.getUUID())) {
            player.displayClientMessage(Component.translatable("message.caravansconvoys.not_owner")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            return false;
        }
        if (!r.operating || r.wagonId == null) {
            // Nothing is running here; forcing never deploys a coach.
            player.displayClientMessage(Component.translatable("message.caravansconvoys.force_not_operating")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW), true);
            return false;
        }
        // Clearing the cooldown lets the force flag reach the scan at once, even if serviceDock
        // itself were called without force.
        r.scanCooldown = 0;
        // Dispatch is detected from outside. Either no coach anywhere was travelling before and
        // one is now, or this dock's own coach has left idle. A rendezvous that sends only the
        // partner still counts through the first test when nothing else was moving.
        boolean before = anyCoachTravelling(sl);
        serviceDock(sl, pos, be, true);
        // If another coach was already travelling, only justDispatched can report success.
        boolean dispatched = (!before && anyCoachTravelling(sl)) || justDispatched(sl, r);
        player.displayClientMessage(dispatched
                ? Component.translatable("message.caravansconvoys.force_dispatched")
                        .withStyle(net.minecraft.ChatFormatting.GREEN)
                : Component.translatable("message.caravansconvoys.force_kicked")
                        .withStyle(net.minecraft.ChatFormatting.GOLD), true);
        return dispatched;
    }

    /**
     * True when this dock's coach is loaded and no longer idle, meaning the last service call sent
     * it.
     */
    private boolean justDispatched(ServerLevel sl, Record r) {
        return r.wagonId != null
                && sl.getEntity(r.wagonId) instanceof WagonCoachEntity c
                && !c.isIdle();
    }

    /**
     * Scans every record's coach; unloaded coaches return null from getEntity and count as not
     * travelling.
     */
    private boolean anyCoachTravelling(ServerLevel sl) {
        for (Record r : docks.values()) {
            if (r.wagonId != null
                    && sl.getEntity(r.wagonId) instanceof WagonCoachEntity c
                    && !c.isIdle()) return true;
        }
        return false;
    }

    /** Heading the deployed coach will face: away from the dock. */
    private static float yawAway(BlockPos dock, BlockPos spot) {
        // Differences are taken between block centres; for example, a spot 3 east of the dock
        // gives dx = 3, dz = 0 and a yaw of -90 degrees.
        double dx = (spot.getX() + 0.5) - (dock.getX() + 0.5);
        double dz = (spot.getZ() + 0.5) - (dock.getZ() + 0.5);
        // A spot almost on top of the dock has no direction, so it defaults to yaw 0 rather than
        // using atan2 on zeros.
        return dx * dx + dz * dz < 1.0e-4 ? 0f : (float) (Mth.atan2(-dx, dz) * (180.0 / Math.PI));
    }

    /**
     * Find a tile to raise a wagon on, nearest-first, scanning the four horizontal directions
     * at each distance.
     * <ul>
     *   <li>First pass, distances 3 to 5: the whole 3×3 footprint must be standable.</li>
     *   <li>Fallback, distances 3 to 6: any standable tile.</li>
     *   <li>Otherwise two blocks above the dock.</li>
     * </ul>
     */
    private static BlockPos findOpenSpot(ServerLevel sl, BlockPos dock) {
        // Nearest-first within each pass: all four directions at distance 3 are tried before
        // distance 4, so the first hit is the closest clear footprint.
        for (int d = 3; d <= 5; d++) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos ground = groundNear(sl, dock.relative(dir, d), dock.getY());
                if (ground != null && areaClear(sl, ground)) return ground;
            }
        }
        // The fallback goes one block further but only needs the centre tile standable, so a wagon
        // may clip into nearby blocks.
        for (int d = 3; d <= 6; d++) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos ground = groundNear(sl, dock.relative(dir, d), dock.getY());
                if (ground != null) return ground;
            }
        }
        // Two above the dock is returned without any check, so deploy always has a position.
        return dock.above(2);
    }

    /**
     * The highest standable tile in {@code base}'s column, probing from two above
     * {@code baseY} down to three below it.
     */
    @Nullable
    private static BlockPos groundNear(ServerLevel sl, BlockPos base, int baseY) {
        // The probe column is the base tile's X and Z at the dock's height, not at base's own Y.
        BlockPos c = new BlockPos(base.getX(), baseY, base.getZ());
        // Counting down from +2 to -3 tries six heights, top first, so the highest standable tile
        // wins; for a dock at Y 64 the probe runs from 66 to 61.
        for (int up = 2; up >= -3; up--) {
            BlockPos p = c.offset(0, up, 0);
            if (standable(sl, p)) return p;
        }
        return null;
    }

    /** Every tile of the 3×3 around {@code c} is standable. */
    private static boolean areaClear(ServerLevel sl, BlockPos c) {
        // All nine tiles are tested at the same Y as the centre, so sloped ground that is only
        // standable one block up fails.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                if (!standable(sl, c.offset(dx, 0, dz))) return false;
        return true;
    }

    /** Two blocks without collision over one with collision. */
    private static boolean standable(ServerLevel sl, BlockPos c) {
        // Checks the tile and the one above for no collision shape and the block below for one;
        // this is two blocks of headroom on solid ground, and partial blocks count as solid below.
        return sl.getBlockState(c).getCollisionShape(sl, c).isEmpty()
                && sl.getBlockState(c.above()).getCollisionShape(sl, c.above()).isEmpty()
                && !sl.getBlockState(c.below()).getCollisionShape(sl, c.below()).isEmpty();
    }

    // ---- Service: idle coaches look for partners -------------------------

    public void serviceDock(ServerLevel sl, BlockPos pos,
                            com.weldenor.caravansconvoys.block.CaravanDockBlockEntity be) {
        // The scheduled path, with the scan throttle and surplus floor in effect.
        serviceDock(sl, pos, be, false);
    }

    /**
     * Service one dock.
     *
     * @param force skip the scan throttle and the surplus floor (used by {@link #forceTrade}).
     */
    public void serviceDock(ServerLevel sl, BlockPos pos,
                            com.weldenor.caravansconvoys.block.CaravanDockBlockEntity be, boolean force) {
        // record() registers the dock if needed, so servicing a never-configured dock gives it an
        // empty record.
        Record r = record(pos);
        // The kind is re-read from the block every call, so changing the block switches the dock
        // between trade, freight and creative without any other step.
        refreshKind(sl, pos, r);
        if (r.creative && r.banditMode) {
            serviceBanditRun(sl, pos, be, r, force);
            return; // bandit posts do not trade — they send pay runs
        }
        if (r.freight) {
            serviceFreight(sl, pos, be, r, force);
            return; // a freight dock hauls; it never picks trade partners
        }
        // Trade servicing needs a running dock with its coach loaded and idle; a coach in an
        // unloaded chunk is skipped this call.
        if (!r.operating || r.wagonId == null) return;
        if (!(sl.getEntity(r.wagonId) instanceof WagonCoachEntity coach)) return;
        if (!coach.isIdle()) return;
        // Throttle the scan; force skips it.
        if (!force && r.scanCooldown-- > 0) return;
        // With a reset to 20 and the post-decrement test above, the scan runs on every 21st call.
        // The counter steps 20 down to 1 while returning, and the 21st call sees 0 and passes.
        r.scanCooldown = 20;
        // The cooldown is reset even when the dock has no offer, so a dock without an offer is
        // still only checked every 21 calls.
        if (!r.hasOffer()) return;

        // Only the first partner that passes every check gets a trade, and HashMap order decides
        // which partner that is.
        for (Map.Entry<BlockPos, Record> e : docks.entrySet()) {
            BlockPos ppos = e.getKey();
            Record p = e.getValue();
            // Bandit and freight docks never act as trade partners, and neither do unclaimed docks
            // or docks without a full offer.
            if (ppos.equals(pos)) continue;
            if (p.owner == null || !p.hasOffer()) continue;
            if (p.banditMode || p.freight) continue;
            // Between two operating docks, only the one with the lower position key initiates.
            if (p.operating && pos.asLong() > ppos.asLong()) continue;

            // The pair-ordering test above stops two operating docks from both sending a coach to
            // each other in the same round; a partner that is not operating may be traded with
            // from either side.
            int shipAmt, payAmt;
            // Two player docks must mirror exactly; for example, A offering 10 iron for 5 gold
            // matches only B offering 5 gold for 10 iron.
            if (!r.creative && !p.creative) {
                // Two player docks trade only on exactly mirrored offers.
                if (!mirrors(r, p)) continue;
                shipAmt = r.exportAmt;
                payAmt = p.exportAmt;
            } else {
                // A creative side trades on matching items; amounts are priced at the shop's rate.
                if (!complements(r, p)) continue;
                // Two creative posts trade their own export amounts, with no rate check.
                if (r.creative && p.creative) {
                    shipAmt = r.exportAmt;
                    payAmt = p.exportAmt;
                } else if (r.creative) {
                    // Here this dock is the shop. It ships what the player wants and takes the
                    // player's full export, which must pay at least the shop's rate for that
                    // amount.
                    shipAmt = p.wantAmt;
                    payAmt = p.exportAmt;
                    if (!clearsRate(shipAmt, payAmt, r.exportAmt, r.wantAmt)) continue;
                } else {
                    // Here the partner is the shop. This dock ships its export and gets its want
                    // back, if its export covers the want at the shop's rate; with a shop giving 3
                    // for 5 and a want of 10, at least 17 must be shipped.
                    shipAmt = r.exportAmt;
                    payAmt = r.wantAmt;
                    if (!clearsRate(payAmt, shipAmt, p.exportAmt, p.wantAmt)) continue;
                }
                // Trades with a shop are capped at the wagon cargo stacks times 64 on each side,
                // so a player's offer can't make the shop create unlimited goods.
                if (shipAmt <= 0 || payAmt <= 0 || shipAmt > maxTradeSize() || payAmt > maxTradeSize()) continue;
            }
            // Whitelisting is checked after amounts, so a cheap mismatch rejects the partner
            // before any whitelist lookup.
            if (!whitelisted(r, p)) continue;

            // An unloaded partner is probed at most once per 200 game ticks, and the probeAfter on
            // the partner's record is what limits every dock scanning it.
            if (!sl.isLoaded(ppos)) {
                long now = sl.getGameTime();
                if (now < p.probeAfter) continue; // do not keep loading the partner's chunk
                p.probeAfter = now + 200L;
            }

            // Both chests are read through the partner's block entity, which loads its chunk; a
            // missing or replaced block skips it.
            BlockEntity partnerEntity = sl.getBlockEntity(ppos);
            if (!(partnerEntity instanceof com.weldenor.caravansconvoys.block.CaravanDockBlockEntity pbe)) continue;

            // Land coaches trade only with land coaches, ships only with ships, and a ship
            // only with a dock that has a berth.
            boolean myShip = SeaCompat.isShipRun(coach);
            // The land/ship test against the partner's coach applies only when that coach is
            // loaded; a ship run also needs a berth at the partner dock.
            if ((p.operating && p.wagonId != null
                    && sl.getEntity(p.wagonId) instanceof WagonCoachEntity otherCoach
                    && SeaCompat.isShipRun(otherCoach) != myShip)
                    || (myShip && !SeaCompat.dockHasBerth(sl, ppos))) continue;

            // Creative sides need no chest because their goods are created; player sides without a
            // chest are skipped.
            IItemHandler myChest = be.neighborInventory();
            IItemHandler pChest = pbe.neighborInventory();
            if (myChest == null && !r.creative) continue;
            if (pChest == null && !p.creative) continue;

            net.minecraft.world.item.Item myExport = item(r.exportId);
            net.minecraft.world.item.Item pExport = item(p.exportId);
            if (myExport == null || pExport == null) continue;

            // The floor is reserve stock that trades never touch; force drops it to zero so the
            // whole chest can trade.
            int floor = force ? 0 : Config.DEFAULT_SURPLUS_FLOOR.get();
            if (!r.creative && available(myChest, myExport, floor) < shipAmt) continue;
            if (!p.creative && available(pChest, pExport, floor) < payAmt) continue;

            // The cargo must fit the coach in stacks, not only in item count.
            int room = Math.min(cargoCap(coach), coach.freeCargoStacks());
            // Both loads are compared with the coach's room separately, since each travels on its
            // own leg; for example, 150 of a 64-stack item needs 3 stacks.
            if (stacksFor(myExport, shipAmt) > room || stacksFor(pExport, payAmt) > room) continue;

            // Reserve both sides; on a shortfall, return what was taken.
            List<ItemStack> mine = r.creative ? splitStacks(myExport, shipAmt)
                    : extract(myChest, myExport, shipAmt);
            // extract may collect less than asked or in more stacks than planned. On any
            // shortfall, what was taken goes back to this dock, and created goods go back too.
            if (total(mine) < shipAmt || mine.size() > room) {
                depositToDock(sl, pos, mine);
                continue;
            }
            // The partner side is reserved only after this side succeeded, and on failure both
            // sides are returned to their own docks.
            List<ItemStack> pay = p.creative ? splitStacks(pExport, payAmt)
                    : extract(pChest, pExport, payAmt);
            if (total(pay) < payAmt || pay.size() > room) {
                depositToDock(sl, pos, mine);
                depositToDock(sl, ppos, pay);
                continue;
            }

            // An idle partner coach with room meets halfway; otherwise this coach drives the
            // whole route.
            WagonCoachEntity partnerCoach = p.operating && p.wagonId != null
                    && sl.getEntity(p.wagonId) instanceof WagonCoachEntity pc
                    && pc.isIdle() && pc.freeCargoStacks() >= Math.max(mine.size(), pay.size())
                    ? pc : null;
            // Rendezvous is used only when enabled and the partner's coach is idle, loaded and
            // able to hold the larger of the two loads.
            if (Config.RENDEZVOUS_ENABLED.get() && partnerCoach != null) {
                dispatchRendezvous(sl, coach, partnerCoach, pos, ppos, mine, pay);
            } else {
                coach.dispatch(ppos, mine, pay);
            }
            // One dispatch per service call; the coach is no longer idle, so later calls return
            // early until it comes back.
            return;
        }
    }

    // ---- Creative and freight docks -------------------------------------

    /** Re-derive the freight/creative kind from the block at {@code pos}, minting a code and a
     *  send interval where the kind needs one. */
    private void refreshKind(ServerLevel sl, BlockPos pos, Record r) {
        // A freight block gets a code on first sight; the code is kept even if the block later
        // changes.
        boolean isFreight = sl.getBlockState(pos).getBlock() instanceof FreightDockBlock;
        if (isFreight != r.freight) { r.freight = isFreight; setDirty(); }
        if (isFreight && r.otp.isEmpty()) {
            r.otp = newOtp(sl);
            setDirty();
        }
        // The creative flag also follows the block, and a creative post both gets a code and has
        // its send interval repaired.
        boolean isCreative = sl.getBlockState(pos).getBlock() instanceof com.weldenor.caravansconvoys.block.CreativeDockBlock;
        if (isCreative != r.creative) {
            r.creative = isCreative;
            setDirty();
        }
        if (isCreative) {
            if (r.otp.isEmpty()) { r.otp = newOtp(sl); setDirty(); }
            // A send interval of zero or less falls back to the default.
            if (r.sendInterval <= 0) { r.sendInterval = 20 * 60; setDirty(); }
        }
    }

    /**
     * A fresh six-character code not carried by any dock. The alphabet leaves out characters
     * that are easily mistaken for one another. After 32 collisions it falls back to a code
     * built from the game time.
     */
    private String newOtp(ServerLevel sl) {
        // Each character is drawn at random from the alphabet, and each candidate is checked
        // against every dock's code.
        final String ALPHABET = "ABCDEFGHJKLMNPQRTUVWXYZ2346789";
        for (int attempt = 0; attempt < 32; attempt++) {
            StringBuilder sb = new StringBuilder(6);
            for (int i = 0; i < 6; i++) {
                sb.append(ALPHABET.charAt(sl.random.nextInt(ALPHABET.length())));
            }
            String code = sb.toString();
            if (!codeInUse(code)) return code;
        }
        // The fallback is the letters CC followed by the game time in upper-case hex.
        return "CC" + Long.toHexString(sl.getGameTime()).toUpperCase(java.util.Locale.ROOT);
    }

    /** Re-derive this dock's kind, minting its code if it needs one. */
    public void refreshKind(ServerLevel sl, BlockPos pos) {
        // Public wrapper so the block can mint codes and update its kind without a service pass.
        refreshKind(sl, pos, record(pos));
    }

    /** Whether any dock already carries this code. */
    private boolean codeInUse(String code) {
        // A linear scan over all docks, including codes kept by docks whose block is no longer
        // freight or creative.
        for (Record r : docks.values()) {
            if (code.equals(r.otp)) return true;
        }
        return false;
    }

    /** The creative post carrying {@code code}, if any. */
    @Nullable
    public BlockPos findByOtp(String code) {
        if (code == null || code.isEmpty()) return null;
        // Input is trimmed and upper-cased to match the minted codes, but only creative posts are
        // searched.
        String want = code.trim().toUpperCase(java.util.Locale.ROOT);
        for (Map.Entry<BlockPos, Record> e : docks.entrySet()) {
            Record d = e.getValue();
            if (d.creative && want.equals(d.otp)) return e.getKey();
        }
        return null;
    }

    /**
     * The freight or creative dock carrying {@code code}, or null if none does or it is the
     * sender itself.
     */
    @Nullable
    public BlockPos freightTarget(String code, BlockPos from) {
        if (code == null || code.isBlank()) return null;
        String want = code.trim().toUpperCase(java.util.Locale.ROOT);
        // The first dock in map order that carries the code decides the result, so a self-match
        // returns null even if another dock somewhere shared the code.
        for (Map.Entry<BlockPos, Record> e : docks.entrySet()) {
            Record d = e.getValue();
            if ((d.freight || d.creative) && want.equals(d.otp)) {
                if (e.getKey().equals(from)) return null; // a dock can't haul to itself
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Whether this stack may be hauled: never a guard scroll, and, when the dock's filter is set,
     * only its export or want item.
     */
    private static boolean haulable(ItemStack s, Record r) {
        if (s.isEmpty() || HywGuards.isScroll(s)) return false;
        // With no filter set, every non-scroll stack is haulable; with one set, only the two named
        // item ids, compared as registry strings.
        if (r.exportId.isEmpty() && r.wantId.isEmpty()) return true;
        String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
        return id.equals(r.exportId) || id.equals(r.wantId);
    }

    /**
     * Lower the received stamp to what this inventory still holds, so goods taken out by hand
     * don't keep holding back new ones.
     */
    private static void settleReceived(IItemHandler h, Record r) {
        // Runs before counting, so a received stamp never exceeds what the chest holds. For
        // example, 64 iron stamped with 40 left in the chest becomes 40, and 0 left drops the
        // entry.
        if (r.received.isEmpty()) return;
        Map<String, Integer> have = new HashMap<>();
        for (int i = 0; i < h.getSlots(); i++) {
            ItemStack s = h.getStackInSlot(i);
            if (!s.isEmpty()) have.merge(
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).toString(),
                    s.getCount(), Integer::sum);
        }
        // Only items still in the chest keep a stamp; the min can only lower a stamp, never raise
        // it.
        r.received.replaceAll((id, n) -> Math.min(n, have.getOrDefault(id, 0)));
        r.received.values().removeIf(n -> n <= 0);
    }

    /** Haulable goods in this inventory beyond the received stamp — the only goods that may move on. */
    private static Map<String, Integer> allowance(IItemHandler h, Record r) {
        // Haulable counts are summed per item id across all slots before the stamp is subtracted.
        Map<String, Integer> out = new HashMap<>();
        for (int i = 0; i < h.getSlots(); i++) {
            ItemStack s = h.getStackInSlot(i);
            if (haulable(s, r))
                out.merge(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).toString(),
                        s.getCount(), Integer::sum);
        }
        // For example, 100 cobblestone with 64 stamped leaves 36 free to haul; items at or below
        // their stamp are dropped from the map.
        out.replaceAll((id, n) -> n - r.received.getOrDefault(id, 0));
        out.values().removeIf(n -> n <= 0);
        return out;
    }

    /**
     * Total free items across all ids; it is used both for the debounce and for the status line.
     */
    private static int countHaulable(IItemHandler h, Record r) {
        int n = 0;
        for (int v : allowance(h, r).values()) n += v;
        return n;
    }

    /** Stamp what a hauler delivered to this freight dock. */
    public void noteFreightReceived(BlockPos pos, java.util.List<ItemStack> stacks) {
        // Uses docks.get, so deliveries to unknown or non-freight docks are not stamped; goods
        // stamped here are held back from being hauled on.
        Record r = docks.get(pos);
        if (r == null || !r.freight || stacks.isEmpty()) return;
        for (ItemStack s : stacks) {
            if (!s.isEmpty())
                r.received.merge(
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).toString(),
                        s.getCount(), Integer::sum);
        }
        setDirty();
    }

    /**
     * Counts only fully empty slots; a partly filled slot is not treated as room, which keeps the
     * check cautious.
     */
    private static int emptySlots(IItemHandler h) {
        int n = 0;
        for (int i = 0; i < h.getSlots(); i++) {
            if (h.getStackInSlot(i).isEmpty()) n++;
        }
        return n;
    }

    /**
     * Freight servicing sends the dock's coach with the chest's free goods to the dock named by
     * destCode, once enough is waiting or the waiting count has stopped changing.
     */
    private void serviceFreight(ServerLevel sl, BlockPos pos,
                                com.weldenor.caravansconvoys.block.CaravanDockBlockEntity be, Record r,
                                boolean force) {
        // Same throttle and same force escape as trade docks.
        if (r.destCode.isEmpty() || !r.operating || r.wagonId == null) return;
        if (!(sl.getEntity(r.wagonId) instanceof WagonCoachEntity coach)) return;
        if (!coach.isIdle()) return;
        // The same post-decrement throttle as trade servicing, so a scan happens every 21st call.
        if (!force && r.scanCooldown-- > 0) return;
        r.scanCooldown = 20;

        // A code that names no dock, or names this dock, stops the haul silently; freightReport
        // explains why to the player.
        BlockPos dest = freightTarget(r.destCode, pos);
        if (dest == null) return;
        IItemHandler mine = be.neighborInventory();
        if (mine == null) return;

        // Settling first means goods removed by hand since the last scan no longer hold anything
        // back.
        settleReceived(mine, r);
        int waiting = countHaulable(mine, r);
        // An empty chest resets the debounce, so the next trickle starts a new wait.
        if (waiting == 0) {
            r.freightIdle = 0;
            r.lastWaiting = 0;
            return;
        }

        // Debounce: below the minimum load, send only after the waiting count has sat
        // unchanged for the configured wait; a changing count restarts the clock.
        if (!force && waiting < Config.FREIGHT_MIN_ITEMS.get()) {
            // Any change in the waiting count restarts the clock and records the new count; the
            // next unchanged scan starts adding time.
            if (waiting != r.lastWaiting) {
                r.lastWaiting = waiting;
                r.freightIdle = 0;
                return;
            }
            // The clock grows by 20 per unchanged scan and is compared with the wait in seconds
            // times 20. For example, a 30-second wait needs 600, which is 30 unchanged scans. A
            // wait of zero or less never sends a small load unless forced.
            r.freightIdle += 20;
            int wait = Config.FREIGHT_MAX_WAIT_SECONDS.get();
            if (wait <= 0 || r.freightIdle < wait * 20) return;
        }

        // The destination's own record limits chunk probing, as in trade servicing, but force
        // probes without waiting.
        Record d = docks.get(dest);
        if (!force && d != null && !sl.isLoaded(dest)) {
            long now = sl.getGameTime();
            if (now < d.probeAfter) return;
            d.probeAfter = now + 200L;
        }
        // A destination block that is missing or of another type gives no chest, which leads to
        // the creative-or-nothing rule below.
        IItemHandler theirs = sl.getBlockEntity(dest)
                instanceof com.weldenor.caravansconvoys.block.CaravanDockBlockEntity dbe
                ? dbe.neighborInventory() : null;

        // Load only as many stacks as the coach can carry and the destination can take; a
        // creative destination without a chest takes anything.
        int stacks = Math.min(cargoCap(coach), coach.freeCargoStacks());
        // The number of stacks is limited by coach room and by the destination's empty slots.
        if (theirs != null) stacks = Math.min(stacks, emptySlots(theirs));
        else if (d == null || !d.creative) stacks = 0;
        // Only a forced run tells the owner the destination is full; scheduled runs wait quietly.
        if (stacks <= 0) {
            if (force) notify(sl, r.owner,
                    Component.translatable("message.caravansconvoys.freight_dest_full")
                            .withStyle(net.minecraft.ChatFormatting.YELLOW));
            return;
        }

        // The allowance is taken once and lowered as stacks are pulled, so stamped goods stay
        // behind even when several slots hold the same item.
        Map<String, Integer> allowed = allowance(mine, r);
        List<ItemStack> load = new ArrayList<>();
        // The loop stops after the allowed number of stacks, even if more haulable slots remain.
        for (int i = 0; i < mine.getSlots() && load.size() < stacks; i++) {
            ItemStack here = mine.getStackInSlot(i);
            if (!haulable(here, r)) continue;
            String id = net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getKey(here.getItem()).toString();
            // Each slot gives at most its own count and at most what is left of its item's
            // allowance; the entry exists whenever take is positive.
            int take = Math.min(here.getCount(), allowed.getOrDefault(id, 0));
            if (take <= 0) continue;
            ItemStack got = mine.extractItem(i, take, false);
            if (!got.isEmpty()) {
                load.add(got);
                allowed.put(id, allowed.get(id) - got.getCount());
            }
        }
        // If every extract came back empty, nothing is dispatched and the debounce state is kept.
        if (load.isEmpty()) return;
        // After a dispatch the debounce is reset to its start state, so the next load waits from
        // scratch.
        r.freightIdle = 0;
        r.lastWaiting = -1;
        coach.dispatchFreight(dest, load);
        notify(sl, r.owner, Component.translatable("message.caravansconvoys.freight_dispatched")
                .withStyle(net.minecraft.ChatFormatting.GOLD));
        setDirty();
    }

    /** Status lines for a freight dock: its code, where it sends, and what is waiting. */
    private List<Component> freightReport(ServerLevel sl, BlockPos pos, CaravanDockBlockEntity be, Record r) {
        // The freight code is always shown first, so other players can use it as a destination.
        List<Component> out = new ArrayList<>();
        out.add(Component.translatable("status.caravansconvoys.freight_code", r.otp)
                .withStyle(ChatFormatting.GOLD));
        IItemHandler chest = be.neighborInventory();
        if (r.destCode.isEmpty()) {
            out.add(Component.translatable("status.caravansconvoys.freight_receiver").withStyle(ChatFormatting.AQUA));
            if (chest == null)
                out.add(Component.translatable("status.caravansconvoys.freight_no_chest").withStyle(ChatFormatting.RED));
            return out;
        }
        BlockPos dest = freightTarget(r.destCode, pos);
        // destCode is compared exactly here, while freightTarget trims and upper-cases it, so the
        // three keys separate whether any dock carries exactly this code and whether that dock is
        // this one.
        if (dest == null) {
            // Tell an unknown code apart from one that names this dock itself.
            BlockPos any = null;
            for (Map.Entry<BlockPos, Record> e : docks.entrySet()) {
                Record d = e.getValue();
                if ((d.freight || d.creative) && r.destCode.equals(d.otp)) any = e.getKey();
            }
            // If several docks match, the last one in map order is used.
            String key = any == null ? "status.caravansconvoys.freight_no_dest"
                    : any.equals(pos) ? "status.caravansconvoys.freight_self"
                    : "status.caravansconvoys.freight_dest_sends";
            out.add(Component.translatable(key, r.destCode).withStyle(ChatFormatting.RED));
        } else {
            Record d = docks.get(dest);
            // The destination owner is shown as your_dock for the same owner, the owner's name
            // otherwise, or "?" when the destination has no record.
            Component who = d != null && d.owner != null && d.owner.equals(r.owner)
                    ? Component.translatable("status.caravansconvoys.your_dock")
                    : Component.literal(d != null ? d.ownerName : "?");
            out.add(Component.translatable("status.caravansconvoys.freight_sending", who, coords(dest))
                    .withStyle(ChatFormatting.GREEN));
        }
        if (!r.operating)
            out.add(Component.translatable("status.caravansconvoys.not_operating").withStyle(ChatFormatting.GRAY));
        if (chest == null) {
            out.add(Component.translatable("status.caravansconvoys.freight_no_chest").withStyle(ChatFormatting.RED));
        } else {
            // Settles first so the waiting count matches what serviceFreight would see on its next
            // scan.
            settleReceived(chest, r);
            out.add(Component.translatable("status.caravansconvoys.freight_waiting",
                    countHaulable(chest, r), Config.FREIGHT_MIN_ITEMS.get(),
                    Config.FREIGHT_MAX_WAIT_SECONDS.get()).withStyle(ChatFormatting.WHITE));
        }
        if (r.exportId.isEmpty() && r.wantId.isEmpty()) {
            out.add(Component.translatable("status.caravansconvoys.freight_filter_all").withStyle(ChatFormatting.GRAY));
        } else {
            Component a = r.exportId.isEmpty() ? Component.literal("-") : itemName(r.exportId);
            Component b = r.wantId.isEmpty() ? Component.literal("-") : itemName(r.wantId);
            out.add(Component.translatable("status.caravansconvoys.freight_filter", a, b)
                    .withStyle(ChatFormatting.GRAY));
        }
        return out;
    }

    /** A creative bandit post: on its interval, send its export toward the endplate carrying its code. */
    private void serviceBanditRun(ServerLevel sl, BlockPos pos, CaravanDockBlockEntity be, Record r, boolean force) {
        // Bandit runs need the dock armed by startOperation; a coach still out on a run blocks the
        // next one.
        if (!r.operating) return;
        WagonCoachEntity coach = r.wagonId != null && sl.getEntity(r.wagonId) instanceof WagonCoachEntity c
                ? c : null;
        if (coach != null && !coach.isIdle()) return;
        // Force skips the countdown; the pre-decrement means a timer of 20 lets the twentieth call
        // through.
        if (!force && --r.sendTimer > 0) return;
        // The timer restarts before any check below, so a missing endplate or offer is retried
        // only after a full interval, at least 20 calls.
        r.sendTimer = Math.max(20, r.sendInterval);
        setDirty();
        // Only the export matters; a bandit run carries goods one way and brings nothing back.
        if (!r.hasShipment()) return;
        Item goods = item(r.exportId);
        if (goods == null) return;
        // The endplate is found by this dock's own code, so each bandit post pairs with the plate
        // carrying that code.
        BlockPos plate = EndplateRegistry.get(sl).findByCode(r.otp);
        if (plate == null) {
            notify(sl, r.owner, Component.translatable("message.caravansconvoys.bandit_no_endplate", r.otp)
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The first run, and every run after a delivery cleared wagonId, deploys a new rig; an
        // unowned post deploys under the nil UUID.
        if (coach == null) {
            coach = deploy(sl, pos, be, r, r.owner != null ? r.owner : Util.NIL_UUID);
            if (coach == null) return;
        }
        // The run flag and bandit escort are refreshed before each dispatch, so a reused coach
        // carries the current escort.
        coach.setBanditRun(true);
        coach.refreshBandits(sl, be.neighborInventory(), Config.BANDIT_SLOTS.get());
        int room = Math.min(cargoCap(coach), coach.freeCargoStacks());
        // The load is capped at room times the item's stack size; for example, 500 ordered with 6
        // free stacks of a 64-stack item sends 384.
        coach.dispatch(plate, splitStacks(goods, Math.min(r.exportAmt, room * goods.getDefaultMaxStackSize())),
                List.of());
    }

    /**
     * Called when a shipment arrives. The record drops its coach and restarts the send timer, so
     * the next bandit run deploys afresh. operating stays true.
     */
    public void onShipmentDelivered(ServerLevel sl, @Nullable BlockPos home) {
        if (home == null) return;
        Record r = docks.get(home);
        if (r == null) return;
        r.wagonId = null;
        r.sendTimer = Math.max(20, r.sendInterval);
        setDirty();
    }

    /** Each side exports what the other wants, whatever the amounts. */
    private static boolean complements(Record a, Record b) {
        // Item ids only; amounts are left to clearsRate or mirrors.
        return a.exportId.equals(b.wantId) && b.exportId.equals(a.wantId);
    }

    /** Whether {@code payAmt} covers {@code getAmt} at the shop's rate, rounded up. */
    private static boolean clearsRate(int getAmt, int payAmt, int shopGive, int shopWant) {
        if (shopGive <= 0 || shopWant <= 0 || getAmt <= 0) return false;
        // Ceiling division in long arithmetic: getAmt * shopWant / shopGive rounded up, so large
        // amounts cannot overflow. For example, 10 wanted from a shop giving 3 for 5 requires 17.
        long required = ((long) getAmt * shopWant + shopGive - 1L) / shopGive;
        return payAmt >= required;
    }

    /**
     * Ship runs use the sea cargo size, land runs the wagon size; this limits both trade
     * reservations and freight loads.
     */
    private static int cargoCap(WagonCoachEntity coach) {
        return SeaCompat.isShipRun(coach) ? Config.SEA_CARGO_STACKS.get() : Config.WAGON_CARGO_STACKS.get();
    }

    /**
     * The trade size cap is based on 64 per stack whatever the item's stack size, and it is used
     * only for trades with a shop.
     */
    private static int maxTradeSize() {
        return Config.WAGON_CARGO_STACKS.get() * 64;
    }

    /** A creative post replaces its lost wagon; a bandit post just waits for its next run. */
    private boolean redeployCreative(ServerLevel sl, BlockPos home) {
        // Only creative posts are rebuilt; for other docks this returns false and the caller
        // treats the wagon as lost.
        Record r = docks.get(home);
        if (r == null || !r.creative) return false;
        if (!(sl.getBlockEntity(home) instanceof CaravanDockBlockEntity be)) return false;
        // A bandit post keeps operating and just restarts its timer, so the next run deploys a new
        // rig.
        if (r.banditMode) {
            r.wagonId = null;
            r.sendTimer = Math.max(20, r.sendInterval);
            setDirty();
            return true;
        }
        // operating is cleared before deploy, so a failed redeploy leaves the post stopped; a
        // successful deploy sets it back to true.
        r.operating = false;
        r.wagonId = null;
        UUID ownerId = r.owner != null ? r.owner : Util.NIL_UUID;
        WagonCoachEntity coach = deploy(sl, home, be, r, ownerId);
        if (coach == null) return false;
        setDirty();
        return true;
    }

    /**
     * Send both land coaches to meet halfway, each 3.5 blocks to its own side of the line
     * between the docks. A ship on either side drives the whole route instead.
     */
    private void dispatchRendezvous(ServerLevel sl, WagonCoachEntity coach, WagonCoachEntity partnerCoach,
                                    BlockPos aPos, BlockPos bPos, List<ItemStack> fromA, List<ItemStack> fromB) {
        // Meeting points are only worked out for land coaches; a ship on either side falls back to
        // this coach running the full route with both loads.
        if (SeaCompat.isShipRun(coach) || SeaCompat.isShipRun(partnerCoach)) {
            coach.dispatch(bPos, fromA, fromB);
            return;
        }
        // The midpoint is taken between block centres, while midY uses integer division, which
        // rounds toward zero.
        double mx = (aPos.getX() + bPos.getX()) / 2.0 + 0.5;
        double mz = (aPos.getZ() + bPos.getZ()) / 2.0 + 0.5;
        int midY = (aPos.getY() + bPos.getY()) / 2;
        double dx = bPos.getX() - aPos.getX();
        double dz = bPos.getZ() - aPos.getZ();
        // (ux, uz) is the unit vector from A to B. Docks in the same column get (1, 0), which
        // avoids dividing by zero.
        double len = Math.sqrt(dx * dx + dz * dz);
        double ux = len > 1.0e-4 ? dx / len : 1.0;
        double uz = len > 1.0e-4 ? dz / len : 0.0;
        // (px, ux) = (-uz, ux) is perpendicular to the route. For A at x 0 and B at x 10 on the
        // same z, both points lie at x 5.5 and sit 3.5 to either side of z 0.5, 7 apart.
        double px = -uz;
        double off = 3.5;
        // Each meeting point is dropped to standable ground near midY, or kept as is if none is
        // found.
        BlockPos aMeet = meetGround(sl, mx + px * off, mz + ux * off, midY);
        BlockPos bMeet = meetGround(sl, mx - px * off, mz - ux * off, midY);
        // Each coach is told the other's UUID, so the two can find each other at the meeting
        // point.
        coach.dispatchMeet(aMeet, fromA, partnerCoach.getUUID());
        partnerCoach.dispatchMeet(bMeet, fromB, coach.getUUID());
        Component msg = Component.translatable("message.caravansconvoys.dispatched").withStyle(ChatFormatting.GOLD);
        notify(sl, coach.getOwner(), msg);
        notify(sl, partnerCoach.getOwner(), msg);
        setDirty();
    }

    /**
     * Uses the same six-height column probe as deployment, so the meeting point follows the ground
     * rather than the midpoint's exact height.
     */
    private static BlockPos meetGround(ServerLevel sl, double x, double z, int baseY) {
        BlockPos base = BlockPos.containing(x, baseY, z);
        BlockPos g = groundNear(sl, base, baseY);
        return g != null ? g : base;
    }

    /**
     * Only marks the registry dirty; coach state itself is not stored here.
     */
    public void caravanIdle(BlockPos home) {
        setDirty();
    }

    /**
     * A creative post that rebuilds its rig sends caravan_replaced, while a bandit post's loss is
     * silent.
     */
    public void onWagonLost(ServerLevel sl, @Nullable BlockPos home, @Nullable UUID owner) {
        if (home != null && redeployCreative(sl, home)) {
            Record cr = docks.get(home);
            if (cr == null || !cr.banditMode) {
                notify(sl, owner, Component.translatable("message.caravansconvoys.caravan_replaced")
                        .withStyle(ChatFormatting.YELLOW));
            }
            return;
        }
        // Otherwise the dock stops operating and its coach link is cleared, so the next OPERATE
        // deploys a new rig.
        if (home != null) {
            Record r = docks.get(home);
            if (r != null) {
                r.operating = false;
                r.wagonId = null;
            }
        }
        notify(sl, owner, Component.translatable("message.caravansconvoys.caravan_destroyed")
                .withStyle(ChatFormatting.RED));
        setDirty();
    }

    /** A destroyed dock with a live caravan leaves it pending for its owner to re-home. */
    public void onDockDestroyed(ServerLevel sl, BlockPos pos) {
        // The record is always removed. Only a loaded live coach with a known owner becomes
        // pending, with 600 ticks announced as 30 seconds.
        Record r = docks.remove(pos);
        if (r != null && r.operating && r.wagonId != null && sl.getEntity(r.wagonId) instanceof WagonCoachEntity
                && r.owner != null) {
            pending.put(r.owner, new Pending(pos, r, r.wagonId, 600));
        }
        setDirty();
    }

    /** Count down orphaned caravans, warning the owner each second, and abandon them at zero. */
    public void tickPending(ServerLevel sl) {
        if (pending.isEmpty()) return;
        Iterator<Pending> it = pending.values().iterator();
        while (it.hasNext()) {
            Pending pend = it.next();
            // With a start of 600, warnings go out at 580, 560, and so on down to 0; at 0 the
            // owner gets one last 0-second warning just before the caravan is abandoned.
            pend.ticks--;
            if (pend.ticks % 20 == 0) {
                int secs = pend.ticks / 20;
                notify(sl, pend.record.owner,
                        Component.translatable("message.caravansconvoys.dock_destroyed_grace", secs)
                                .withStyle(ChatFormatting.RED));
            }
            // A Throwable from makeDerelict is caught, so one failing caravan can't stop the loop
            // or keep its entry from being removed.
            if (pend.ticks <= 0) {
                try {
                    if (sl.getEntity(pend.wagonId) instanceof WagonCoachEntity w) w.makeDerelict();
                } catch (Throwable e) {
                    // failures are ignored; the caravan is abandoned regardless
                }
                notify(sl, pend.record.owner,
                        Component.translatable("message.caravansconvoys.caravan_abandoned")
                                .withStyle(ChatFormatting.DARK_RED));
                it.remove();
            }
        }
        // Marks dirty on every call while anything is pending, since ticks changed.
        setDirty();
    }

    /**
     * Returns a payment that was taken but never delivered to its own dock, then tells that dock's
     * owner.
     */
    public void refundPartner(ServerLevel sl, BlockPos dockPos, List<ItemStack> payment) {
        if (payment == null || total(payment) == 0) return;
        depositToDock(sl, dockPos, payment);
        Record r = docks.get(dockPos);
        notify(sl, r != null ? r.owner : null,
                Component.translatable("message.caravansconvoys.trade_refunded").withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Empty stacks are skipped so they never reach insert or drop.
     */
    public static void depositToDock(ServerLevel sl, BlockPos dockPos, List<ItemStack> stacks) {
        if (stacks == null) return;
        for (ItemStack s : stacks) {
            if (!s.isEmpty()) depositToDock(sl, dockPos, s);
        }
    }

    /** Put a stack into the dock's chest, dropping what doesn't fit on top of the dock. */
    public static void depositToDock(ServerLevel sl, BlockPos dockPos, ItemStack stack) {
        // With no dock block entity, the goods are dropped as items at the position.
        if (!(sl.getBlockEntity(dockPos) instanceof CaravanDockBlockEntity be)) {
            spill(sl, dockPos, stack);
            return;
        }
        IItemHandler h = be.neighborInventory();
        // A creative dock without a chest keeps nothing; the goods vanish.
        if (h == null && sl.getBlockState(dockPos).getBlock() instanceof CreativeDockBlock) return;
        // Inserts slot by slot; whatever doesn't fit is dropped on top of the dock.
        ItemStack left = h != null ? insert(h, stack) : stack.copy();
        if (!left.isEmpty()) spill(sl, dockPos, left);
    }

    // ---- Status report --------------------------------------------------

    public List<Component> matchReport(ServerLevel sl, BlockPos pos, CaravanDockBlockEntity be) {
        // Like serviceDock, it refreshes the kind first, so the report matches what the next
        // service pass would do.
        Record r = record(pos);
        refreshKind(sl, pos, r);
        if (r.freight) return freightReport(sl, pos, be, r);
        List<Component> out = new ArrayList<>();
        if (!r.hasOffer()) {
            out.add(Component.translatable("status.caravansconvoys.no_offer").withStyle(ChatFormatting.YELLOW));
            return out;
        }
        // The stock test counts the whole chest against floor plus export, which matches
        // serviceDock's available() >= amount check.
        int floor = Config.DEFAULT_SURPLUS_FLOOR.get();
        IItemHandler myChest = be.neighborInventory();
        Item myExport = item(r.exportId);
        int myHave = myChest != null && myExport != null ? count(myChest, myExport) : 0;
        int myNeed = floor + r.exportAmt;
        out.add(Component.translatable("status.caravansconvoys.your_offer",
                r.exportAmt, itemName(r.exportId), r.wantAmt, itemName(r.wantId)).withStyle(ChatFormatting.GOLD));
        if (!r.operating)
            out.add(Component.translatable("status.caravansconvoys.not_operating").withStyle(ChatFormatting.GRAY));
        out.add(myHave >= myNeed
                ? Component.translatable("status.caravansconvoys.stock_ok", myHave, itemName(r.exportId))
                        .withStyle(ChatFormatting.GREEN)
                : Component.translatable("status.caravansconvoys.stock_short",
                        myHave, itemName(r.exportId), myNeed, floor).withStyle(ChatFormatting.RED));
        out.add(Component.empty());
        out.add(Component.translatable("status.caravansconvoys.partners_header").withStyle(ChatFormatting.AQUA));
        int matches = 0;
        for (Map.Entry<BlockPos, Record> e : docks.entrySet()) {
            BlockPos ppos = e.getKey();
            Record p = e.getValue();
            // Bandit docks and non-operating docks are still listed here, even though serviceDock
            // skips bandit partners.
            if (ppos.equals(pos) || p.owner == null || !p.hasOffer() || p.freight) continue;
            // Item-level complement only; mismatched amounts still list the partner, with a
            // fix_amounts hint.
            if (!r.exportId.equals(p.wantId) || !p.exportId.equals(r.wantId)) continue;
            matches++;
            Component who = p.owner.equals(r.owner) ? Component.translatable("status.caravansconvoys.your_dock")
                    : Component.literal(p.ownerName);
            out.add(Component.translatable("status.caravansconvoys.partner_line",
                    who, coords(ppos), p.exportAmt, itemName(p.exportId), p.wantAmt, itemName(p.wantId))
                    .withStyle(ChatFormatting.WHITE));
            // Player-to-player pairs report in the same order as serviceDock rejects them:
            // amounts, then whitelist, then stock on either side.
            if (!p.creative && !r.creative) {
                if (!mirrors(r, p)) {
                    out.add(Component.translatable("status.caravansconvoys.fix_amounts",
                            p.wantAmt, itemName(r.exportId), p.exportAmt, itemName(r.wantId))
                            .withStyle(ChatFormatting.YELLOW));
                    continue;
                }
                if (!whitelisted(r, p)) {
                    out.add(p.owner.equals(r.owner)
                            ? Component.translatable("status.caravansconvoys.enable_self_trade")
                                    .withStyle(ChatFormatting.YELLOW)
                            : Component.translatable("status.caravansconvoys.whitelist_needed", p.ownerName)
                                    .withStyle(ChatFormatting.YELLOW));
                    continue;
                }
                // A partner with no dock block entity or no chest shows a stock of zero.
                IItemHandler pChest = sl.getBlockEntity(ppos) instanceof CaravanDockBlockEntity pbe
                        ? pbe.neighborInventory() : null;
                Item pExport = item(p.exportId);
                int pHave = pChest != null && pExport != null ? count(pChest, pExport) : 0;
                int pNeed = floor + p.exportAmt;
                boolean myOk = myHave >= myNeed;
                boolean pOk = pHave >= pNeed;
                if (myOk && pOk) {
                    out.add(Component.translatable("status.caravansconvoys.ready_match").withStyle(ChatFormatting.GREEN));
                    continue;
                }
                if (!myOk) {
                    out.add(Component.translatable("status.caravansconvoys.stock_short",
                            myHave, itemName(r.exportId), myNeed, floor).withStyle(ChatFormatting.RED));
                }
                if (!pOk) {
                    out.add(Component.translatable("status.caravansconvoys.partner_stock_short",
                            pHave, itemName(p.exportId), pNeed).withStyle(ChatFormatting.RED));
                }
                continue;
            }
            // The shop line always shows the creative side's rate; when both are creative it shows
            // the partner's.
            out.add(Component.translatable("status.caravansconvoys.shop_line",
                    p.creative ? p.exportAmt : r.exportAmt,
                    itemName(p.creative ? p.exportId : r.exportId),
                    p.creative ? p.wantAmt : r.wantAmt,
                    itemName(p.creative ? p.wantId : r.wantId)).withStyle(ChatFormatting.AQUA));
            // The same ceiling as clearsRate. For a shop giving 3 for 5, a dock wanting 10 needs
            // an export of at least 17, and a shop export of 0 is treated as 1 to avoid dividing
            // by zero.
            if (p.creative && !r.creative) {
                // What the shop's rate asks for the amount this dock wants, rounded up.
                int need = (int) (((long) r.wantAmt * p.wantAmt + p.exportAmt - 1L) / Math.max(1, p.exportAmt));
                if (r.exportAmt < need) {
                    out.add(Component.translatable("status.caravansconvoys.shop_underpaid",
                            need, itemName(r.exportId), r.wantAmt, itemName(r.wantId))
                            .withStyle(ChatFormatting.YELLOW));
                    continue;
                }
            }
            out.add(Component.translatable("status.caravansconvoys.ready_match").withStyle(ChatFormatting.GREEN));
        }
        // Counts listed partners, including those with blocking hints, so no_partners means no
        // item-level complement exists at all.
        if (matches == 0)
            out.add(Component.translatable("status.caravansconvoys.no_partners").withStyle(ChatFormatting.GRAY));
        return out;
    }

    /**
     * Unknown ids are shown as the raw string rather than failing.
     */
    private static Component itemName(String id) {
        Item it = item(id);
        return it == null ? Component.literal(id) : Component.translatable(it.getDescriptionId());
    }

    private static Component coords(BlockPos p) {
        return Component.literal(p.getX() + ", " + p.getY() + ", " + p.getZ());
    }

    /**
     * Only online owners are told; messages to offline or null owners are dropped.
     */
    private void notify(ServerLevel sl, @Nullable UUID owner, Component msg) {
        if (owner == null) return;
        ServerPlayer p = sl.getServer().getPlayerList().getPlayer(owner);
        // true shows the message in the action bar rather than in chat.
        if (p != null) p.displayClientMessage(msg, true);
    }

    // ---- Matching rules -------------------------------------------------

    /** Each side exports exactly what, and as much as, the other wants. */
    private static boolean mirrors(Record a, Record b) {
        // Both item ids and both amounts must match crosswise.
        return a.exportId.equals(b.wantId) && a.exportAmt == b.wantAmt
                && b.exportId.equals(a.wantId) && b.exportAmt == a.wantAmt;
    }

    /** Creative posts trade with anyone; a player's own docks need self-trade on both; others
     *  need mutual whitelisting when the config requires it. */
    private static boolean whitelisted(Record a, Record b) {
        // Creative posts skip whitelisting, which is why shop trades only need a rate match.
        if (a.creative || b.creative) return true;
        // The same owner needs selfTrade on both docks, whatever the whitelist and config say.
        if (a.owner != null && a.owner.equals(b.owner)) return a.selfTrade && b.selfTrade;
        if (!Config.REQUIRE_MUTUAL_WHITELIST.get()) return true;
        // Mutual means each owner is on the other's whitelist; a null owner on either side never
        // matches.
        return a.whitelist.contains(b.owner) && b.whitelist.contains(a.owner);
    }

    // ---- Inventory helpers ----------------------------------------------

    @Nullable
    private static Item item(String id) {
        // A malformed id gives null from tryParse, and an unregistered one gives null from
        // getOptional, so callers skip rather than crash.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? null : BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
    }

    /**
     * Single-item display sample for the dock block; an empty or unknown id gives the empty stack.
     */
    private static ItemStack sampleOf(String id) {
        Item it = item(id);
        return it == null ? ItemStack.EMPTY : new ItemStack(it);
    }

    /**
     * Counts every slot whose stack is this item, whatever its components.
     */
    private static int count(IItemHandler h, Item item) {
        int n = 0;
        for (int i = 0; i < h.getSlots(); i++) {
            if (h.getStackInSlot(i).is(item)) n += h.getStackInSlot(i).getCount();
        }
        return n;
    }

    /** What the chest holds beyond the surplus floor. */
    private static int available(IItemHandler h, Item item, int floor) {
        // Never negative; for example, 100 held with a floor of 64 gives 36, and 50 held gives 0.
        return Math.max(0, count(h, item) - floor);
    }

    /**
     * May return less than amount when the chest runs short; callers compare total() with the
     * amount and put back any shortfall.
     */
    private static List<ItemStack> extract(IItemHandler h, Item item, int amount) {
        int need = amount;
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < h.getSlots() && need > 0; i++) {
            if (!h.getStackInSlot(i).is(item)) continue;
            // Asks each slot for the whole remaining need; the handler returns at most what the
            // slot holds.
            ItemStack got = h.extractItem(i, need, false);
            if (!got.isEmpty()) {
                need -= got.getCount();
                addStack(out, got);
            }
        }
        return out;
    }

    /** Merge a stack into a load, topping up matching stacks first and splitting the rest. */
    public static void addStack(List<ItemStack> load, ItemStack s) {
        // Works on a copy, so the caller's stack is untouched.
        ItemStack rest = s.copy();
        for (ItemStack have : load) {
            if (rest.isEmpty()) return;
            if (ItemStack.isSameItemSameComponents(have, rest)) {
                int move = Math.min(rest.getCount(), have.getMaxStackSize() - have.getCount());
                if (move > 0) {
                    have.grow(move);
                    rest.shrink(move);
                }
            }
        }
        // Leftovers are split into full stacks; for example, adding 10 stone to a load holding 60
        // tops it up to 64 and adds a new stack of 6.
        while (!rest.isEmpty()) {
            load.add(rest.split(Math.max(1, rest.getMaxStackSize())));
        }
    }

    /**
     * Creates goods for creative sides in full stacks. For example, 150 of a 64-stack item gives
     * 64, 64 and 22, and a count of zero or less gives an empty list.
     */
    public static List<ItemStack> splitStacks(Item item, int count) {
        List<ItemStack> out = new ArrayList<>();
        int max = Math.max(1, item.getDefaultMaxStackSize());
        for (int left = count; left > 0; left -= max) {
            out.add(new ItemStack(item, Math.min(max, left)));
        }
        return out;
    }

    /**
     * Ceiling division that counts stacks for planning; 150 of a 64-stack item needs 3.
     */
    private static int stacksFor(Item item, int count) {
        int max = Math.max(1, item.getDefaultMaxStackSize());
        return (count + max - 1) / max;
    }

    /**
     * Item count across all stacks, used to find shortfalls after extract.
     */
    public static int total(List<ItemStack> load) {
        int n = 0;
        for (ItemStack s : load) n += s.getCount();
        return n;
    }

    /** Insert into the handler slot by slot; returns what did not fit. */
    private static ItemStack insert(IItemHandler h, ItemStack stack) {
        // The handler's remainder is fed to the next slot, so the return value is what no slot
        // would accept.
        ItemStack rem = stack.copy();
        for (int i = 0; i < h.getSlots() && !rem.isEmpty(); i++) {
            rem = h.insertItem(i, rem, false);
        }
        return rem;
    }

    /**
     * Drops the stack at the centre of the block above the position.
     */
    private static void spill(ServerLevel sl, BlockPos pos, ItemStack stack) {
        Containers.dropItemStack(sl, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, stack);
    }

    // ---- Persistence ----------------------------------------------------

    public static DockRegistry load(CompoundTag tag, HolderLookup.Provider reg) {
        // load goes through record(), so keys are immutable and duplicate positions merge into one
        // record.
        DockRegistry out = new DockRegistry();
        ListTag list = tag.getList("Docks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            // Positions are stored as the packed long from BlockPos.asLong and unpacked with
            // BlockPos.of.
            Record r = out.record(BlockPos.of(t.getLong("Pos")));
            if (t.hasUUID("Owner")) r.owner = t.getUUID("Owner");
            r.ownerName = t.getString("OwnerName");
            r.exportId = t.getString("ExportId");
            r.exportAmt = t.getInt("ExportAmt");
            r.wantId = t.getString("WantId");
            r.wantAmt = t.getInt("WantAmt");
            r.selfTrade = t.getBoolean("SelfTrade");
            r.operating = t.getBoolean("Operating");
            r.creative = t.getBoolean("Creative");
            r.banditMode = t.getBoolean("BanditMode");
            // An absent SendInterval key gives the 1200-tick default instead of 0.
            r.sendInterval = t.contains("SendInterval") ? t.getInt("SendInterval") : 20 * 60;
            r.sendTimer = t.getInt("SendTimer");
            r.otp = t.getString("Otp");
            r.freight = t.getBoolean("Freight");
            r.destCode = t.getString("DestCode");
            CompoundTag rec = t.getCompound("Received");
            for (String k : rec.getAllKeys()) {
                // Non-positive received counts are dropped on load, keeping the map to positive
                // stamps.
                if (rec.getInt(k) > 0) r.received.put(k, rec.getInt(k));
            }
            if (t.hasUUID("Wagon")) r.wagonId = t.getUUID("Wagon");
            // Names are added only alongside a valid UUID, so whitelist and whitelistNames stay
            // the same length.
            ListTag wl = t.getList("Whitelist", Tag.TAG_COMPOUND);
            for (int j = 0; j < wl.size(); j++) {
                CompoundTag w = wl.getCompound(j);
                if (w.hasUUID("Id")) {
                    r.whitelist.add(w.getUUID("Id"));
                    r.whitelistNames.add(w.getString("Name"));
                }
            }
        }
        return out;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        // Only the fields below are written; scan cooldowns, probe times, freight debounce
        // counters and the pending map all start fresh after a load.
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, Record> e : docks.entrySet()) {
            Record r = e.getValue();
            CompoundTag t = new CompoundTag();
            t.putLong("Pos", e.getKey().asLong());
            if (r.owner != null) t.putUUID("Owner", r.owner);
            t.putString("OwnerName", r.ownerName);
            t.putString("ExportId", r.exportId);
            t.putInt("ExportAmt", r.exportAmt);
            t.putString("WantId", r.wantId);
            t.putInt("WantAmt", r.wantAmt);
            t.putBoolean("SelfTrade", r.selfTrade);
            t.putBoolean("Operating", r.operating);
            t.putBoolean("Creative", r.creative);
            t.putBoolean("BanditMode", r.banditMode);
            t.putInt("SendInterval", r.sendInterval);
            t.putInt("SendTimer", r.sendTimer);
            t.putString("Otp", r.otp);
            t.putBoolean("Freight", r.freight);
            t.putString("DestCode", r.destCode);
            // The Received tag is omitted when empty; load then reads an empty compound.
            if (!r.received.isEmpty()) {
                CompoundTag rec = new CompoundTag();
                r.received.forEach(rec::putInt);
                t.put("Received", rec);
            }
            if (r.wagonId != null) t.putUUID("Wagon", r.wagonId);
            ListTag wl = new ListTag();
            for (int j = 0; j < r.whitelist.size(); j++) {
                CompoundTag w = new CompoundTag();
                w.putUUID("Id", r.whitelist.get(j));
                // A missing name is saved as an empty string, so every whitelist entry keeps an Id
                // and a Name.
                w.putString("Name", j < r.whitelistNames.size() ? r.whitelistNames.get(j) : "");
                wl.add(w);
            }
            t.put("Whitelist", wl);
            list.add(t);
        }
        tag.put("Docks", list);
        return tag;
    }
}
