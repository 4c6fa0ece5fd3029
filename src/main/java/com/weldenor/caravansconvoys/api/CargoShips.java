/*
 * Keeps process-wide, thread-safe state about ship entities, all keyed by UUID: when each was last
 * marked as cargo, which ships the convoy is driving, the coach each belongs to, and the last hit
 * and its shooter. Cargo status and being under fire are both time windows measured against the
 * ship's level game time, so a ship stays cargo only while callers keep re-marking it. isLocked
 * joins the cargo window with the controlled set. Entries expire only through that time
 * comparison, and clear() wipes every map at once.
 */
package com.weldenor.caravansconvoys.api;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

/**
 * Shared registry of which live ship entities are cargo, which are currently controlled by the
 * convoy system, which escort coach belongs to them, and when and by whom they were last shot at.
 *
 * Cargo marking carries a grace window: a ship stays cargo for {@code CARGO_GRACE} ticks after it
 * was last marked, so a ship that keeps being marked stays cargo, and one that stops lapses.
 */
public final class CargoShips {

    private CargoShips() {
    }

    /** Ticks a ship stays "cargo" after it was last marked. */
    private static final long CARGO_GRACE = 40L;

    // Ships the convoy system is currently driving; trusted instantly, no grace wait.
    private static final Set<UUID> CONTROLLED = ConcurrentHashMap.newKeySet();
    /**
     * Game time of the last markCargo per ship. Example: a ship marked at tick 100 passes isCargo
     * through tick 140 and fails it from tick 141.
     */
    private static final Map<UUID, Long> CARGO = new ConcurrentHashMap<>();
    /**
     * Ship UUID to coach UUID, written by both markCargo and control.
     */
    private static final Map<UUID, UUID> COACH_OF = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_HIT = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> SHOOTER = new ConcurrentHashMap<>();

    /** Mark the ship as cargo as of the current game time, and record its escort coach if given. */
    public static void markCargo(Entity ship, UUID coach) {
        // Re-marking overwrites the timestamp, which restarts the grace window.
        CARGO.put(ship.getUUID(), ship.level().getGameTime());
        if (coach != null) COACH_OF.put(ship.getUUID(), coach);
    }

    public static boolean isCargo(@Nullable Entity ship) {
        if (ship == null) return false;
        Long t = CARGO.get(ship.getUUID());
        return t != null && ship.level().getGameTime() - t <= CARGO_GRACE;
    }

    /** Convoy system is driving this ship right now. Trusted instantly — no grace wait. Also records
     *  the ship→coach link. */
    public static void control(UUID ship, @Nullable UUID coach) {
        CONTROLLED.add(ship);
        if (coach != null) COACH_OF.put(ship, coach);
    }

    /** Convoy released the ship; the coach link is dropped unless the ship is still marked as cargo. */
    public static void release(UUID ship) {
        CONTROLLED.remove(ship);
        // The check is on whether a cargo timestamp exists, not on the grace window, so a ship
        // that was ever marked keeps its coach link here.
        if (!CARGO.containsKey(ship)) COACH_OF.remove(ship);
    }

    public static boolean isControlled(UUID ship) {
        return CONTROLLED.contains(ship);
    }

    /** Locked while the convoy is controlling the ship OR it is a fresh cargo hull. */
    public static boolean isLocked(@Nullable Entity ship) {
        return ship != null && (isCargo(ship) || CONTROLLED.contains(ship.getUUID()));
    }

    /** The escort coach recorded for this ship, null if none. */
    @Nullable
    public static UUID coachOf(Entity ship) {
        return COACH_OF.get(ship.getUUID());
    }

    /** Record a hit on this ship, together with the shooter if known. */
    public static void shotAt(Entity ship, @Nullable Entity shooter) {
        LAST_HIT.put(ship.getUUID(), ship.level().getGameTime());
        if (shooter != null) SHOOTER.put(ship.getUUID(), shooter.getUUID());
    }

    /** Was this ship hit within the last {@code ticks}? */
    public static boolean underFire(Entity ship, long ticks) {
        Long t = LAST_HIT.get(ship.getUUID());
        // With ticks 0, only a hit in the same game tick counts.
        return t != null && ship.level().getGameTime() - t <= ticks;
    }

    /** The entity that last hit this ship, or null if no recorded shooter. */
    @Nullable
    public static UUID lastShooter(Entity ship) {
        return SHOOTER.get(ship.getUUID());
    }

    /** Drop all transient state. */
    public static void clear() {
        CONTROLLED.clear();
        CARGO.clear();
        COACH_OF.clear();
        LAST_HIT.clear();
        SHOOTER.clear();
    }
}
