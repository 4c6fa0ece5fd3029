/*
 * Builds a Small Ships ship entity from a dock item by calling ShipItem's non-public getShip
 * reflectively. It then copies the private type field of BoatItem into the ship's variant. Both
 * handles are looked up lazily, only once. A lookup that fails logs one warning and leaves its
 * handle null, so create quietly does less rather than throwing.
 */
package com.weldenor.caravansconvoys.sea;

import com.talhanation.smallships.world.entity.ship.Ship;
import com.talhanation.smallships.world.item.ShipItem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Builds a Small Ships ship out of a dock slot's item, reaching that mod's creator reflectively. */
final class SeaShips {
    private static final Logger LOG = LoggerFactory.getLogger("caravansconvoys/sea");

    /** Reflective handles, resolved once by {@link #look()}; {@code null} if they could not be reached. */
    private static Method getShip;
    private static Field boatType;
    /**
     * Set before the lookups so a failed lookup is neither retried nor logged again.
     */
    private static boolean looked;

    private SeaShips() {
    }

    private static void look() {
        if (looked) {
            return;
        }
        looked = true;
        try {
            // The parameter list must match exactly. If it does not, getShip stays null and create
            // returns null for every item.
            getShip = ShipItem.class.getDeclaredMethod("getShip", Level.class, double.class, double.class, double.class);
            getShip.setAccessible(true);
        } catch (Throwable e) {
            LOG.warn("Could not reach Small Ships' ShipItem.getShip, launching ships from the dock slot is off: {}", e.toString());
            getShip = null;
        }
        try {
            boatType = BoatItem.class.getDeclaredField("type");
            boatType.setAccessible(true);
        } catch (Throwable e) {
            LOG.warn("Could not read the boat type of a ship item, launched ships will use the default wood: {}", e.toString());
            boatType = null;
        }
    }

    /** The ship a ship item makes, variant set to the item's wood, or {@code null} if it can't be built. */
    @Nullable
    static Ship create(ServerLevel level, ItemStack stack, double x, double y, double z) {
        look();
        // Any item that is not a ShipItem, such as a plain boat, also yields null.
        if (getShip == null || !(stack.getItem() instanceof ShipItem item)) {
            return null;
        }
        try {
            // The coordinates are boxed for invoke. A non-Ship result would fail the cast and land
            // in the catch below.
            Ship ship = (Ship) getShip.invoke(item, level, x, y, z);
            // Without the field handle, the ship keeps whatever variant getShip gave it.
            if (ship != null && boatType != null) {
                ship.setVariant((Boat.Type) boatType.get(item));
            }
            return ship;
        } catch (Throwable e) {
            LOG.warn("Could not create a ship from {}: {}", stack.getItem(), e.toString());
            return null;
        }
    }
}
