/*
 * Defines the combat hooks the escort loop calls. Every method has a default that does nothing,
 * finds no enemy or reports no order, so an implementation may override only the hooks it needs.
 */
package com.weldenor.caravansconvoys.api;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Combat implementation for escorts; an addon registers one through {@link CaravansApi}. */
public interface EscortCombat {
    /** Nearest hostile afloat near the ship, within range. null = none. */
    @Nullable
    default LivingEntity nearestEnemyAfloat(ServerLevel level, Entity ship, LivingEntity reference, double range) {
        return null;
    }
    /** Have the ship attack the target. */
    default void attack(Entity ship, LivingEntity target) {
    }
    /** True if the ship currently has an order. */
    default boolean hasOrder(Entity ship) {
        return false;
    }
    /** Drop all orders for a ship. */
    default void clearOrders(UUID ship) {
    }
}
