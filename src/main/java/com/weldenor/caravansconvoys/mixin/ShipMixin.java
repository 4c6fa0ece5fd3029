/*
 * Injects into the ship entity's canDrive and hurt methods. canDrive is only changed at return,
 * and only from false to true, for wagon coaches and siege engineers on a working ship. hurt is
 * intercepted first on the server: it refuses a crouching creative player's hit when SeaCompat
 * blocks the break, and it cancels cannon-ball and explosion damage to cargo ships.
 */
package com.weldenor.caravansconvoys.mixin;

import com.talhanation.smallships.world.entity.projectile.AbstractCannonBall;
import com.talhanation.smallships.world.entity.ship.Ship;
import com.weldenor.caravansconvoys.api.CargoShips;
import com.weldenor.caravansconvoys.entity.WagonCoachEntity;
import com.weldenor.caravansconvoys.hyw.HywGuards;
import com.weldenor.caravansconvoys.sea.SeaCompat;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ship rules. remap=false: the target classes belong to another mod.
 */
@Mixin(value = Ship.class, remap = false)
public abstract class ShipMixin {
    /** Captains steer: wagon coaches and siege engineers may drive any ship that is not in
     *  dockyard work, sinking or sunk. */
    @Inject(method = "canDrive", at = @At("RETURN"), cancellable = true)
    private void caravansconvoys$captainsSteer(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // A result that is already true is kept; this hook never turns a drive permission off.
        if (cir.getReturnValue()) return;
        if (!(entity instanceof WagonCoachEntity) && !HywGuards.isSiegeEngineer(entity)) return;
        Ship self = (Ship) (Object) this;
        // Ships in dockyard work, sinking or sunk keep the original refusal.
        if (self.isInDockyardWork() || self.isSinking() || self.isSunken()) return;
        cir.setReturnValue(true);
    }

    /** Crouching creative players are refused when SeaCompat blocks the break; cargo ships
     *  ignore cannon balls and explosions, reporting the shooter to CargoShips. */
    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void caravansconvoys$cargoProof(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        Ship self = (Ship) (Object) this;
        // Returning false before the ship's own hurt code runs cancels the creative break
        // entirely.
        if (!self.level().isClientSide() && source.getEntity() instanceof Player player
                && player.isCrouching() && player.getAbilities().instabuild
                && SeaCompat.blocksBreak(self, player)) {
            cir.setReturnValue(false);
            return;
        }
        if (self.level().isClientSide()) return;
        if (CargoShips.isCargo(self)) {
            var direct = source.getDirectEntity();
            // The explosion tag catches any explosion, whatever its source; other damage to cargo
            // ships goes through normally.
            boolean cannon = direct instanceof AbstractCannonBall
                    || source.is(DamageTypeTags.IS_EXPLOSION);
            if (cannon) {
                // Reports the entity that caused the damage rather than the projectile itself.
                CargoShips.shotAt(self, source.getEntity());
                cir.setReturnValue(false);
            }
        }
    }
}
