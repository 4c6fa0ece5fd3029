/*
 * Keeps per-ship yaw samples in static maps keyed by UUID and turns them into a yaw rate in
 * degrees per tick. observe must run each tick before yawRate is read, and forget or clear drop
 * the samples. rudder uses that rate as feedback to pick a left, neutral or right key from the
 * heading error. The remaining methods keep no state: yaw toward an offset, hull radius from hull
 * boxes, seating a captain at the helm, and finding a siege engineer aboard.
 */
package com.weldenor.caravansconvoys.sea;

import com.talhanation.smallships.api.ShipBridge;
import com.weldenor.caravansconvoys.hyw.HywGuards;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Hull motion helpers: yaw RATE is derived here from consecutive samples while the ship is
 * observed each tick, plus the rudder law, helm seating and engineer lookup.
 */
final class SeaNav {
    private static final Map<UUID, Float> LAST_YAW = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> YAW_RATE = new ConcurrentHashMap<>();
    /**
     * Game time of each ship's last observe call; a second call in the same tick returns early.
     */
    private static final Map<UUID, Long> SEEN = new ConcurrentHashMap<>();

    private SeaNav() {
    }

    static void observe(Entity ship) {
        long now = ship.level().getGameTime();
        UUID id = ship.getUUID();
        // One estimate per game tick.
        Long seen = SEEN.put(id, now);
        if (seen != null && seen == now) return;
        float yaw = ship.getYRot();
        Float last = LAST_YAW.put(id, yaw);
        // Example: yaw 10 and then 16 two ticks later gives 3 degrees per tick; a gap of 6 or more
        // ticks reports 0.
        long gap = seen == null ? 1L : Math.max(1L, now - seen);
        // With the previous sample more than a few ticks old, report no rate rather than a bad one.
        YAW_RATE.put(id, last != null && gap <= 5 ? Mth.wrapDegrees(yaw - last) / gap : 0f);
    }

    static float yawRate(Entity ship) {
        Float rate = YAW_RATE.get(ship.getUUID());
        return rate == null ? 0f : rate;
    }

    static void forget(UUID ship) {
        LAST_YAW.remove(ship);
        YAW_RATE.remove(ship);
        SEEN.remove(ship);
    }

    static void clear() {
        LAST_YAW.clear();
        YAW_RATE.clear();
        SEEN.clear();
    }

    /** Yaw that points the bow at the given horizontal offset (Minecraft: 0 is +Z, 90 is -X). */
    static float yawTowards(double dx, double dz) {
        // Example: dx 0, dz 1 gives 0; dx -1, dz 0 gives 90.
        return (float) Math.toDegrees(Mth.atan2(-dx, dz));
    }

    /** Half the longer horizontal side of the box around all hull boxes; half the bounding box
     *  width when there are none. */
    static double hullRadius(Entity ship) {
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (AABB box : ShipBridge.getHullBoxes(ship)) {
            minX = Math.min(minX, box.minX);
            minZ = Math.min(minZ, box.minZ);
            maxX = Math.max(maxX, box.maxX);
            maxZ = Math.max(maxZ, box.maxZ);
        }
        // minX > maxX only when the loop saw no boxes.
        return minX > maxX ? ship.getBbWidth() * 0.5 : Math.max(maxX - minX, maxZ - minZ) * 0.5;
    }

    /**
     * One step of a rate-controlled helm: returns -1 (left), 0 or +1 (right). The wanted yaw rate
     * grows with the heading error, clamped between 0.4 and 2.5 degrees per tick, and the rudder
     * pushes the measured rate toward it.
     */
    static int rudder(Entity ship, float turn) {
        float rate = SeaNav.yawRate(ship);
        float off = Math.abs(turn);
        // Dead band: nearly on course and barely turning.
        if (off < 2.0F && Math.abs(rate) < 0.30F) return 0;
        // Example: turn 10 wants 1.2; turn 2 wants the 0.4 floor; past about 21 degrees the rate
        // is capped at 2.5. With a measured 1.0 at turn 10, the error is 0.2, inside the band, so
        // the rudder is released.
        float wanted = Math.signum(turn) * Math.min(2.5F, Math.max(0.4F, off * 0.12F));
        float error = wanted - rate;
        // Errors within 0.25 either way give no rudder.
        if (error > 0.25F) return 1;
        if (error < -0.25F) return -1;
        return 0;
    }

    /**
     * Seats the captain in the first unblocked DRIVER seat; fails if someone else occupies it or
     * there is none.
     */
    static boolean takeHelm(Entity ship, Entity captain) {
        for (Tag tag : ShipBridge.getSeats(ship)) {
            CompoundTag seat = (CompoundTag) tag;
            if (!"DRIVER".equals(seat.getString("Type")) || seat.getBoolean("Blocked")) continue;
            // Only the first unblocked DRIVER seat is considered; if another entity holds it,
            // later driver seats are not tried.
            if (seat.hasUUID("Occupant") && !seat.getUUID("Occupant").equals(captain.getUUID())) return false;
            // Also reached when the captain already occupies the seat; the result is whatever
            // takeSeat returns.
            return ShipBridge.takeSeat(ship, captain, seat.getInt("Id"));
        }
        return false;
    }

    @Nullable
    static Entity findEngineer(Entity ship) {
        // The helmsman first, then any other passenger.
        Entity helm = ShipBridge.getHelmsman(ship);
        // A helmsman that is not a live siege engineer is skipped, and passengers are then scanned
        // in getPassengers order.
        if (HywGuards.isSiegeEngineer(helm) && helm.isAlive()) return helm;
        for (Entity passenger : ship.getPassengers()) {
            if (!HywGuards.isSiegeEngineer(passenger) || !passenger.isAlive()) continue;
            return passenger;
        }
        return null;
    }
}
