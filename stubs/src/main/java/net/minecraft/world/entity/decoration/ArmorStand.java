// Stand-in for Minecraft's ArmorStand (caravansconvoys test host): a living stand with Marker/NoBasePlate/Small/ShowArms flags; a marker has no box.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;
    private boolean noBasePlate;
    private boolean small;
    private boolean showArms;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
        setDimensions(marker ? EntityDimensions.fixed(0.0F, 0.0F) : getType().getDimensions());
    }

    /** Stands only break to a direct hit (no damage model); markers and invulnerable stands never do. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any accepted hit kills the stand at once here, invisible stands included. Minecraft
        // ignores invisible stands, breaks a stand on two quick player punches and drops the stand
        // with its gear.
        if (level().isClientSide || isRemoved() || marker || isInvulnerableTo(source)) return false;
        kill();
        return true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Invisible", isInvisible());
        tag.putBoolean("Small", small);
        tag.putBoolean("ShowArms", showArms);
        tag.putBoolean("NoBasePlate", noBasePlate);
        if (marker) tag.putBoolean("Marker", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setInvisible(tag.getBoolean("Invisible"));
        this.small = tag.getBoolean("Small");
        this.showArms = tag.getBoolean("ShowArms");
        this.noBasePlate = tag.getBoolean("NoBasePlate");
        setMarker(tag.getBoolean("Marker"));
    }
}
