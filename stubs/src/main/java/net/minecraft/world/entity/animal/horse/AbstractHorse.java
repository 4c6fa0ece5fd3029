// Stand-in for Minecraft's AbstractHorse (caravansconvoys test host): a rideable animal that can be tamed and owned.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends PathfinderMob implements OwnableEntity {
    private boolean tamed;
    @Nullable
    private UUID owner;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createBaseHorseAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.JUMP_STRENGTH, 0.7)
                .add(Attributes.MAX_HEALTH, 53.0)
                .add(Attributes.MOVEMENT_SPEED, 0.225)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    public void setTamed(boolean tamed) { this.tamed = tamed; }

    @Override
    @Nullable
    public UUID getOwnerUUID() { return owner; }

    public void setOwnerUUID(@Nullable UUID owner) { this.owner = owner; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only Tame and Owner are written here, while Minecraft also saves Temper, Bred and
        // EatingHaystack.
        tag.putBoolean("Tame", tamed);
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.tamed = tag.getBoolean("Tame");
        // A tag with no Owner UUID clears the owner here. Minecraft keeps the owner and tries
        // converting an old Owner name string.
        this.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }
}
