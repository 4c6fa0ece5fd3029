// Stand-in for Minecraft's DamageSource (caravansconvoys test host): a damage type with its causing and direct entities.
package net.minecraft.world.damagesource;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable
    private final Entity causingEntity;
    @Nullable
    private final Entity directEntity;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    /** The entity responsible (the shooter for projectiles). */
    @Nullable
    public Entity getEntity() { return causingEntity; }

    /** The entity that actually hit (the projectile itself). */
    @Nullable
    public Entity getDirectEntity() { return directEntity; }

    public DamageType type() { return type.value(); }

    public String getMsgId() { return type.value().msgId(); }

    public boolean is(ResourceKey<DamageType> key) {
        return DamageSources.keyOf(type.value()) == key;
    }

    /**
     * Tags in the minecraft namespace are answered first from the fixed BUILT_IN_TAGS table and
     * then from the holder's tags; vanilla's is(TagKey) asks only the holder, so tag data can
     * change its answer there but not for these built-in entries here.
     */
    public boolean is(TagKey<DamageType> tag) {
        ResourceKey<DamageType> key = DamageSources.keyOf(type.value());
        if ("minecraft".equals(tag.location().getNamespace())) {
            Set<ResourceKey<DamageType>> members = DamageSources.BUILT_IN_TAGS.get(tag.location().getPath());
            if (members != null && members.contains(key)) return true;
        }
        return type.is(tag);
    }

    @Override
    public String toString() {
        return "DamageSource (" + getMsgId() + ")";
    }
}
