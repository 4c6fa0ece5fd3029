/*
 * Holds the one escort combat implementation that addons register, read through escortCombat();
 * until one is registered, the interface's no-op defaults answer.
 */
package com.weldenor.caravansconvoys.api;

/**
 * Load-order-independent hook so external addons can plug a combat implementation into the
 * escort loop. Default is a no-op provider, so the base mod stands alone.
 */
public final class CaravansApi {

    private static final EscortCombat NONE = new EscortCombat() {
    };

    private static volatile EscortCombat combat = NONE;

    private CaravansApi() {
    }

    public static void registerEscortCombat(EscortCombat impl) {
        // Null resets to the no-op provider, so escortCombat() never returns null.
        combat = impl == null ? NONE : impl;
    }

    public static EscortCombat escortCombat() {
        return combat;
    }
}
