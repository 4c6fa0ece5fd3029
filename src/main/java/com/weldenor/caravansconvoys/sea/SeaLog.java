/*
 * Sends ship key and sail-key presses, with optional debug logging. keys and sailKey always
 * forward to ShipBridge; when debug is on, log prefixes each message with the ship's name, short
 * id, block position, yaw, yaw rate and sail state. LAST_KEYS holds the last caller tag and key
 * pattern for each ship, so repeated identical presses log only once, and clear empties it.
 */
package com.weldenor.caravansconvoys.sea;

import com.talhanation.smallships.api.ShipBridge;
import com.weldenor.caravansconvoys.Config;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug log for ship steering, toggled by the debug_routes switch. Key presses are logged only
 * when the combination changes, so an orbiting hull is one line, not one per tick.
 */
final class SeaLog {
    private static final Logger LOG = LoggerFactory.getLogger("caravansconvoys/sea");
    private static final Map<UUID, String> LAST_KEYS = new ConcurrentHashMap<>();

    private SeaLog() {
    }

    /**
     * False when the config value cannot be read yet.
     */
    static boolean on() {
        try {
            // If the config is not loaded yet, get throws IllegalStateException and logging stays
            // off.
            return Config.DEBUG_ROUTES.get();
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    static void log(Entity ship, String format, Object... args) {
        // When debug is off, nothing is formatted.
        if (!SeaLog.on() || ship == null) return;
        LOG.info("[{} {} at {} {} {} yaw {} rate {} sail {}] {}",
                ship.getName().getString(),
                ship.getUUID().toString().substring(0, 8),
                (int) Math.floor(ship.getX()),
                (int) Math.floor(ship.getY()),
                (int) Math.floor(ship.getZ()),
                String.format("%.1f", ship.getYRot()),
                String.format("%.2f", SeaNav.yawRate(ship)),
                ShipBridge.getSailState(ship),
                String.format(format, args));
    }

    /** Presses the keys; logs them only when the combination changes. */
    static void keys(Entity ship, boolean forward, boolean backward, boolean left, boolean right, String who) {
        if (!SeaLog.on()) {
            ShipBridge.pressKeys(ship, forward, backward, left, right);
            return;
        }
        // Example: forward with left rudder gives F-L-.
        String now = (forward ? "F" : "-") + (backward ? "B" : "-") + (left ? "L" : "-") + (right ? "R" : "-");
        // The caller tag is part of the stored value, so switching from trade to trade/astern with
        // the same keys still logs.
        String before = LAST_KEYS.put(ship.getUUID(), who + " " + now);
        if (!(who + " " + now).equals(before)) {
            SeaLog.log(ship, "%s keys %s", who, now);
        }
        ShipBridge.pressKeys(ship, forward, backward, left, right);
    }

    /** Logs and presses the sail key. */
    static void sailKey(Entity ship, String who) {
        SeaLog.log(ship, "%s sail key", who);
        ShipBridge.pressSailKey(ship);
    }

    static void clear() {
        LAST_KEYS.clear();
    }
}
