/*
 * Runs one hull's helm, one call per tick. steer measures the horizontal distance and heading
 * error to a target point and then picks one of four modes: heave to near the end, stop when
 * aground, count down an astern pass, or sail normally with progress and turn-rate checks. When
 * progress stalls or the hull does not answer the rudder, onStuck records a strike at that spot
 * and marks the water ahead as avoided. It then either schedules an astern pass, or, once strikes
 * pile up in one place, teleports the hull to a recent trail point or a nearby sailable column.
 * The radius and sail flags are cached per instance, so one SeaHelm serves one hull.
 */
package com.weldenor.caravansconvoys.sea;

import com.talhanation.smallships.api.ShipBridge;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Drives a small-ship hull toward a point:
 * turn pacing, stall and turn-starvation detection, astern recovery with an escalating
 * rudder, and in-water refloat (a recent trail point, then the nearest sailable column). Hulls with
 * sails use the sail state as the throttle; hulls without sails drive with the forward key.
 */
final class SeaHelm {
    /** No progress toward the point for this many ticks means the hull is stuck. */
    private static final int STALL_TICKS = 120;
    /** Rudder held for this long without the heading following means the hull is stuck. */
    private static final int TURN_CHECK_TICKS = 30;
    /**
     * Length of an astern pass on the first strike; later strikes in the same run double it.
     */
    private static final int REVERSE_TICKS = 60;
    /** Minimum ticks between two sail-key presses. */
    private static final int SAIL_KEY_COOLDOWN = 20;
    /** A stuck strike counts again only if the hull is within this distance of where the run started. */
    private static final double STRIKE_RADIUS = 6.0;
    /** Consecutive stuck strikes before trying a refloat. */
    private static final int REFLOAT_STRIKE = 4;
    /** A new trail entry is recorded once the hull is further than this from the newest one. */
    private static final double TRAIL_STEP = 4.0;
    /** Number of trail entries kept. */
    private static final int TRAIL_LENGTH = 24;
    /** Past this the avoid set is cleared rather than grown. */
    private static final int AVOID_LIMIT = 600;

    /**
     * Closest horizontal distance to the target since the last reset; a tick counts as progress
     * only if it beats this by more than one block.
     */
    private double bestDistance = Double.MAX_VALUE;
    /**
     * Ticks without such progress; going past STALL_TICKS marks the hull stuck.
     */
    private int stallTicks;
    /**
     * Ticks since the turn-check window opened; the window closes at TURN_CHECK_TICKS.
     */
    private int turnCheckTicks;
    /** Yaw when the check window opened; NaN while no window is running. */
    private float turnCheckYaw = Float.NaN;
    /** True while the last steering pass held a rudder. */
    private boolean rudderHeld;
    /**
     * Remaining ticks of the current astern pass; while this is positive, steer only backs off.
     */
    private int reverseTicks;
    /**
     * Falls by one on each steer or stop call; pressSail acts only once it reaches zero.
     */
    private int sailKeyCooldown;
    /** Rudder held during the reverse pass: 0 straight, -1 left, +1 right. */
    private int reverseRudder;
    /**
     * Consecutive stuck events within STRIKE_RADIUS of strikeAt; this count chooses between plain
     * astern, astern with rudder and refloat.
     */
    private int strikes;
    /** Where the current strike run started; strikes drifting further apart are separate problems. */
    private Vec3 strikeAt;
    /** Recent positions, newest first: the refloat ladder. */
    private final Deque<Vec3> trail = new ArrayDeque<>();

    /** Set when the hull was found stuck or aground. */
    boolean stalled;

    /**
     * Starts at zero, so the first radius call fills the cache.
     */
    private double radiusCache;
    private int radiusAge;

    /** Hull radius, recomputed every 40 calls. */
    private double radius(Entity ship) {
        // After a refill to 40, the next 39 calls decrement to 39..1 and reuse the cache, and the
        // 40th reaches 0 and recomputes.
        if (--this.radiusAge <= 0) {
            this.radiusAge = 40;
            this.radiusCache = SeaNav.hullRadius(ship);
        }
        return this.radiusCache;
    }

    /**
     * Null until the first hasSails call; after that the profile is not read again for this
     * instance.
     */
    private Boolean sails;

    /** Cached: read once from the ship profile. */
    private boolean hasSails(Entity ship) {
        if (this.sails == null) this.sails = ShipBridge.getProfile(ship).getBoolean("HasSails");
        return this.sails;
    }

    /** Columns ahead of the hull where it got stuck. */
    final Set<Long> avoid = new HashSet<>();
    /** Number of refloats so far. */
    int refloats;

