// Stand-in for Minecraft's DamageSources (caravansconvoys test host): builds DamageSources for the vanilla damage types, which it holds.
package net.minecraft.world.damagesource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    static final Registry<DamageType> REGISTRY = new Registry<>(Registries.DAMAGE_TYPE);
    private static final Map<ResourceKey<DamageType>, Holder<DamageType>> HOLDERS = new HashMap<>();
    private static final Map<DamageType, ResourceKey<DamageType>> KEYS = new IdentityHashMap<>();
    /** The vanilla damage type tags the stand-in answers without data files, by tag path. */
    static final Map<String, Set<ResourceKey<DamageType>>> BUILT_IN_TAGS = Map.of(
            "is_fire", Set.of(DamageTypes.IN_FIRE, DamageTypes.ON_FIRE, DamageTypes.LAVA, DamageTypes.HOT_FLOOR,
                    DamageTypes.FIREBALL, DamageTypes.UNATTRIBUTED_FIREBALL),
            "is_explosion", Set.of(DamageTypes.EXPLOSION, DamageTypes.PLAYER_EXPLOSION, DamageTypes.FIREWORKS),
            "is_projectile", Set.of(DamageTypes.ARROW, DamageTypes.TRIDENT, DamageTypes.MOB_PROJECTILE, DamageTypes.FIREBALL,
                    DamageTypes.UNATTRIBUTED_FIREBALL, DamageTypes.THROWN),
            "bypasses_invulnerability", Set.of(DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL),
            "is_drowning", Set.of(DamageTypes.DROWN),
            "is_fall", Set.of(DamageTypes.FALL));

    static {
        for (Field f : DamageTypes.class.getFields()) {
            try {
                @SuppressWarnings("unchecked")
                ResourceKey<DamageType> key = (ResourceKey<DamageType>) f.get(null);
                // The msgId is the key's path, such as in_fire or out_of_world, and exhaustion is
                // always 0.1; vanilla registers its own message ids such as inFire and outOfWorld,
                // and not every vanilla type uses 0.1.
                DamageType type = new DamageType(key.location().getPath());
                REGISTRY.register(key.location(), type);
                HOLDERS.put(key, new Holder.Reference<>(REGISTRY, type));
                KEYS.put(type, key);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public DamageSources() {
    }

    /**
     * The registryAccess argument is ignored and every instance uses the static registry built
     * from DamageTypes; vanilla looks the types up in the given registry access, so damage types
     * added by data packs exist there but not here.
     */
    public DamageSources(RegistryAccess registryAccess) {
        this();
    }

    public static Holder<DamageType> holder(ResourceKey<DamageType> key) {
        Holder<DamageType> h = HOLDERS.get(key);
        if (h == null) throw new IllegalStateException("Missing damage type " + key.location());
        return h;
    }

    @Nullable
    static ResourceKey<DamageType> keyOf(DamageType type) {
        ResourceKey<DamageType> key = KEYS.get(type);
        if (key != null) return key;
        ResourceLocation id = REGISTRY.getKey(type);
        return id == null ? null : ResourceKey.create(Registries.DAMAGE_TYPE, id);
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) {
        return new DamageSource(holder(key), entity);
    }

    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }

    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
}
