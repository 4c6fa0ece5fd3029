/*
 * Drives hired recruit entities through reflection. A static initializer resolves the recruit
 * class and its owner, follow-state and protect methods once. Every public method then checks
 * those handles before invoking them, and turns reflective failures into null, false or an empty
 * list. nearbyFor gathers an owner's free recruits, protect assigns one a ward, protecting reads
 * the ward back from the recruit, and release clears it. All state lives in the static handles,
 * and nothing is stored per entity here.
 */
package com.weldenor.caravansconvoys.compat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

/**
 * Reflection bridge to Recruits' hired guards. Mirrors {@link VillageGuardsCompat}:
 * every touchpoint is looked up once and guarded, so an absent Recruits degrades
 * to "no recruits" rather than crashing.
 *
 * <p>{@code followState} switches a recruit between {@code HOLD_HERE} (2) and
 * {@code PROTECT} (5); in Protect it guards the ward set via {@code shouldProtect}.
 */
public final class RecruitsCompat {

    private static final String RECRUIT = "com.talhanation.recruits.entities.AbstractRecruitEntity";
    /**
     * Non-null only when every required lookup succeeded. The method handles below may still hold
     * values from a partial lookup, so every use goes through CLS, either via present or
     * isRecruit.
     */
    private static final @Nullable Class<?> CLS;
    private static final @Nullable Method GET_OWNER;
    private static final @Nullable Method IS_OWNED;
    private static final @Nullable Method SET_FOLLOW_STATE;
    private static final @Nullable Method SHOULD_PROTECT;
    private static final @Nullable Method GET_PROTECT;
    private static final @Nullable Method GET_SHOULD_PROTECT;

    // Follow-state ints from AbstractRecruitEntity (no public constants).
    private static final int HOLD_HERE = 2;
    private static final int PROTECT = 5;

    static {
        Class<?> c = null;
        Method owner = null;
        Method owned = null;
        Method follow = null;
        Method protect = null;
        Method getProtect = null;
        Method getShould = null;
        try {
            c = Class.forName(RECRUIT);
            owner = c.getMethod("getOwnerUUID");
            // Optional.
            owned = find(c, "isOwned");
            // If a required method is missing, control jumps to the catch. That also skips the
            // optional readers below, leaving them null.
            follow = c.getMethod("setFollowState", int.class);
            protect = c.getMethod("shouldProtect", boolean.class, UUID.class);
            // Optional readers of the protect ward and flag.
            getProtect = find(c, "getProtectUUID");
            getShould = find(c, "getShouldProtect");
        } catch (Throwable e) {
            c = null;
        }
        CLS = c;
        GET_OWNER = owner;
        IS_OWNED = owned;
        SET_FOLLOW_STATE = follow;
        SHOULD_PROTECT = protect;
        GET_PROTECT = getProtect;
        GET_SHOULD_PROTECT = getShould;
    }

    private RecruitsCompat() {
    }

    /**
     * Resolves a public no-argument method and returns null instead of throwing, so an optional
     * accessor can be missing without disabling the bridge.
     */
    private static @Nullable Method find(Class<?> c, String name) {
        try {
            return c.getMethod(name);
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean present() {
        // Requires the class plus the three methods that protect and release invoke. The owned
        // check and the protect readers are optional and are not part of this test.
        return CLS != null && GET_OWNER != null && SET_FOLLOW_STATE != null && SHOULD_PROTECT != null;
    }

    public static boolean isRecruit(@Nullable Entity e) {
        // isInstance is false for null, so a null entity is simply not a recruit.
        return CLS != null && CLS.isInstance(e);
    }

    /** The owning player of a recruited entity, or null if it isn't hired/owned. */
    public static @Nullable UUID ownerUuid(@Nullable Entity e) {
        if (!isRecruit(e) || GET_OWNER == null) return null;
        try {
            // When isOwned exists, an unowned recruit returns null before the owner is read.
            // Without it, the owner getter alone decides.
            if (IS_OWNED != null && !(boolean) IS_OWNED.invoke(e)) return null;
            Object o = GET_OWNER.invoke(e);
            // Accepts either a raw UUID or an Optional wrapping one, so both getter shapes work.
            // An empty Optional or any other type falls through to null.
            if (o instanceof UUID u) return u;
            if (o instanceof Optional<?> opt && opt.isPresent() && opt.get() instanceof UUID u) {
                return u;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** The ward a Recruits guard was set to Protect, read from the recruit itself. */
    public static @Nullable UUID protecting(Entity e) {
        if (!isRecruit(e) || GET_PROTECT == null) return null;
        try {
            // A recruit whose protect flag reads false yields null even if a ward UUID is still
            // stored. Without the flag reader, the stored ward is returned as is.
            if (GET_SHOULD_PROTECT != null && !(boolean) GET_SHOULD_PROTECT.invoke(e)) return null;
            Object o = GET_PROTECT.invoke(e);
            if (o instanceof UUID u) return u;
            if (o instanceof Optional<?> opt && opt.isPresent() && opt.get() instanceof UUID u) return u;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** Set the guard to Protect the given ward. */
    public static boolean protect(Entity e, UUID ward) {
        if (!present() || !isRecruit(e)) return false;
        try {
            // The follow state is switched to PROTECT before the ward is passed in. If either call
            // throws, false is returned and the first call is not undone.
            SET_FOLLOW_STATE.invoke(e, PROTECT);
            SHOULD_PROTECT.invoke(e, true, ward);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Clear the Protect ward and set HOLD_HERE so the guard stands where it is.
     * Safe on a non-Recruits entity (no-op).
     */
    public static void release(Entity e) {
        if (!present() || !isRecruit(e)) return;
        try {
            // Passing false with a null ward clears the protect target before HOLD_HERE is set.
            // Failures are ignored, so the recruit can be left with only the first call applied.
            SHOULD_PROTECT.invoke(e, false, null);
            SET_FOLLOW_STATE.invoke(e, HOLD_HERE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Living recruits owned by {@code owner} within {@code radius} of {@code around},
     * minus any that {@code busy} accepts.
     */
    public static List<Mob> nearbyFor(ServerLevel sl, BlockPos around, UUID owner, int radius,
                                      Predicate<Mob> busy) {
        List<Mob> out = new ArrayList<>();
        if (!present() || owner == null) return out;
        // AABB(around) is the one-block cube at that position, and inflate grows every side by
        // radius. So radius 16 yields a box 33 blocks across, centred on that block.
        AABB box = new AABB(around).inflate(radius);
        // The entity query already filters to recruits. Liveness, ownership and the busy predicate
        // are then checked per mob, with busy consulted last so it only sees live recruits of this
        // owner.
        for (Mob m : sl.getEntitiesOfClass(Mob.class, box, RecruitsCompat::isRecruit)) {
            if (!m.isAlive()) continue;
            // ownerUuid may return null, and owner.equals(null) is false, so unowned recruits drop
            // out here.
            if (!owner.equals(ownerUuid(m))) continue;
            if (busy.test(m)) continue;
            out.add(m);
        }
        return out;
    }
}
