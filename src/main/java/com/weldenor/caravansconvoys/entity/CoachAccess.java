/*
 * Gives code outside WagonCoachEntity a way to read and write that class's package-private fields
 * and run its arrival, stranding, call-off and guard-recall steps. Every method simply forwards to
 * the coach, adding no checks or state, so any ordering rules stay with WagonCoachEntity.
 */
package com.weldenor.caravansconvoys.entity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Static accessors for the package-private {@link WagonCoachEntity} state. */
public final class CoachAccess {
    /**
     * Holds only static methods and is never instantiated.
     */
    private CoachAccess() {}

    public static UUID wagonId(WagonCoachEntity c) { return c.wagonId; }
    public static List<UUID> guardIds(WagonCoachEntity c) { return c.guardIds; }
    public static int phase(WagonCoachEntity c) { return c.phase; }
    public static BlockPos destPos(WagonCoachEntity c) { return c.destPos; }
    /**
     * Resolves the wagon through the coach's own lookup rather than returning a stored reference.
     */
    public static Entity wagon(WagonCoachEntity c) { return c.wagon(); }
    public static UUID horseLeft(WagonCoachEntity c) { return c.horseLeftId; }
    public static UUID horseRight(WagonCoachEntity c) { return c.horseRightId; }
    public static int tripTicks(WagonCoachEntity c) { return c.tripTicks; }
    /**
     * Writes the field directly with no range check, so callers must supply a valid count.
     */
    public static void setTripTicks(WagonCoachEntity c, int v) { c.tripTicks = v; }
    public static void setStuckTicks(WagonCoachEntity c, int v) { c.stuckTicks = v; }

    /** Runs the coach's arrival handling for {@code arriveAt}. */
    public static void arrived(WagonCoachEntity c, ServerLevel level, Entity wagon, BlockPos arriveAt) {
        c.onArrival(level, wagon, arriveAt);
    }
    /** Runs the coach's stranded handling. */
    public static void stranded(WagonCoachEntity c, ServerLevel level) {
        c.stranded(level);
    }
    /** Calls off the coach's trade. */
    public static void callOff(WagonCoachEntity c, ServerLevel level) {
        c.callOffTrade(level);
    }
    /** Completes the coach's arrival. */
    public static void completeArrival(WagonCoachEntity c, ServerLevel level) {
        c.completeArrival(level);
    }
    /** Calls the coach's guards back. */
    public static void recallGuards(WagonCoachEntity c, ServerLevel level, BlockPos arriveAt, Entity wagon) {
        // The argument order differs from arrived, with the position coming before the wagon.
        c.recallGuards(level, arriveAt, wagon);
    }
}
