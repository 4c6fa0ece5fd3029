// Stand-in for MCA's VillagerEntityMCA (caravansconvoys test host): a villager (possibly a guard) driven by brain memories: attack target, walk target, followed player.
package net.conczin.mca.entity;

import net.conczin.mca.entity.ai.MemoryModuleTypeMCA;
import net.conczin.mca.entity.ai.MoveState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import standin.Melee;

/**
 * This stub extends PathfinderMob, while MCA's villager extends the vanilla Villager class, so
 * villager data, professions and trading are absent here.
 */
public class VillagerEntityMCA extends PathfinderMob {

    private final VillagerBrain<VillagerEntityMCA> villagerBrain = new VillagerBrain<>(this);
    /**
     * Guard status here is a plain flag that only setGuard or a loaded "Guard" tag changes, not
     * something read from a villager profession as in MCA.
     */
    private boolean guard;
    private final Melee melee = new Melee();

    public VillagerEntityMCA(EntityType<? extends VillagerEntityMCA> type, Level level) {
        super(type, level);
        Brain<?> brain = getBrain();
        brain.registerMemory(MemoryModuleType.ATTACK_TARGET);
        brain.registerMemory(MemoryModuleType.WALK_TARGET);
        brain.registerMemory(MemoryModuleTypeMCA.PLAYER_FOLLOWING);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes().add(Attributes.MAX_HEALTH, 20.0).add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.ATTACK_DAMAGE, 3.0);
    }

    public VillagerBrain<VillagerEntityMCA> getVillagerBrain() { return villagerBrain; }

    /** Whether this villager has the guard profession. */
    public boolean isGuard() { return guard; }

    public void setGuard(boolean guard) { this.guard = guard; }

    /** Fights ATTACK_TARGET; else walks to WALK_TARGET (forgotten once reached); else follows the PLAYER_FOLLOWING player. */
    @Override
    public void tick() {
        if (!level().isClientSide && !isNoAi() && isAlive()) {
            Brain<?> brain = getBrain();
            LivingEntity target = brain.getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
            if (target != null && !target.isAlive()) {
                brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
                target = null;
            }
            WalkTarget walk = brain.getMemory(MemoryModuleType.WALK_TARGET).orElse(null);
            Player followed = brain.getMemory(MemoryModuleTypeMCA.PLAYER_FOLLOWING).orElse(null);
            boolean fought = melee.tick(this, target, 0);
            if (!fought && walk != null && !isPassenger()) {
                Vec3 spot = walk.getTarget().currentPosition();
                if (distanceToSqr(spot) <= (double) walk.getCloseEnoughDist() * walk.getCloseEnoughDist()) {
                    brain.eraseMemory(MemoryModuleType.WALK_TARGET);
                    getNavigation().stop();
                } else if (getNavigation().isDone() || tickCount % 10 == 0) {
                    getNavigation().moveTo(spot.x, spot.y, spot.z, walk.getSpeedModifier());
                }
            } else if (!fought && followed != null && followed.isAlive() && !isPassenger() && distanceToSqr(followed) > 9.0
                    && (getNavigation().isDone() || tickCount % 10 == 0)) {
                getNavigation().moveTo(followed, 1.0);
            }
        }
        super.tick();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Guard", guard);
        tag.putString("MoveState", villagerBrain.getMoveState().name());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        guard = tag.getBoolean("Guard");
        if (tag.contains("MoveState")) {
            try {
                villagerBrain.setMoveState(MoveState.valueOf(tag.getString("MoveState")), null);
            } catch (IllegalArgumentException ignored) {
                // unknown state: keep MOVE
            }
        }
    }
}
