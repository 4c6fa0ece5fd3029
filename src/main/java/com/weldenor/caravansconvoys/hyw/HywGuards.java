/*
 * Connects this mod to the optional HYW soldier mod entirely through reflection. HYW classes are
 * resolved once by name, and methods are found by name and parameter types and cached per class.
 * Every lookup or invocation failure is swallowed, so an absent or changed member gives null,
 * false, a default value or a no-op. Posting a guard reads the scroll's entity type, creates the
 * mob, then restores the scroll's stored data or applies its tier. It then sets an owner, clears
 * formation state and adds the mob to the level. The other public methods wrap HYW's targeting,
 * following and command setters so convoy AI can drive soldiers alongside vanilla Mob targeting.
 */
package com.weldenor.caravansconvoys.hyw;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Optional integration with Hundred Years War, done entirely through reflection.
 * Guards are posted by summoning the soldier entity a HYW scroll names, restoring
 * the scroll's stored entity data when it has any, and owning the soldier either by
 * the given player or by a phantom owner.
 */
public final class HywGuards {
    /**
     * Compared against entity registry key namespaces in present().
     */
    private static final String HYW = "hundred_years_war";
    private static final String SCROLL_ITEM = "ydmsama.hundred_years_war.main.item.BaseScrollItem";
    private static final String COMBAT_SUPPORT = "ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport";
    /**
     * Owner given to guards posted without a player owner, so postGuard never leaves the owner
     * setter uncalled.
     */
    private static final UUID PHANTOM_OWNER = UUID.fromString("ca7a7a7a-0000-4000-8000-000000000001");

