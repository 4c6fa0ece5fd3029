/*
 * Calls off trade runs across a server restart in two passes. On stopping it walks every level's
 * dock registry and calls off runs whose coach is currently loaded; on start it queues the coach
 * UUIDs of runs still marked operating, and checkPending, called as a coach loads, calls a queued
 * run off once. callOff does the work through CoachAccess: it ends the run, moves a ship home by
 * sea or teleports a land wagon to its dock, completes the arrival and tells the owner if online.
 * Both passes do nothing when the config option is off.
 */
package com.weldenor.caravansconvoys.sea;

import com.weldenor.caravansconvoys.Config;
import com.weldenor.caravansconvoys.entity.CoachAccess;
import com.weldenor.caravansconvoys.entity.WagonCoachEntity;
import com.weldenor.caravansconvoys.trade.DockRegistry;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls off trade runs that a server restart would otherwise leave unfinished.
 *
 * Runs whose coach is loaded are called off as the server stops. Runs the saved dock
 * registry still marks as operating at startup are queued by coach UUID and called off
 * when that coach next loads. A ship is brought home by sea; a wagon is parked at its dock.
 */
public final class SeaRestart {
    private static final Logger LOG = LoggerFactory.getLogger("caravansconvoys/trade");

    /** Coaches whose run was still marked operating at startup. */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

    private SeaRestart() {}

    private static boolean enabled() {
        // The config may not be loaded yet; default to enabled.
        try { return Config.CANCEL_TRADES_ON_RESTART.get(); } catch (IllegalStateException ex) { return true; }
    }

    /** Calls off every operating run whose coach is loaded as the server stops. */
    public static void onServerStopping(ServerStoppingEvent event) {
        if (!enabled()) return;
        int called = 0;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (DockRegistry.Record record : DockRegistry.get(level).dockMap().values()) {
                // Runs without a coach UUID, or whose coach is not loaded in this level, are left
                // untouched here; the startup pass queues any the saved registry still marks
                // operating.
                if (!record.operating || record.wagonId == null) continue;
                if (!(level.getEntity(record.wagonId) instanceof WagonCoachEntity coach)) continue;
                // Only runs callOff reports as really called off are counted in the log.
                if (callOff(level, coach, "server stopping")) called++;
            }
        }
        if (called > 0) LOG.info("Called off {} trade run(s) as the server stopped", called);
        // Emptied even though coaches were handled above, so this session's queue cannot fire
        // after the next start.
        PENDING.clear();
    }

    /** Queues every run the saved dock registry still marks as operating. */
    public static void onServerStarted(ServerStartedEvent event) {
        // Cleared before the enabled check, so with the option off the queue is also left empty.
        PENDING.clear();
        if (!enabled()) return;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (DockRegistry.Record record : DockRegistry.get(level).dockMap().values()) {
                // Nothing is called off here; each queued coach is handled when checkPending sees
                // it load.
                if (record.operating && record.wagonId != null) PENDING.add(record.wagonId);
            }
        }
        if (!PENDING.isEmpty()) {
            LOG.info("{} trade run(s) were still under way at startup: called off when their coach next loads",
                    PENDING.size());
        }
    }

    /** Called when a coach loads; calls off its run if it was queued at startup. */
    public static boolean checkPending(WagonCoachEntity coach) {
        // remove both tests and consumes the entry, so a coach is called off at most once per
        // start however often it loads; the isEmpty test is a cheap exit in the usual case.
        if (PENDING.isEmpty() || !PENDING.remove(coach.getUUID())) return false;
        // A coach outside a ServerLevel returns false, but its queue entry is already gone.
        return coach.level() instanceof ServerLevel level && callOff(level, coach, "server restarted");
    }

    /** Call one run off and bring its wagon or ship back to the dock.
     *  Returns whether anything was actually called off. */
    static boolean callOff(ServerLevel level, WagonCoachEntity coach, String why) {
        // Phase 0 or a derelict coach returns false without changing anything, which also keeps it
        // out of the stop count.
        if (CoachAccess.phase(coach) == WagonCoachEntity.IDLE || coach.isDerelict()) return false;
        BlockPos home = coach.home();
        if (home == null) return false;
        Entity wagon = CoachAccess.wagon(coach);
        // Read before CoachAccess.callOff runs, and decides both whether guards are recalled and
        // how the wagon is moved.
        boolean ship = SeaCompat.isShip(wagon);
        CoachAccess.callOff(coach, level);
        // Guards are recalled only for land wagons, never for ships.
        if (!ship) CoachAccess.recallGuards(coach, level, home, wagon);
        // No wagon: there is nothing to bring home; Caravans & Convoys handles the rest.
        if (wagon == null) {
            LOG.info("Trade run of {} from {} called off ({}): its wagon is gone, left to Caravans & Convoys",
                    coach.getOwner(), home.toShortString(), why);
            // Still true: the run was called off even though nothing could be moved.
            return true;
        }
        // Ships go home through SeaCompat; land wagons are teleported by parkWagon.
        if (ship) SeaCompat.bringHome(level, coach, wagon, home);
        else parkWagon(level, coach, wagon, home);
        // Both arrival calls run only once the wagon is at the dock, so the arrival is handled at
        // the home position.
        CoachAccess.arrived(coach, level, wagon, home);
        CoachAccess.completeArrival(coach, level);
        LOG.info("Trade run of {} from {} called off ({}): {} back at the dock, cargo returned",
                coach.getOwner(), home.toShortString(), why, ship ? "ship" : "wagon");
        // The owner hears of it only if online right now; the message is not kept for later.
        tell(level, coach.getOwner(), Component.translatable("message.caravansconvoys.run_called_off", home.toShortString()));
        return true;
    }

    /** Park a wagon, its loose horses and its coach at an open spot near the dock,
     *  falling back to the block above the dock. */
    private static void parkWagon(ServerLevel level, WagonCoachEntity coach, Entity wagon, BlockPos home) {
        BlockPos spot = DockRegistry.openSpotNear(level, home);
        // openSpotNear may return null; then the block above the dock itself is used.
        if (spot == null) spot = home.above();
        // Adding 0.5 centres everything on the block, with feet at the spot's Y.
        double x = spot.getX() + 0.5, y = spot.getY(), z = spot.getZ() + 0.5;
        wagon.teleportTo(x, y, z);
        for (UUID horse : new UUID[]{ CoachAccess.horseLeft(coach), CoachAccess.horseRight(coach) }) {
            Entity e = horse == null ? null : level.getEntity(horse);
            // A horse that is riding something, or whose UUID does not resolve in this level, is
            // left where it is.
            if (e != null && e.getVehicle() == null) e.teleportTo(x, y, z);
        }
        // A coach that is itself riding a vehicle is left in place; only a free coach is
        // teleported.
        if (coach.getVehicle() == null) coach.teleportTo(x, y, z);
    }

    private static void tell(ServerLevel level, @Nullable UUID player, Component message) {
        if (player == null) return;
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(player);
        if (online != null) online.displayClientMessage(message, false);
    }
}