    /** Call when the driven point changes so progress tracking starts fresh. */
    void reset() {
        // Clears only progress and turn-window tracking; strikes, the trail, the avoid set and any
        // astern pass carry on.
        this.bestDistance = Double.MAX_VALUE;
        this.stallTicks = 0;
        this.turnCheckTicks = 0;
        this.turnCheckYaw = Float.NaN;
    }

    /**
     * Steer the hull toward a point with the given distance remaining along the driven route.
     */
    void steer(Entity ship, Vec3 target, double remaining) {
        // Sampled first so that the yaw rate read by rudder below includes this tick.
        SeaNav.observe(ship);
        CompoundTag condition = ShipBridge.getCondition(ship);
        double dx = target.x - ship.getX();
        double dz = target.z - ship.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Signed error in -180..180; rudder maps a positive value to +1. Example: target yaw 170
        // and ship yaw -170 give wrapDegrees(340) = -20, the short way round.
        float turn = Mth.wrapDegrees(SeaNav.yawTowards(dx, dz) - ship.getYRot());

        // Uses route distance, not direct distance. Example: with a 3-block hull radius, the last
        // 13 blocks of route count as the end, and a target more than 90 degrees off there stops
        // the hull instead of looping back.
        if (remaining < 10 + this.radius(ship) && Math.abs(turn) > 90) {
            // Close to the end with the target behind: heave to instead of turning back.
            this.reverseTicks = 0;
            SeaLog.log(ship, "helm: passed target (%.1f left, turn %.0f), heave to", remaining, turn);
            this.stop(ship);
        } else if (!condition.getBoolean("InWater")) {
            // Out of the water: aground.
            this.reverseTicks = 0;
            // stalled is only ever set to true, here and in onStuck.
            this.stalled = true;
            SeaLog.log(ship, "helm: aground");
            this.stop(ship);
        } else if (this.reverseTicks > 0) {
            // stop ticks the sail cooldown itself; the two steering branches tick it here.
            if (this.sailKeyCooldown > 0) this.sailKeyCooldown--;
            this.reverseTicks--;
            // Going astern: reef the sail, back off, and hold the escape rudder if one was chosen.
            int sail = ShipBridge.getSailState(ship);
            // Reefing goes through pressSail, so repeated presses are at least SAIL_KEY_COOLDOWN
            // calls apart.
            if (sail > 0) this.pressSail(ship);
            int helm = this.reverseRudder != 0
                    ? this.reverseRudder
                    // Without an escape side, only steer on large heading errors.
                    : Math.abs(turn) > 30 ? SeaNav.rudder(ship, turn) : 0;
            // The backward key is held only once the sail state reads zero.
            SeaLog.keys(ship, false, sail == 0, helm < 0, helm > 0, "trade/astern");
            // On the last astern tick the escape rudder is dropped and progress tracking restarts,
            // so the stall and turn counters do not include the time spent backing up.
            if (this.reverseTicks == 0) {
                this.reverseRudder = 0;
                this.reset();
            }
        } else {
            if (this.sailKeyCooldown > 0) this.sailKeyCooldown--;
            // Far from where the strike run started: the run is over.
            if (this.strikeAt != null && flat(ship.position(), this.strikeAt) > STRIKE_RADIUS * 2) {
                this.strikes = 0;
                this.strikeAt = null;
            }
            Vec3 here = ship.position();
            // Newest first, with each new entry more than TRAIL_STEP from the previous newest one.
            // The oldest is dropped past TRAIL_LENGTH, so 24 entries span more than 92 blocks of
            // travel.
            if (this.trail.isEmpty() || flat(this.trail.peekFirst(), here) > TRAIL_STEP) {
                this.trail.addFirst(here);
                if (this.trail.size() > TRAIL_LENGTH) this.trail.removeLast();
            }

            boolean stuck = false;
            // Gains smaller than a block still count toward the stall. Example: best 20.0 and now
            // 19.5 increments stallTicks.
            if (distance < this.bestDistance - 1.0) {
                this.bestDistance = distance;
                this.stallTicks = 0;
            } else if (++this.stallTicks > STALL_TICKS) {
                stuck = true;
            }
            // Turn starvation: rudder held but the heading not following.
            if (Float.isNaN(this.turnCheckYaw)) {
                this.turnCheckYaw = ship.getYRot();
                this.turnCheckTicks = 0;
            } else if (++this.turnCheckTicks >= TURN_CHECK_TICKS) {
                // Example: window opened at 178 and now -179; wrapDegrees(-357) is 3, so 3 degrees
                // were turned and the check passes.
                float turned = Math.abs(Mth.wrapDegrees(ship.getYRot() - this.turnCheckYaw));
                // Less than 2 degrees over the window with the rudder held counts as not turning.
                if (this.rudderHeld && Math.abs(turn) > 15 && turned < 2.0f) stuck = true;
                // The window rolls over at every close, whether or not the hull was stuck.
                this.turnCheckYaw = ship.getYRot();
                this.turnCheckTicks = 0;
            }
            if (stuck) {
                // No keys are sent on the tick the hull is found stuck; the astern pass or refloat
                // takes effect from the next call.
                this.onStuck(ship, turn);
            } else {
                int helm = SeaNav.rudder(ship, turn);
                boolean right = helm > 0;
                boolean left = helm < 0;
                // Read by the turn-starvation check on later ticks.
                this.rudderHeld = right || left;
                // Sail tier by what is left to go; large heading errors reef in.
                double sailFor = Math.min(remaining, Math.max(distance, 8.0));
                int wantedSail = sailFor > 40 ? 4 : sailFor > 24 ? 3 : sailFor > 12 ? 2 : sailFor > 6 ? 1 : 0;
                // Over 100 degrees off, the hull pivots with the sail down; over 60 degrees, the
                // tier is capped at 1.
                boolean pivot = Math.abs(turn) > 100;
                if (pivot) wantedSail = 0;
                else if (Math.abs(turn) > 60 && wantedSail > 1) wantedSail = 1;

                boolean forward = false;
                boolean backward = false;
                // A sail at zero is set with the sail key first. Otherwise forward is held while
                // the sail is below the wanted tier, backward while it is above, and neither when
                // they match.
                if (this.hasSails(ship)) {
                    // Sail state is the throttle.
                    int sail = ShipBridge.getSailState(ship);
                    if (wantedSail == 0) {
                        if (sail > 0) this.pressSail(ship);
                        // With the sail down, creep forward while roughly facing the target.
                        forward = !pivot && Math.abs(turn) < 35 && distance > 2.0;
                    }
                    else if (sail == 0) this.pressSail(ship);
                    else if (sail < wantedSail) forward = true;
                    else if (sail > wantedSail) backward = true;
                } else {
                    // Without sails, drive forward while the target is ahead.
                    forward = Math.abs(turn) < 90 && distance > 2.0;
                }
                SeaLog.keys(ship, forward, backward, left, right, "trade");
            }
        }
    }

