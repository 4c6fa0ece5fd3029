// Stand-in for Hundred Years War's BaseCombatEntity (caravansconvoys test host): an owned soldier with HYW's command state; it fights its target and walks after its follow target.
package ydmsama.hundred_years_war.main.entity.entities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import standin.Melee;

public abstract class BaseCombatEntity extends PathfinderMob implements BaseCombatSupport, OwnableEntity {
    private static final double FOLLOW_DISTANCE_SQ = 3.0 * 3.0;

    @Nullable private UUID ownerUUID;
    private int equipmentLevel;
    private boolean requiresSupply = true;
    private boolean canNaturalDespawn = true;
    @Nullable private UUID formationUUID;
    private boolean inFormationGroup;
    private boolean moveCommanded;
    private boolean commandedGoals;
    private boolean commandHold;
    @Nullable private LivingEntity hywTarget;
    private boolean forceAttackTarget;
    private boolean startAttacking;
    @Nullable private Entity followTarget;
    @Nullable private Entity followVehicleTarget;
    private final Melee melee = new Melee();

    protected BaseCombatEntity(EntityType<? extends BaseCombatEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes().add(Attributes.MAX_HEALTH, 24.0).add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.ATTACK_DAMAGE, 3.0);
    }

    @Override @Nullable
    public UUID getOwnerUUID() { return ownerUUID; }

    @Override
    public void setOwnerUUID(@Nullable UUID owner) { this.ownerUUID = owner; }

    public int getEquipmentLevel() { return equipmentLevel; }

    /** Sets the equipment tier and gears the soldier for it. */
    public void setEquipment(int level) {
        this.equipmentLevel = Math.max(0, level);
        equip(equipmentLevel);
    }

    /** Puts on the gear of the given tier; the base wears nothing. */
    protected void equip(int level) {}

    public void setRequiresSupply(boolean requiresSupply) { this.requiresSupply = requiresSupply; }

    public void setCanNaturalDespawn(boolean canNaturalDespawn) { this.canNaturalDespawn = canNaturalDespawn; }

    public void setFormationUUID(@Nullable UUID formation) {
        this.formationUUID = formation;
        this.inFormationGroup = formation != null;
    }

    public void clearFormationGroup() {
        this.inFormationGroup = false;
        this.formationUUID = null;
    }

    public void clearMoveCommandState() {
        if (moveCommanded) getNavigation().stop();
        this.moveCommanded = false;
    }

    public void clearCommandedGoals() { this.commandedGoals = false; }

    public void setCommandHold(boolean hold) {
        this.commandHold = hold;
        if (hold) getNavigation().stop();
    }

    /** HYW's own target; the vanilla target follows it. */
    public void setHywTarget(@Nullable LivingEntity target) {
        this.hywTarget = target;
        setTarget(target);
    }

    public void setForceAttackTarget(boolean force) { this.forceAttackTarget = force; }

    public void setStartAttacking(boolean start) { this.startAttacking = start; }

    public boolean getHasTarget() {
        LivingEntity t = getTarget() != null ? getTarget() : hywTarget;
        return t != null && t.isAlive();
    }

    public void setFollowTarget(@Nullable Entity target) { this.followTarget = target; }

    public void setFollowVehicleTarget(@Nullable Entity vehicle) { this.followVehicleTarget = vehicle; }

    /** The vehicle followed when it is alive, else the followed entity when alive, else null. */
    @Nullable
    public Entity getActiveFollowTargetEntity() {
        if (followVehicleTarget != null && followVehicleTarget.isAlive()) return followVehicleTarget;
        if (followTarget != null && followTarget.isAlive()) return followTarget;
        return null;
    }

    public void clearFollowTargets() {
        this.followTarget = null;
        this.followVehicleTarget = null;
    }

    /** Fights the target (walks up and strikes once a second), otherwise keeps within 3 blocks of its follow target. */
    @Override
    public void tick() {
        if (!level().isClientSide && !isNoAi() && isAlive()) {
            LivingEntity target = getTarget();
            if (target != null && !target.isAlive()) {
                setHywTarget(null);
                target = null;
            }
            if (!melee.tick(this, target, equipmentLevel) && !commandHold && !isPassenger()) {
                Entity follow = getActiveFollowTargetEntity();
                if (follow != null && distanceToSqr(follow) > FOLLOW_DISTANCE_SQ) {
                    if (getNavigation().isDone() || tickCount % 10 == 0) getNavigation().moveTo(follow, 1.0);
                } else if (follow != null) {
                    getNavigation().stop();
                }
            }
        }
        super.tick();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putInt("EquipmentLevel", equipmentLevel);
        tag.putBoolean("RequiresSupply", requiresSupply);
        tag.putBoolean("CanNaturalDespawn", canNaturalDespawn);
        if (formationUUID != null) tag.putUUID("Formation", formationUUID);
        tag.putBoolean("CommandHold", commandHold);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        if (tag.contains("EquipmentLevel")) setEquipment(tag.getInt("EquipmentLevel"));
        if (tag.contains("RequiresSupply")) requiresSupply = tag.getBoolean("RequiresSupply");
        if (tag.contains("CanNaturalDespawn")) canNaturalDespawn = tag.getBoolean("CanNaturalDespawn");
        setFormationUUID(tag.hasUUID("Formation") ? tag.getUUID("Formation") : null);
        commandHold = tag.getBoolean("CommandHold");
    }
}
