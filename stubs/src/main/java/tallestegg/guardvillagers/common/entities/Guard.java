// Stand-in for Guard Villagers' Guard (caravansconvoys test host): a village guard with an owner, following and patrol state; it fights its target and walks after owner or patrol point.
package tallestegg.guardvillagers.common.entities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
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

/**
 * The real Guard also implements the crossbow and ranged attack mob interfaces, whereas this stub
 * only extends PathfinderMob.
 */
public class Guard extends PathfinderMob {

    @Nullable private UUID ownerId;
    private boolean following;
    private boolean patrolling;
    @Nullable private BlockPos patrolPos;
    private final Melee melee = new Melee();

    public Guard(EntityType<? extends Guard> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes().add(Attributes.MAX_HEALTH, 20.0).add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.ATTACK_DAMAGE, 3.0);
    }

    @Nullable
    public UUID getOwnerId() { return ownerId; }

    public void setOwnerId(@Nullable UUID ownerId) { this.ownerId = ownerId; }

    public boolean isFollowing() { return following; }

    public void setFollowing(boolean following) { this.following = following; }

    public boolean isPatrolling() { return patrolling; }

    public void setPatrolling(boolean patrolling) { this.patrolling = patrolling; }

    @Nullable
    public BlockPos getPatrolPos() { return patrolPos; }

    public void setPatrolPos(@Nullable BlockPos patrolPos) { this.patrolPos = patrolPos; }

    /** Fights its target; otherwise follows its owner, or walks back within 6 blocks of its patrol point. */
    @Override
    public void tick() {
        // Real guards act through AI goals, including bow and crossbow attacks. This stub drives
        // melee, owner following and patrol return by hand in tick instead.
        if (!level().isClientSide && !isNoAi() && isAlive()) {
            LivingEntity target = getTarget();
            if (target != null && !target.isAlive()) {
                setTarget(null);
                target = null;
            }
            if (!melee.tick(this, target, 0) && !isPassenger()) {
                Entity owner = following && ownerId != null && level() instanceof ServerLevel sl ? sl.getEntity(ownerId) : null;
                if (owner != null) Melee.keepNear(this, owner.position(), 3.0);
                else if (patrolling && patrolPos != null) Melee.keepNear(this, Vec3.atBottomCenterOf(patrolPos), 6.0);
            }
        }
        super.tick();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerId != null) tag.putUUID("Owner", ownerId);
        tag.putBoolean("Following", following);
        tag.putBoolean("Patrolling", patrolling);
        if (patrolPos != null) {
            tag.putInt("PatrolPosX", patrolPos.getX());
            tag.putInt("PatrolPosY", patrolPos.getY());
            tag.putInt("PatrolPosZ", patrolPos.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        ownerId = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        following = tag.getBoolean("Following");
        patrolling = tag.getBoolean("Patrolling");
        patrolPos = tag.contains("PatrolPosX")
                ? new BlockPos(tag.getInt("PatrolPosX"), tag.getInt("PatrolPosY"), tag.getInt("PatrolPosZ")) : null;
    }
}
