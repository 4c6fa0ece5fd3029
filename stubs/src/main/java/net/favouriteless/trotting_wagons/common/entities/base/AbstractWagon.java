// Stand-in for Trotting Wagons' AbstractWagon (caravansconvoys test host): a wagon entity moved from outside, with an owner, hitched horses, shaft offsets and health.
package net.favouriteless.trotting_wagons.common.entities.base;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractWagon extends Entity {
    /** The shaft a horse is hitched to; LEFT comes first. */
    public enum Side { LEFT, RIGHT }

    @Nullable
    public UUID owner;
    /** Sideways (mirrored for LEFT) and forward offsets of a shaft in the wagon's frame. */
    protected double horseX = 0.7;
    protected double horseY = 2.4;
    protected float maxHealth = 40.0F;
    private float health = maxHealth;
    private final Map<Side, UUID> horseIds = new EnumMap<>(Side.class);
    private final Map<Side, Mob> horses = new EnumMap<>(Side.class);

    protected AbstractWagon(EntityType<? extends AbstractWagon> type, Level level) {
        super(type, level);
    }

    /** Puts the horse on the given shaft (replacing whatever was there). */
    public void hitchHorse(Mob horse, Side side) {
        horses.put(side, horse);
        horseIds.put(side, horse.getUUID());
    }

    /** The horse on the given shaft, found again by UUID after a reload; null when none. */
    @Nullable
    public Mob getHorse(Side side) {
        Mob horse = horses.get(side);
        if ((horse == null || horse.isRemoved()) && horseIds.containsKey(side) && level() instanceof ServerLevel sl) {
            horse = sl.getEntity(horseIds.get(side)) instanceof Mob m ? m : null;
            if (horse != null) horses.put(side, horse);
        }
        return horse == null || horse.isRemoved() ? null : horse;
    }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, maxHealth)); }

    /** Takes damage unless invulnerable; a wagon at no health breaks. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isInvulnerableTo(source)) return false;
        setHealth(health - amount);
        if (health <= 0.0F) kill();
        return true;
    }

    /** Moved only by whoever drives it (move, setYRot, teleportTo); never by its own velocity. */
    @Override
    public void tick() {
        super.tick();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        for (Side side : Side.values()) {
            String key = "Horse" + side.name();
            if (tag.hasUUID(key)) horseIds.put(side, tag.getUUID(key));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putFloat("Health", health);
        horseIds.forEach((side, id) -> tag.putUUID("Horse" + side.name(), id));
    }
}
