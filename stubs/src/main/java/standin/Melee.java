// Stand-in host helper (caravansconvoys test host): the melee fight and keep-near walk that the escort mobs of the other mods' stand-ins share.
package standin;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public final class Melee {
    private static final double REACH_SQ = 2.5 * 2.5;
    private int cooldown;

    /** Counts the swing down; with a target, walks up to it and strikes once a second. Returns whether it fought. */
    public boolean tick(PathfinderMob mob, @Nullable LivingEntity target, float bonus) {
        if (cooldown > 0) cooldown--;
        if (target == null) return false;
        if (mob.distanceToSqr(target) <= REACH_SQ) {
            mob.getNavigation().stop();
            if (cooldown == 0) {
                mob.swing(InteractionHand.MAIN_HAND);
                target.hurt(mob.damageSources().mobAttack(mob), (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE) + bonus);
                cooldown = 20;
            }
        } else if (!mob.isPassenger() && (mob.getNavigation().isDone() || mob.tickCount % 10 == 0)) {
            mob.getNavigation().moveTo(target, 1.2);
        }
        return true;
    }

    /** Walks back within the given distance of a spot, and stands there. */
    public static void keepNear(PathfinderMob mob, Vec3 spot, double within) {
        if (mob.distanceToSqr(spot) <= within * within) {
            mob.getNavigation().stop();
        } else if (mob.getNavigation().isDone() || mob.tickCount % 10 == 0) {
            mob.getNavigation().moveTo(spot.x, spot.y, spot.z, 1.0);
        }
    }
}