    /**
     * Resolved once at class initialisation; when null, isScroll is always false and
     * postGuardsFromChest always returns an empty list.
     */
    @Nullable
    private static final Class<?> SCROLL_CLASS = tryClass(SCROLL_ITEM);
    /**
     * When null, isCombatUnit applies no filter and accepts any mob.
     */
    @Nullable
    private static final Class<?> COMBAT_CLASS = tryClass(COMBAT_SUPPORT);
    /**
     * Per-class cache of exact-signature lookups keyed by name plus parameter list; an empty
     * Optional records a miss, so a missing method is searched only once per class.
     */
    private static final ClassValue<Map<String, Optional<Method>>> FOUND = new ClassValue<>() {
        @Override
        protected Map<String, Optional<Method>> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };
    /**
     * Per-class cache of every one-parameter method with a given name, consumed by invokeEntity.
     */
    private static final ClassValue<Map<String, java.util.List<Method>>> ONE_ARG = new ClassValue<>() {
        @Override
        protected Map<String, java.util.List<Method>> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    private HywGuards() {
    }

    @Nullable
    private static Class<?> tryClass(String name) {
        // Catching Throwable rather than only ClassNotFoundException also turns linkage errors
        // from a partly loadable class into null.
        try {
            return Class.forName(name);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Resolved lazily by lookRelation and shared by isUnit and isEnemyRelation.
     */
    private static Class<?> unitClass;
    private static Method relationMethod;
    private static boolean relationLooked;

    private static void lookRelation() {
        if (!relationLooked) {
            // The flag is set before the lookups, so a failed resolution is not retried on later
            // calls.
            relationLooked = true;
            unitClass = tryClass("ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity");
            Class<?> helper = tryClass("ydmsama.hundred_years_war.main.utils.ServerRelationHelper");
            try {
                // Looked up as a public method and invoked with a null receiver, so only a static
                // method with this exact signature works.
                relationMethod = helper == null ? null
                        : helper.getMethod("isEnemyRelation", Entity.class, Entity.class);
            } catch (Throwable t) {
                relationMethod = null;
            }
        }
    }

    /** True for any HYW combat unit. */
    public static boolean isUnit(@Nullable Entity e) {
        lookRelation();
        return e != null && unitClass != null && unitClass.isInstance(e);
    }

    /**
     * HYW's own enemy check between two entities; false when HYW's relation helper is unavailable or fails.
     */
    public static boolean isEnemyRelation(Entity a, Entity b) {
        lookRelation();
        if (relationMethod == null) return false;
        try {
            // The unboxing cast throws on a non-Boolean result, which lands in the catch and gives
            // false.
            return (boolean) relationMethod.invoke(null, a, b);
        } catch (Throwable t) {
            return false;
        }
    }

    private static Class<?> engineerClass;
    private static boolean engineerLooked;

    /** True for HYW's siege engineer units. */
    public static boolean isSiegeEngineer(@Nullable Entity e) {
        if (e == null) return false;
        if (!engineerLooked) {
            engineerLooked = true;
            engineerClass = tryClass("ydmsama.hundred_years_war.main.entity.utils.SiegeEngineer");
        }
        return engineerClass != null && engineerClass.isInstance(e);
    }

    /** True when the HYW scroll item class is loadable or any HYW entity type is registered. */
    public static boolean present() {
        // The registry scan covers HYW entities being registered even when the scroll class name
        // doesn't resolve; it walks every entity type key on each call.
        return SCROLL_CLASS != null || BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                .anyMatch(rl -> HYW.equals(rl.getNamespace()));
    }

    public static boolean isScroll(@Nullable ItemStack stack) {
        return stack != null && !stack.isEmpty() && SCROLL_CLASS != null
                && SCROLL_CLASS.isInstance(stack.getItem());
    }

    /** The soldier a scroll summons, read straight off a cached <code>getEntityType</code> — no world needed. */
    @Nullable
    public static EntityType<?> soldierFromScroll(@Nullable ItemStack stack) {
        if (!isScroll(stack)) return null;
        Object item = stack.getItem();
        // Looked up on the item's runtime class and its superclasses, so an override in a concrete
        // scroll subclass is found first.
        Method m = find(item.getClass(), "getEntityType");
        if (m == null) return null;
        try {
            return m.invoke(item) instanceof EntityType<?> et ? et : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** HYW equipment tier the scroll confers; 1 when it can't be read. */
    public static int scrollTier(ItemStack stack) {
        Object item = stack.getItem();
        Method m = find(item.getClass(), "getEquipmentLevel");
        if (m != null) {
            try {
                // Negative tiers clamp to 0; a non-Integer result gives 1, the same as a failure.
                return m.invoke(item) instanceof Integer l ? Math.max(0, l) : 1;
            } catch (Throwable ignored) {
            }
        }
        return 1;
    }

    /** Total scroll count in a cargo/chest handler. */
    public static int countSoldierScrolls(@Nullable IItemHandler chest) {
        if (chest == null) return 0;
        int n = 0;
        for (int i = 0; i < chest.getSlots(); i++) {
            // Whole stack sizes are summed, so a slot holding 3 scrolls adds 3.
            if (isScroll(chest.getStackInSlot(i))) n += chest.getStackInSlot(i).getCount();
        }
        return n;
    }

    /** One posted guard: its live id plus the source scroll. */
    public record Posted(UUID id, ItemStack scroll) {
    }

    public static List<Posted> postGuardsFromChest(ServerLevel level, IItemHandler chest,
                                                   BlockPos at, @Nullable UUID owner, int max) {
        // This overload always consumes the scrolls it uses.
        return postGuardsFromChest(level, chest, at, owner, max, true);
    }

    /**
     * Posts up to {@code max} guards from the scrolls in the chest.
     *
     * @param consume true takes each used scroll from the chest; false leaves the scrolls
     *                where they are and only uses them as the source of the soldiers.
     */
    public static List<Posted> postGuardsFromChest(ServerLevel level, IItemHandler chest,
                                                   BlockPos at, @Nullable UUID owner, int max,
                                                   boolean consume) {
        List<Posted> out = new ArrayList<>();
        // A null chest is tolerated and yields an empty list.
        if (chest == null || SCROLL_CLASS == null) return out;
        if (!consume) {
            List<Integer> slots = new ArrayList<>();
            for (int i = 0; i < chest.getSlots(); i++) {
                if (isScroll(chest.getStackInSlot(i))) slots.add(i);
            }
            if (slots.isEmpty()) return out;
            // Rotate across the scroll slots instead of draining whichever
            // scroll happens to be stacked first in the chest.
            int attempts = 0;
            // Each scroll slot gets max+1 tries, which bounds the loop when postGuard keeps
            // failing; for example, 2 scroll slots and max 3 give 8 attempts visiting slots
            // 0,1,0,1,...
            int maxAttempts = slots.size() * (max + 1);
            while (out.size() < max && attempts < maxAttempts) {
                ItemStack slot = chest.getStackInSlot(slots.get(attempts % slots.size()));
                attempts++;
                // Passing out.size() as the spread puts each successful guard on the next grid
                // cell; failed attempts don't advance it.
                Mob g = postGuard(level, at, slot, owner, out.size());
                // The chest stack stays in place, so a one-item copy is recorded rather than the
                // live stack.
                if (g != null) out.add(new Posted(g.getUUID(), slot.copyWithCount(1)));
            }
            return out;
        }
        // Consume mode drains one slot fully before moving on, unlike the rotation above.
        for (int i = 0; i < chest.getSlots() && out.size() < max; i++) {
            ItemStack slot = chest.getStackInSlot(i);
            if (!isScroll(slot)) continue;
            while (out.size() < max) {
                // The simulated extract checks that the handler will actually release an item
                // before anything is spawned, so a slot that won't give one is skipped.
                if (chest.extractItem(i, 1, true).isEmpty()) break;
                // Copied before the real extract, because the live slot stack can shrink once the
                // item is taken.
                ItemStack scroll = slot.copyWithCount(1);
                // The scroll is only taken once a guard has actually spawned from it.
                Mob g = postGuard(level, at, slot, owner, out.size());
                // A failed spawn leaves this slot untouched and moves to the next slot, since the
                // same scroll would fail again.
                if (g == null) break;
                chest.extractItem(i, 1, false);
                out.add(new Posted(g.getUUID(), scroll));
            }
        }
        return out;
    }

    /** Drop HYW's command state from a soldier. */
    public static void resistControl(Mob g) {
        // Each step is a no-op on a soldier that lacks the method.
        invoke0(g, "clearCommandedGoals");
        invoke0(g, "clearMoveCommandState");
        invokeBool(g, "setCommandHold", false);
    }

    /**
     * Spawns one guard from a scroll at {@code at}, offset by {@code spread} on a 3x3 grid;
     * null when the scroll yields no combat mob.
     */
    @Nullable
    public static Mob postGuard(ServerLevel level, BlockPos at, ItemStack scroll,
                                @Nullable UUID owner, int spread) {
        EntityType<?> type = soldierFromScroll(scroll);
        if (type == null) return null;
        // EntityType.create can return null, handled just below.
        Entity e = type.create(level);
        if (!(e instanceof Mob m) || !isCombatUnit(e)) {
            // The entity was never added to the level, so it is discarded before being dropped.
            if (e != null) e.discard();
            return null;
        }
        // spread maps onto a 3x3 grid centred on at: 0 gives dx -1, dz -1; 4 gives the centre 0,
        // 0; 8 gives 1, 1; 9 wraps back to -1, -1, so from the tenth guard on, cells are shared.
        int dx = (spread % 3) - 1;
        int dz = ((spread / 3) % 3) - 1;
        m.moveTo(at.getX() + 0.5 + dx, at.getY(), at.getZ() + 0.5 + dz, 0, 0);
        m.setPersistenceRequired();
        m.setCustomName(Component.translatable("entity.caravansconvoys.caravan_guard"));
        // The scroll's stored entity data restores the soldier as it was saved.
        CompoundTag data = scrollEntityData(scroll);
        if (data != null && !data.isEmpty()) {
            // The stored data already carries the equipment, so no tier is applied.
            try {
                // A failure while reading the data is ignored, and the mob keeps whatever state it
                // had reached.
                m.readAdditionalSaveData(data);
            } catch (Throwable ignored) {
            }
            // The owner is set after the stored data is read, so the given or phantom owner
            // replaces any owner saved in the scroll.
            invokeUuid(m, "setOwnerUUID", owner != null ? owner : PHANTOM_OWNER);
        } else {
            invokeUuid(m, "setOwnerUUID", owner != null ? owner : PHANTOM_OWNER);
            invokeInt(m, "setEquipment", scrollTier(scroll));
        }
        // These flags are set before the mob joins the level.
        invokeBool(m, "setRequiresSupply", false);
        // Guards must not despawn naturally.
        invokeBool(m, "setCanNaturalDespawn", false);
        // Drop any formation and move command the soldier spawned with.
        clearFormation(m);
        // Added only after all configuration, so the mob enters the world fully set up.
        level.addFreshEntity(m);
        // Runs after the stored data is read and equipment applied, so a guard restored with
        // damage starts at full health.
        if (m.getMaxHealth() > 0) m.setHealth(m.getMaxHealth());
        return m;
    }

    // ---- convoy guard AI surface ----
    /** True when the guard's vanilla target exists and is alive. */
    public static boolean hasLiveTarget(Mob g) {
        LivingEntity t = g.getTarget();
        return t != null && t.isAlive();
    }

    /**
     * True when the guard has a live target, or HYW's own <code>getHasTarget</code> reports one.
     */
    public static boolean hasThreat(Mob g) {
        // Checks the vanilla target first and falls back to HYW's own flag, which can report a
        // target the vanilla slot lacks.
        if (g.getTarget() != null && g.getTarget().isAlive()) return true;
        Method m = find(g.getClass(), "getHasTarget");
        if (m != null) {
            try {
                return m.invoke(g) instanceof Boolean b && b;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /** Owner UUID of a summoned mob, or null if the field is absent/unset. */
    @Nullable
    public static UUID ownerUuid(Entity e) {
        Method m = find(e.getClass(), "getOwnerUUID");
        if (m != null) {
            try {
                return m.invoke(e) instanceof UUID uuid ? uuid : null;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /** Sets the target on both the vanilla and HYW side and forces HYW's attack. */
    public static void engage(Mob g, LivingEntity target) {
        // The target is set on both the vanilla and HYW sides, because either may drive the
        // soldier's attack.
        g.setTarget(target);
        invokeEntity(g, "setHywTarget", target);
        invokeBool(g, "setForceAttackTarget", true);
        invokeBool(g, "setStartAttacking", true);
    }

    /** Clear the target and HYW's attack flags. */
    public static void disengage(Mob g) {
        // Mirrors engage, clearing the same vanilla target and HYW flags.
        g.setTarget(null);
        invokeBool(g, "setForceAttackTarget", false);
        invokeEntity(g, "setHywTarget", null);
        invokeBool(g, "setStartAttacking", false);
    }

    /** Sets the entity the soldier follows; null clears it. */
    public static void followEntity(Mob g, @Nullable LivingEntity anchor) {
        invokeEntity(g, "setFollowTarget", anchor);
    }

    /** Sets the vehicle the soldier follows; null clears it. */
    public static void followVehicle(Mob g, @Nullable Entity vehicle) {
        invokeEntity(g, "setFollowVehicleTarget", vehicle);
    }

    /** The entity a soldier's follow currently tracks, or null when none. */
    @Nullable
    public static Entity followTargetOf(Mob g) {
        Method m = find(g.getClass(), "getActiveFollowTargetEntity");
        if (m != null) {
            try {
                return m.invoke(g) instanceof Entity e ? e : null;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /** Clears every follow target the soldier keeps. */
    public static void stopFollowing(Mob g) {
        // The bulk clear runs first, then each single setter, so soldiers exposing only some of
        // these methods still lose their follow targets.
        invoke0(g, "clearFollowTargets");
        invokeEntity(g, "setFollowTarget", null);
        invokeEntity(g, "setFollowVehicleTarget", null);
    }

    private static boolean isCombatUnit(Object e) {
        // When the combat class couldn't be resolved, every mob passes.
        return COMBAT_CLASS == null || COMBAT_CLASS.isInstance(e);
    }

    /** The entity NBT stored in the scroll, or null when it has none. */
    @Nullable
    private static CompoundTag scrollEntityData(ItemStack stack) {
        // Keyed with its parameter list, so this cache entry is separate from any zero-argument
        // method of the same name.
        Method m = find(stack.getItem().getClass(), "getEntityDataFromItem", ItemStack.class);
        if (m != null) {
            try {
                return m.invoke(stack.getItem(), stack) instanceof CompoundTag tag ? tag : null;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static void clearFormation(Mob m) {
        invokeEntity(m, "setFormationUUID", null);
        invoke0(m, "clearFormationGroup");
        invoke0(m, "clearMoveCommandState");
    }

    // ---- reflection helpers (cached per class) ----
    @Nullable
    private static Method find(Class<?> c, String name, Class<?>... params) {
        // Zero-parameter lookups use the bare name; others append the parameter array's string
        // form, so overloads get separate cache entries.
        String key = params.length == 0 ? name : name + java.util.Arrays.toString(params);
        // Misses are stored as an empty Optional because ConcurrentHashMap cannot hold null
        // values.
        return FOUND.get(c).computeIfAbsent(key, k -> Optional.ofNullable(lookup(c, name, params))).orElse(null);
    }

    @Nullable
    private static Method lookup(Class<?> c, String name, Class<?>... params) {
        // Declared methods are searched up the superclass chain so non-public ones count; the most
        // derived match wins, interfaces are not searched, and parameter types must match exactly.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && java.util.Arrays.equals(m.getParameterTypes(), params)) {
                    try {
                        // If access can't be granted, the method is still returned, and any
                        // invocation error is swallowed by the caller.
                        m.setAccessible(true);
                    } catch (Throwable ignored) {
                    }
                    return m;
                }
            }
        }
        return null;
    }

    private static void invoke0(Object o, String name) {
        Method m = find(o.getClass(), name);
        // Like the other invoke helpers, any invocation error, including one thrown by the target
        // method, is swallowed.
        if (m != null) try {
            m.invoke(o);
        } catch (Throwable ignored) {
        }
    }

    private static void invokeInt(Object o, String name, int v) {
        Method m = find(o.getClass(), name, int.class);
        if (m != null) try {
            m.invoke(o, v);
        } catch (Throwable ignored) {
        }
    }

    private static void invokeBool(Object o, String name, boolean v) {
        Method m = find(o.getClass(), name, boolean.class);
        if (m != null) try {
            m.invoke(o, v);
        } catch (Throwable ignored) {
        }
    }

    private static void invokeUuid(Object o, String name, UUID v) {
        Method m = find(o.getClass(), name, UUID.class);
        if (m != null) try {
            m.invoke(o, v);
        } catch (Throwable ignored) {
        }
    }

    @SuppressWarnings("unused")
    private static void invokeBlockPos(Object o, String name, BlockPos v) {
        Method m = find(o.getClass(), name, BlockPos.class);
        if (m != null) try {
            m.invoke(o, v);
        } catch (Throwable ignored) {
        }
    }

    /** Invoke the first available setter taking one reference argument (LivingEntity/Entity overload resolution). */
    private static void invokeEntity(Object o, String name, @Nullable Object entityOrNull) {
        // Candidates are ordered from the most derived class upward and tried in turn; one whose
        // parameter type rejects the argument throws and the next is tried, while a null argument
        // fits any reference parameter.
        for (Method m : ONE_ARG.get(o.getClass()).computeIfAbsent(name, n -> {
            java.util.List<Method> out = new java.util.ArrayList<>();
            for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
                for (Method mm : k.getDeclaredMethods()) {
                    if (mm.getName().equals(n) && mm.getParameterCount() == 1) {
                        try {
                            // Unlike lookup, a method that can't be made accessible is left out of
                            // the candidates.
                            mm.setAccessible(true);
                            out.add(mm);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            return out;
        })) {
            try {
                m.invoke(o, entityOrNull);
                // Stops after the first successful call, so only one overload runs.
                return;
            } catch (Throwable ignored) {
            }
        }
    }
}
