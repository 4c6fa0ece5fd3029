/*
 * Puts two kinds of village guard entities, each found by reflection in its own static
 * initializer, behind one API, so callers never need to know which kind a mob is. Each public
 * method classifies the mob with isGv or isMcaGuard. It then either invokes the reflected setters
 * or reads and writes brain memories directly. The protected ward is kept in the entity's
 * persistent data under WARD_KEY: protect writes it, protecting reads it and release removes it.
 * Reflective failures are swallowed into false, null or no action.
 */
package com.weldenor.caravansconvoys.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Reflection/brain bridge to Guard Villagers and MCA guards. Mirrors
 * {@link RecruitsCompat}: every touchpoint is looked up once and guarded, so
 * absent mods degrade to "no guards".
 *
 * <p><b>Guard Villagers</b> — held by {@code setFollowing(false)} +
 * {@code setPatrolling(false)}, released by patrolling again around its current
 * position.
 *
 * <p><b>MCA</b> — held via {@code setMoveState(MOVE)}, released via
 * {@code setMoveState(STAY)}; following is read from the player-following memory.
 *
 * <p>Combat differs between the two: GV uses {@link Mob#getTarget()}, while MCA
 * uses the brain's {@code ATTACK_TARGET} memory, so {@link #target}/
 * {@link #engage}/{@link #disengage} branch on {@link #isMcaGuard}.
 */
public final class VillageGuardsCompat {

    /**
     * Namespaced persistent-data key holding the ward UUID. protect writes it only after the
     * guard's state change has succeeded.
     */
    private static final String WARD_KEY = "caravansconvoys:ward";

    /**
     * Tries each class name in order and returns the first one that loads. It returns null when
     * none does, which leaves that guard type disabled.
     */
    private static @Nullable Class<?> first(String... names) {
        for (String name : names) {
            try {
                return Class.forName(name);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    // --- Guard Villagers -----------------------------------------------------

    private static final @Nullable Class<?> GV;
    private static final @Nullable Method GV_OWNER;
    private static final @Nullable Method GV_IS_FOLLOWING;
    private static final @Nullable Method GV_SET_FOLLOWING;
    private static final @Nullable Method GV_SET_PATROLLING;
    private static final @Nullable Method GV_SET_PATROL_POS;

    static {
        // Two package layouts are tried for the same class, and the first that loads wins.
        Class<?> gv = first("tallestegg.guardvillagers.common.entities.Guard", "tallestegg.guardvillagers.entities.Guard");
        Method owner = null;
        Method isFollowing = null;
        Method setFollowing = null;
        Method setPatrolling = null;
        Method setPatrolPos = null;
        if (gv != null) {
            try {
                owner = gv.getMethod("getOwnerId");
                isFollowing = gv.getMethod("isFollowing");
                setFollowing = gv.getMethod("setFollowing", boolean.class);
                setPatrolling = gv.getMethod("setPatrolling", boolean.class);
                setPatrolPos = gv.getMethod("setPatrolPos", BlockPos.class);
            } catch (Throwable e) {
                // Any missing method disables the whole type by clearing gv. Handles resolved
                // earlier stay set, but every use is gated by isGv, which checks GV.
                gv = null;
            }
        }
        GV = gv;
        GV_OWNER = owner;
        GV_IS_FOLLOWING = isFollowing;
        GV_SET_FOLLOWING = setFollowing;
        GV_SET_PATROLLING = setPatrolling;
        GV_SET_PATROL_POS = setPatrolPos;
    }

    // --- MCA -----------------------------------------------------------------

    private static final @Nullable Class<?> MCA;
    private static final @Nullable Method MCA_IS_GUARD;
    private static final @Nullable Method MCA_BRAIN;
    private static final @Nullable Method MCA_SET_MOVE;
    private static final @Nullable Object MOVE_MOVE;
    private static final @Nullable Object MOVE_STAY;
    private static final @Nullable Object PLAYER_FOLLOWING;

    static {
        Class<?> mca = null;
        Method isGuard = null;
        Method brain = null;
        Method setMove = null;
        Object move = null;
        Object stay = null;
        Object following = null;
        // Only the first package prefix whose villager class exists is tried.
        for (String p : new String[] {"net.conczin.mca.", "forge.net.conczin.mca.", "net.mca."}) {
            Class<?> villager = first(p + "entity.VillagerEntityMCA");
            if (villager == null) continue;
            try {
                Class<?> moveState = Class.forName(p + "entity.ai.MoveState");
                isGuard = villager.getMethod("isGuard");
                brain = villager.getMethod("getVillagerBrain");
                // setMoveState is looked up on whatever type the brain getter returns, taking the
                // move-state enum and a Player as parameters.
                setMove = brain.getReturnType().getMethod("setMoveState", moveState, Player.class);
                // Enum constants are matched by name. If MOVE or STAY is absent, that field stays
                // null while the type itself remains enabled.
                for (Object c : moveState.getEnumConstants()) {
                    if (((Enum<?>) c).name().equals("MOVE")) move = c;
                    if (((Enum<?>) c).name().equals("STAY")) stay = c;
                }
                Class<?> types = Class.forName(p + "entity.ai.MemoryModuleTypeMCA");
                Field f = types.getField("PLAYER_FOLLOWING");
                // The field is static, hence get(null). The value may be the memory type itself or
                // a supplier of it, which followingMemory resolves later.
                following = f.get(null);
                // Assigned last, so MCA is non-null only when every lookup above succeeded. That
                // is why isMcaGuard can invoke MCA_IS_GUARD without a null check.
                mca = villager;
            } catch (Throwable e) {
                // A failure resets every handle so no partial lookup leaks out, and MCA stays
                // null.
                isGuard = brain = setMove = null;
                move = stay = following = null;
            }
            break;
        }
        MCA = mca;
        MCA_IS_GUARD = isGuard;
        MCA_BRAIN = brain;
        MCA_SET_MOVE = setMove;
        MOVE_MOVE = move;
        MOVE_STAY = stay;
        PLAYER_FOLLOWING = following;
    }

    /** The player-following memory type, unwrapping a supplier if needed. */
    private static @Nullable MemoryModuleType<?> followingMemory() {
        Object f = PLAYER_FOLLOWING;
        // Resolved on each call rather than in the static block. Anything that is neither a
        // MemoryModuleType nor a supplier of one gives null, which callers treat as not following.
        if (f instanceof Supplier<?> s) f = s.get();
        return f instanceof MemoryModuleType<?> m ? m : null;
    }

    private VillageGuardsCompat() {
    }

    public static boolean present() {
        // True when either guard type resolved. Unlike the recruit bridge, there is no per-method
        // check here.
        return GV != null || MCA != null;
    }

    private static boolean isGv(@Nullable Entity e) {
        return GV != null && GV.isInstance(e);
    }

    private static boolean isMcaGuard(@Nullable Entity e) {
        if (MCA == null || !MCA.isInstance(e)) return false;
        try {
            // Only villagers whose isGuard returns true count, and a throw is treated as not a
            // guard.
            return (boolean) MCA_IS_GUARD.invoke(e);
        } catch (Throwable ex) {
            return false;
        }
    }

    public static boolean isGuard(@Nullable Entity e) {
        return isGv(e) || isMcaGuard(e);
    }

    /** The GV owner, or null (MCA has no separate owner — use {@link #followingPlayer}). */
    public static @Nullable UUID ownerUuid(@Nullable Entity e) {
        // Only the GV type has an owner getter, and a result that is not a UUID gives null.
        if (!isGv(e)) return null;
        try {
            return GV_OWNER.invoke(e) instanceof UUID u ? u : null;
        } catch (Throwable ex) {
            return null;
        }
    }

    /** True if this guard is currently following {@code player}. */
    public static boolean followingPlayer(Mob m, UUID player) {
        try {
            if (isGv(m)) {
                // Both conditions must hold: the following flag is on and the owner id equals
                // player. player.equals on a null owner is false.
                return (boolean) GV_IS_FOLLOWING.invoke(m) && player.equals(GV_OWNER.invoke(m));
            }
            if (isMcaGuard(m)) {
                MemoryModuleType<?> mem = followingMemory();
                if (mem == null) return false;
                Optional<?> f = m.getBrain().getMemory(mem);
                // The memory holds the followed Player entity itself, so its UUID is compared. An
                // absent memory or a value that is not a Player returns false.
                return f.isPresent() && f.get() instanceof Player pl && player.equals(pl.getUUID());
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** The ward a guard was set to protect, read from the guard's own persistent data. */
    public static @Nullable UUID protecting(Entity e) {
        // Works on any entity, guard or not. The tag exists only after a successful protect and
        // until release.
        CompoundTag d = e.getPersistentData();
        return d.hasUUID(WARD_KEY) ? d.getUUID(WARD_KEY) : null;
    }

    /**
     * Stop the guard following its owner and tag it with the ward. GV: stop
     * following/patrolling. MCA: move state {@code MOVE}.
     */
    public static boolean protect(Mob m, UUID ward) {
        try {
            if (isGv(m)) {
                GV_SET_FOLLOWING.invoke(m, false);
                GV_SET_PATROLLING.invoke(m, false);
            } else if (isMcaGuard(m)) {
                // The brain is fetched fresh, and null is passed for the Player parameter.
                MCA_SET_MOVE.invoke(MCA_BRAIN.invoke(m), MOVE_MOVE, null);
            } else {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
        // Reached only when the state change succeeded. On any failure, or for a mob that is not a
        // guard, the method returns false without tagging.
        m.getPersistentData().putUUID(WARD_KEY, ward);
        return true;
    }

    /**
     * True once the guard follows a player again. GV: the is-following flag.
     * MCA: the player-following memory is present.
     */
    public static boolean reclaimed(Mob m) {
        try {
            if (isGv(m)) {
                // For GV, any following counts, regardless of which player is followed.
                return (boolean) GV_IS_FOLLOWING.invoke(m);
            }
            if (isMcaGuard(m)) {
                MemoryModuleType<?> mem = followingMemory();
                // For MCA, the presence of the memory counts whatever player it holds, and a
                // missing memory type gives false.
                return mem != null && m.getBrain().getMemory(mem).isPresent();
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Clear the ward tag, then let the guard go: GV patrols around its current
     * position; an MCA guard not yet reclaimed gets move state {@code STAY}.
     */
    public static void release(Mob m) {
        // Removed first and unconditionally, so the tag is cleared even for non-guards or when the
        // calls below throw.
        m.getPersistentData().remove(WARD_KEY);
        try {
            if (isGv(m)) {
                // The patrol centre is moved to where the guard now stands before patrolling
                // resumes, so it patrols here rather than around a previously set position.
                GV_SET_PATROL_POS.invoke(m, m.blockPosition());
                GV_SET_PATROLLING.invoke(m, true);
            } else if (isMcaGuard(m) && !reclaimed(m)) {
                // Only if not re-manned, since STAY would undo the reclaim.
                MCA_SET_MOVE.invoke(MCA_BRAIN.invoke(m), MOVE_STAY, null);
            }
        } catch (Throwable ignored) {
        }
    }

    public static @Nullable LivingEntity target(Mob m) {
        if (isMcaGuard(m)) {
            try {
                // Read from the brain memory and cast. An empty memory gives null.
                return m.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
            } catch (Throwable e) {
                return null;
            }
        }
        // Every mob that is not an MCA guard, GV or otherwise, uses the mob's own target.
        return m.getTarget();
    }

    public static void engage(Mob m, LivingEntity foe) {
        if (isMcaGuard(m)) {
            try {
                m.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, foe);
                // Drop any walk target so the guard turns and fights.
                m.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            } catch (Throwable ignored) {
            }
        } else {
            // Every mob that is not an MCA guard, including plain mobs, takes the target through
            // setTarget.
            m.setTarget(foe);
        }
    }

    public static void disengage(Mob m) {
        if (isMcaGuard(m)) {
            try {
                m.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            } catch (Throwable ignored) {
            }
        }
        // Runs for every mob, MCA guards included, after the brain memory has been erased.
        m.setTarget(null);
    }

    /** Chase a wagon: brain walk target for MCA, navigation for GV. */
    public static void keepUp(Mob m, Entity wagon, double speed) {
        if (isMcaGuard(m)) {
            try {
                // The walk target tracks the wagon entity without eye height, at the given speed
                // cast to float, and counts as reached within 3 blocks.
                m.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                        new WalkTarget(new EntityTracker(wagon, false), (float) speed, 3));
            } catch (Throwable ignored) {
            }
        } else {
            // GV guards, and any other mob that is not an MCA guard, path toward the wagon with
            // their own navigation.
            m.getNavigation().moveTo(wagon, speed);
        }
    }

    /**
     * Living guards following {@code owner} within {@code radius} of {@code around},
     * minus any that {@code busy} accepts.
     */
    public static List<Mob> nearbyFor(ServerLevel sl, BlockPos around, UUID owner, int radius,
                                      Predicate<Mob> busy) {
        List<Mob> out = new ArrayList<>();
        if (!present() || owner == null) return out;
        AABB box = new AABB(around).inflate(radius);
        // Guards are selected by whom they follow, not by ownership, so an owned GV guard that is
        // not following is left out. busy is tested before the reflective following check.
        for (Mob m : sl.getEntitiesOfClass(Mob.class, box, VillageGuardsCompat::isGuard)) {
            if (!m.isAlive() || busy.test(m)) continue;
            if (followingPlayer(m, owner)) out.add(m);
        }
        return out;
    }
}
