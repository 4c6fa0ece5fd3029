/*
 * Finds the closest hostile rider around a ship. It queries living entities inside the ship's
 * bounding box grown by range and filters them with isTarget. It then keeps only riders of some
 * Small Ships ship and returns the one with the smallest squared distance. Without the HywGuards
 * integration it always returns null.
 */
package com.weldenor.caravansconvoys.sea;

import com.talhanation.smallships.api.ShipBridge;
import com.weldenor.caravansconvoys.hyw.HywGuards;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Nearest sea pursuit target: a living player or unit in an enemy relation to the
 * reference, riding a ship other than the searching one. Creative players and
 * spectators are never targets.
 */
final class SeaEnemies {
    private SeaEnemies() {}

    @Nullable
    static LivingEntity nearestAfloat(ServerLevel level, Entity ship, LivingEntity reference, double range) {
        if (!HywGuards.present()) return null;
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        // The search area is a box, so an entity near a corner can be about 1.7 times range away
        // and still be considered.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                ship.getBoundingBox().inflate(range), t -> isTarget(reference, ship, t))) {
            Entity vehicle = target.getVehicle();
            // Entities on foot, or riding anything that is not part of a ship, are skipped.
            if (vehicle == null || ShipBridge.getShipOf(vehicle) == null) continue;
            // Squared distance is enough for comparing; on a tie the first one found is kept.
            double distance = target.distanceToSqr(ship);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = target;
            }
        }
        return best;
    }

    private static boolean isTarget(LivingEntity reference, Entity ship, LivingEntity target) {
        // Cheap checks run first, and isEnemyRelation runs last, only for candidates that passed
        // everything else. Riders of the searching ship itself are excluded, so its own crew is
        // never chosen.
        return target.isAlive()
                && target != reference
                && !target.isSpectator()
                && (!(target instanceof Player player) || !player.isCreative())
                && (target instanceof Player || HywGuards.isUnit(target))
                && !(target.getVehicle() != null && ShipBridge.getShipOf(target.getVehicle()) == ship)
                && HywGuards.isEnemyRelation(reference, target);
    }
}
