// Stand-in for Small Ships' AbstractCannonBall (caravansconvoys test host): the cannon ball entity, the direct cause of cannon damage.
package com.talhanation.smallships.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractCannonBall extends Entity {
    protected AbstractCannonBall(EntityType<? extends AbstractCannonBall> type, Level level) {
        super(type, level);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void readAdditionalSaveData(CompoundTag tag) {
    }

    public void addAdditionalSaveData(CompoundTag tag) {
    }
}