    /** Recovery ladder: astern first, then astern with alternating rudder on later strikes,
     *  refloat once enough strikes have piled up in one place. */
    private void onStuck(Entity ship, float turn) {
        this.stalled = true;
        Vec3 here = ship.position();
        // Strikes add up only within STRIKE_RADIUS of where the run began; anywhere else this
        // becomes strike 1 of a new run anchored here.
        if (this.strikeAt != null && flat(here, this.strikeAt) <= STRIKE_RADIUS) {
            this.strikes++;
        } else {
            this.strikes = 1;
            this.strikeAt = here;
        }
        // Marked on every strike, including the one that ends in a refloat.
        this.markAhead(ship);
        String why = String.format("best %.1f, %d ticks, rudder held %s",
                this.bestDistance, this.stallTicks, this.rudderHeld);
        // Refloat is tried from the fourth strike on; if it finds no place, the hull keeps going
        // astern with the alternating rudder.
        if (this.strikes >= REFLOAT_STRIKE && this.refloat(ship)) {
            SeaLog.log(ship, "helm: stuck %d times here (%s), refloated to %s",
                    this.strikes, why, ship.blockPosition().toShortString());
            // A successful refloat clears the run and any astern pass, so the next stuck event
            // starts again at strike 1.
            this.strikes = 0;
            this.strikeAt = null;
            this.reverseTicks = 0;
            this.reset();
        } else {
            // The first strike of a run backs off straight for REVERSE_TICKS.
            if (this.strikes <= 1) {
                this.reverseRudder = 0;
                this.reverseTicks = REVERSE_TICKS;
            } else {
                // Escalation: reverse longer with the rudder held, alternating sides
                // in case one of them is also closed.
                int away = turn >= 0 ? -1 : 1;
                this.reverseRudder = this.strikes % 2 == 0 ? away : -away;
                this.reverseTicks = REVERSE_TICKS * 2;
            }
            SeaLog.log(ship, "helm: stuck %d (%s), going astern%s, %d columns avoided",
                    this.strikes,
                    why,
                    this.reverseRudder == 0
                            ? ""
                            : this.reverseRudder < 0 ? " with left rudder" : " with right rudder",
                    this.avoid.size());
        }
    }

