/*
 * Spawns, steers and disbands the mobs that guard a post and its wagon. postEscort picks mob types
 * from the spawn eggs in the post chest, or from the configured defaults, then spawns the mobs in
 * a ring around the post, tags them, pins them against despawning and arms them. It returns their
 * UUIDs, which the caller passes back to escort on each tick. At the end the caller passes them to
 * release, which untags and unpins the mobs and leaves them in the world, or to dismiss, which
 * removes them and whatever they ride. Rigs are marked by a separate tag.
 */
package com.weldenor.caravansconvoys.bandit;

import com.weldenor.caravansconvoys.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.neoforge.items.IItemHandler;

public final class Bandits {

    /**
     * Tag put on every spawned escort; isBandit checks for it and release removes it.
     */
    public static final String TAG = "caravansconvoys_bandit";
    /** Set on a rig entity only; {@link #isRig} checks for it. */
    public static final String RIG_TAG = "caravansconvoys_rig";

    public static void markRig(@Nullable Entity e) {
        if (e != null) e.addTag(RIG_TAG);
    }

    public static boolean isRig(@Nullable Entity e) {
        return e != null && e.getTags().contains(RIG_TAG);
    }

    private Bandits() {
    }

    /** The entity type a spawn egg stack spawns, derived from its "_spawn_egg" item id; null otherwise. */
    @Nullable
    public static EntityType<?> eggEntity(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof SpawnEggItem)) return null;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null || !id.getPath().endsWith("_spawn_egg")) return null;
        // Strips the suffix and looks the base up in the same namespace, so
        // minecraft:zombie_spawn_egg gives minecraft:zombie; an egg with no matching entity type
        // yields null.
        String base = id.getPath().substring(0, id.getPath().length() - "_spawn_egg".length());
        return BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), base)).orElse(null);
    }

    /** True if this stack is a spawn egg whose entity type can be resolved. */
    public static boolean isBanditEgg(ItemStack stack) {
        return eggEntity(stack) != null;
    }

    /** Number of spawn-egg stacks in a post chest. */
    public static int countEggs(@Nullable IItemHandler chest) {
        if (chest == null) return 0;
        int n = 0;
        for (int i = 0; i < chest.getSlots(); i++) {
            // Counts stacks, not items: a stack of 16 eggs adds one.
            if (isBanditEgg(chest.getStackInSlot(i))) n++;
        }
        return n;
    }

    /** Spawn up to {@code max} escorts for the post. Types come from the spawn eggs in the chest, or from
     *  the configured default mobs if there are none. A single {@code quality} roll (0..1) is shared by the
     *  whole escort and scales how they are armed. */
    public static List<UUID> postEscort(ServerLevel level, @Nullable IItemHandler chest, BlockPos at, int max) {
        List<UUID> out = new ArrayList<>();
        if (max <= 0) return out;
        List<EntityType<?>> types = new ArrayList<>();
        if (chest != null) {
            for (int i = 0; i < chest.getSlots(); i++) {
                EntityType<?> t = eggEntity(chest.getStackInSlot(i));
                if (t != null) types.add(t);
            }
        }
        // Each egg stack adds one entry, so a type that fills several slots is picked more often.
        if (types.isEmpty()) types = defaultTypes();
        if (types.isEmpty()) return out;

        // One quality roll per post, shared across the whole escort.
        float quality = level.random.nextFloat();
        // Types are taken round-robin, and the attempt cap stops failing spawns from looping
        // forever; for example, 2 types and max 3 allow 8 attempts for 3 mobs.
        int attempts = 0, maxAttempts = types.size() * (max + 1);
        while (out.size() < max && attempts < maxAttempts) {
            EntityType<?> type = types.get(attempts % types.size());
            attempts += 1;
            // out.size() is passed as the ring index, so failed spawns leave no gaps in the ring.
            Mob m = spawn(level, type, at, out.size());
            if (m != null) {
                arm(level, m, quality);
                out.add(m.getUUID());
            }
        }
        return out;
    }

    /** Arm an escort from its own spawn equipment (finalizeSpawn), possibly enchant its main-hand weapon
     *  depending on the post's quality, and stop it from dropping any equipment. */
    private static void arm(ServerLevel level, Mob m, float quality) {
        try {
            // Fail-soft: if this ever throws, the mob still spawns.
            m.finalizeSpawn(level, level.getCurrentDifficultyAt(m.blockPosition()),
                    MobSpawnType.SPAWN_EGG, null);
        } catch (Throwable ignored) {
        }

        ItemStack weapon = m.getMainHandItem();
        // The chance to enchant equals quality, and the level range grows with it. Quality 0.2
        // gives round(0.4)=0, so nextInt(3) and levels 1 to 3; quality 0.8 gives round(1.6)=2, so
        // nextInt(5) and levels 1 to 5.
        if (!weapon.isEmpty() && level.random.nextFloat() < quality) {
            int lvl = 1 + level.random.nextInt(3 + Math.round(quality * 2));
            try {
                HolderLookup.RegistryLookup<Enchantment> enchants = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
                // Crossbows get Piercing and every other held item gets Sharpness; any lookup or
                // enchant failure is swallowed and the weapon stays as it was.
                ResourceKey<Enchantment> key = weapon.getItem() instanceof CrossbowItem
                        ? Enchantments.PIERCING : Enchantments.SHARPNESS;
                weapon.enchant(enchants.getOrThrow(key), lvl);
            } catch (Throwable ignored) {
            }
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // A zero drop chance in every slot means killed escorts drop none of their gear.
            m.setDropChance(slot, 0.0F);
        }
    }

    private static List<EntityType<?>> defaultTypes() {
        List<EntityType<?>> out = new ArrayList<>();
        for (String id : Config.BANDIT_DEFAULT_MOBS.get()) {
            ResourceLocation rl = ResourceLocation.tryParse(id);
            // Config entries that fail to parse, or that name no registered type, are skipped
            // silently.
            if (rl != null) BuiltInRegistries.ENTITY_TYPE.getOptional(rl).ifPresent(out::add);
        }
        return out;
    }

    @Nullable
    private static Mob spawn(ServerLevel level, @Nullable EntityType<?> type, BlockPos at, int index) {
        if (type == null) return null;
        try {
            Entity e = type.create(level);
            if (!(e instanceof Mob m)) {
                if (e != null) e.discard();
                return null;
            }
            // Placement ring: the angle is index*1.1 radians and the radius cycles through 1.5,
            // 2.5 and 3.5 blocks. Index 0 sits 1.5 east of the block centre, and index 3 is back
            // at radius 1.5 at 3.3 radians.
            double ang = index * 1.1, r = 1.5 + (index % 3);
            m.moveTo(at.getX() + 0.5 + Math.cos(ang) * r, at.getY(), at.getZ() + 0.5 + Math.sin(ang) * r,
                    level.random.nextFloat() * 360.0f, 0.0f);
            // Persistence stops escorts from despawning while they guard; unpin undoes it on
            // release.
            m.setPersistenceRequired();
            m.addTag(TAG);
            level.addFreshEntity(m);
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean isBandit(@Nullable Entity e) {
        return e != null && e.getTags().contains(TAG);
    }

    /**
     * These thresholds are squared distances, compared against distanceToSqr with no square root.
     */
    private static final double FOLLOW_SQ = 100.0;   // 10 m: inside this, just idle
    private static final double LEASH_SQ = 1600.0;   // 40 m: beyond this, an engaged bandit breaks off
    private static final double RECALL_SQ = 6400.0;   // 80 m: beyond this, teleport home
    private static final double FOLLOW_SPEED = 1.15;

    public static void escort(ServerLevel level, List<UUID> ids, Entity wagon) {
        for (UUID id : ids) {
            Entity e = level.getEntity(id);
            if (!(e instanceof Mob m) || !m.isAlive()) continue;
            double dSq = m.distanceToSqr(wagon);
            // Beyond 80 m the escort drops its target, is teleported onto the wagon and skips the
            // remaining checks.
            if (dSq > RECALL_SQ) {
                m.setTarget(null);
                m.teleportTo(wagon.getX(), wagon.getY(), wagon.getZ());
                m.getNavigation().stop();
                continue;
            }
            // Leash: an escort that has marched off after a distant attacker stops being an escort.
            if (dSq > LEASH_SQ && m.getTarget() != null) m.setTarget(null);
            // Inside the leash, an escort still fighting a live target is left to its own AI.
            if (m.getTarget() != null && m.getTarget().isAlive()) continue;
            // Only a mob whose path has finished is sent back, so repeated calls do not restart
            // its path every tick.
            if (dSq > FOLLOW_SQ && m.getNavigation().isDone()) {
                m.getNavigation().moveTo(wagon.getX(), wagon.getY(), wagon.getZ(), FOLLOW_SPEED);
            }
        }
    }

    public static void release(ServerLevel level, List<UUID> ids) {
        for (UUID id : ids) {
            Entity e = level.getEntity(id);
            if (e instanceof Mob m) {
                m.removeTag(TAG);
                unpin(m);
            }
        }
    }

    /**
     * Round-trips the mob through NBT with PersistenceRequired set to false, which clears the flag
     * that setPersistenceRequired set; any failure leaves the mob pinned.
     */
    private static void unpin(Mob m) {
        try {
            CompoundTag tag = new CompoundTag();
            m.saveWithoutId(tag);
            tag.putBoolean("PersistenceRequired", false);
            m.load(tag);
        } catch (Throwable ignored) {
        }
    }

    public static void dismiss(ServerLevel level, List<UUID> ids) {
        for (UUID id : ids) {
            Entity e = level.getEntity(id);
            if (e != null) {
                // Any mount or vehicle the escort is riding is removed with it.
                if (e.getVehicle() != null) e.getVehicle().discard();
                e.discard();
            }
        }
    }
}
