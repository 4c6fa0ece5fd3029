// Stand-in for Recruits' AbstractRecruitEntity (caravansconvoys test host): a hireable soldier with an owner, a follow state and a protect ward; it fights its target and walks after owner or ward.
package com.talhanation.recruits.entities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import standin.Melee;

public abstract class AbstractRecruitEntity extends PathfinderMob {
    /** Follow states: 0 wander, 1 follow owner, 2 hold here, 3 back to hold pos, 4 hold owner's pos, 5 protect. */
    public static final int WANDER = 0, FOLLOW = 1, HOLD_HERE = 2, BACK_TO_POS = 3, HOLD_OWNER_POS = 4, PROTECT = 5;

    @Nullable private UUID ownerUUID;
    private boolean owned;
    private int followState;
    @Nullable private Vec3 holdPos;
    @Nullable private UUID protectUUID;
    private boolean shouldProtect;
    private final Melee melee = new Melee();

    protected AbstractRecruitEntity(EntityType<? extends AbstractRecruitEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes().add(Attributes.MAX_HEALTH, 20.0).add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.ATTACK_DAMAGE, 3.0);
    }

    @Nullable
    public UUID getOwnerUUID() { return ownerUUID; }

    public boolean isOwned() { return owned; }

    /** Hires the recruit to this player (null dismisses him). */
    public void setOwnerUUID(@Nullable UUID owner) {
        this.ownerUUID = owner;
        this.owned = owner != null;
    }

    public int getFollowState() { return followState; }

    public void setFollowState(int state) {
        this.followState = state;
        if (state == HOLD_HERE) holdPos = position();
        if (state == HOLD_OWNER_POS) holdPos = owner() != null ? owner().position() : position();
    }

    public void shouldProtect(boolean protect, @Nullable UUID ward) {
        this.shouldProtect = protect;
        this.protectUUID = ward;
    }

    @Nullable
    public UUID getProtectUUID() { return protectUUID; }

    public boolean getShouldProtect() { return shouldProtect; }

    @Nullable
    private Entity owner() {
        return ownerUUID != null && level() instanceof ServerLevel sl ? sl.getEntity(ownerUUID) : null;
    }

    /** Fights its target; otherwise keeps near the ward (PROTECT), the owner (FOLLOW) or its hold position. */
    @Override
    public void tick() {
        // Real recruits act through goals registered with the mob's goal selector; this stub
        // instead drives fighting and following directly from tick, on the server side only.
        if (!level().isClientSide && !isNoAi() && isAlive()) {
            LivingEntity target = getTarget();
            if (target != null && !target.isAlive()) {
                setTarget(null);
                target = null;
            }
            if (!melee.tick(this, target, 0) && !isPassenger()) {
                Entity ward = followState == PROTECT && shouldProtect && protectUUID != null && level() instanceof ServerLevel sl
                        ? sl.getEntity(protectUUID) : null;
                if (ward != null) Melee.keepNear(this, ward.position(), 4.0);
                else if (followState == FOLLOW && owner() != null) Melee.keepNear(this, owner().position(), 3.0);
                else if (holdPos != null && (followState == HOLD_HERE || followState == BACK_TO_POS || followState == HOLD_OWNER_POS)) {
                    Melee.keepNear(this, holdPos, 1.5);
                }
            }
        }
        super.tick();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("OwnerUUID", ownerUUID);
        tag.putBoolean("isOwned", owned);
        tag.putInt("FollowState", followState);
        if (holdPos != null) {
            tag.putDouble("HoldPosX", holdPos.x);
            tag.putDouble("HoldPosY", holdPos.y);
            tag.putDouble("HoldPosZ", holdPos.z);
        }
        if (protectUUID != null) tag.putUUID("ProtectUUID", protectUUID);
        tag.putBoolean("ShouldProtect", shouldProtect);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        ownerUUID = tag.hasUUID("OwnerUUID") ? tag.getUUID("OwnerUUID") : null;
        owned = tag.getBoolean("isOwned");
        followState = tag.getInt("FollowState");
        holdPos = tag.contains("HoldPosX") ? new Vec3(tag.getDouble("HoldPosX"), tag.getDouble("HoldPosY"), tag.getDouble("HoldPosZ")) : null;
        protectUUID = tag.hasUUID("ProtectUUID") ? tag.getUUID("ProtectUUID") : null;
        shouldProtect = tag.getBoolean("ShouldProtect");
    }
}