    /** Marks the columns just ahead of the hull's bow as ones to avoid. */
    private void markAhead(Entity ship) {
        // Clearing the whole set keeps it near AVOID_LIMIT plus one 20-column batch.
        if (this.avoid.size() > AVOID_LIMIT) this.avoid.clear();
        double radius = SeaNav.hullRadius(ship);
        double yaw = Math.toRadians(ship.getYRot());
        // Unit forward vector for Minecraft yaw: yaw 0 gives (0, 1), facing +Z; yaw 90 gives (-1,
        // 0).
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        // A 4-by-5 grid: four steps from the hull radius out to three blocks past it, and five
        // lateral offsets along the perpendicular (-fz, fx).
        for (double ahead = radius; ahead <= radius + 3.0; ahead += 1.0) {
            for (int side = -2; side <= 2; side++) {
                int x = (int) Math.floor(ship.getX() + fx * ahead - fz * side);
                int z = (int) Math.floor(ship.getZ() + fz * ahead + fx * side);
                // Columns repeated from neighbouring sample points collapse in the set.
                this.avoid.add(SeaRoute.column(x, z));
            }
        }
    }

    /**
     * Re-floats a wedged hull: first at the most recent trail point at least 8 blocks away whose
     * column fits the beam, then at the nearest sailable column within 16 blocks. Returns false when
     * not on a server level or nothing fits.
     */
    private boolean refloat(Entity ship) {
        // Only a ServerLevel is searched; on any other level nothing moves.
        if (!(ship.level() instanceof ServerLevel level)) return false;
        int clearance = clearance(ship);
        // The trail is newest first, so the most recent qualifying point wins.
        for (Vec3 point : this.trail) {
            // Too close to the wedge is still part of the wedge.
            if (flat(point, ship.position()) < 8.0) continue;
            int surface = SeaRoute.surfaceY(level, point);
            // Candidates whose surfaceY is Integer.MIN_VALUE are skipped.
            if (surface == Integer.MIN_VALUE) continue;
            int x = (int) Math.floor(point.x);
            int z = (int) Math.floor(point.z);
            if (!SeaRoute.sailable(level, x, surface, z, clearance)) continue;
            // Centered on the block column, keeping the trail point's own y.
            ship.teleportTo(x + 0.5, point.y, z + 0.5);
            // Cleared so that a later refloat can only use points recorded after this one.
            this.trail.clear();
            this.refloats++;
            return true;
        }
        // Fallback searches 16 blocks around the current block; the hull keeps its current y.
        BlockPos water = SeaRoute.nearestSailable(level, ship.blockPosition(), 16);
        if (water == null) return false;
        ship.teleportTo(water.getX() + 0.5, ship.getY(), water.getZ() + 0.5);
        this.trail.clear();
        this.refloats++;
        return true;
    }

    /** Hull clearance for column checks: half the narrowest side, clamped to 1..3. */
    static int clearance(Entity ship) {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (AABB box : ShipBridge.getHullBoxes(ship)) {
            minX = Math.min(minX, box.minX);
            maxX = Math.max(maxX, box.maxX);
            minZ = Math.min(minZ, box.minZ);
            maxZ = Math.max(maxZ, box.maxZ);
        }
        // With no hull boxes, minX is untouched and the clearance is the minimum of 1.
        if (minX == Double.MAX_VALUE) return 1;
        // Example: a 5-by-12 footprint gives a half beam of 2.5, rounded up to 3; a 1.2-wide hull
        // gives 1; anything over 6 wide is capped at 3.
        double halfBeam = Math.min(maxX - minX, maxZ - minZ) / 2.0;
        return Mth.clamp((int) Math.ceil(halfBeam), 1, 3);
    }

    /** Horizontal distance. */
    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Release all keys and reef the sail if it is set. */
    void stop(Entity ship) {
        // stop samples yaw and ticks the sail cooldown itself, so it works on ticks when steer is
        // not called.
        SeaNav.observe(ship);
        if (this.sailKeyCooldown > 0) this.sailKeyCooldown--;
        SeaLog.keys(ship, false, false, false, false, "trade/stop");
        if (ShipBridge.getSailState(ship) > 0) this.pressSail(ship);
    }

    /** Presses the sail key at most once per cooldown window. */
    private void pressSail(Entity ship) {
        // A press inside the cooldown is dropped, not queued; callers repeat it on later ticks.
        if (this.sailKeyCooldown <= 0) {
            SeaLog.sailKey(ship, "trade");
            this.sailKeyCooldown = SAIL_KEY_COOLDOWN;
        }
    }
}
