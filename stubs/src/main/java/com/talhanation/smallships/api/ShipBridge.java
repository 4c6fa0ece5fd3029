// Stand-in for Small Ships' ShipBridge API (caravansconvoys test host): ship state as tags and helm control for any entity.
package com.talhanation.smallships.api;

import com.talhanation.smallships.world.entity.ship.Ship;
import com.talhanation.smallships.world.entity.ship.hitbox.ShipPartEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Every method takes any entity and answers neutrally (false, empty, null, 0) for one that is no ship. */
public final class ShipBridge {
    private ShipBridge() {
    }

    public static boolean isShip(@Nullable Entity entity) {
        return entity instanceof Ship;
    }

    /** InWater, Sinking, Sunken, CannonBalls. */
    public static CompoundTag getCondition(@Nullable Entity entity) {
        CompoundTag tag = new CompoundTag();
        if (entity instanceof Ship ship) {
            tag.putBoolean("InWater", ship.isAfloat());
            tag.putBoolean("Sinking", ship.isSinking());
            tag.putBoolean("Sunken", ship.isSunken());
            tag.putInt("CannonBalls", ship.getCannonBallCount());
        }
        return tag;
    }

    /** HasSails, HasOars. */
    public static CompoundTag getProfile(@Nullable Entity entity) {
        CompoundTag tag = new CompoundTag();
        if (entity instanceof Ship ship) {
            tag.putBoolean("HasSails", ship.hasSails());
            tag.putBoolean("HasOars", ship.hasOars());
        }
        return tag;
    }

    /** One tag per fitted cannon (Index). */
    public static List<CompoundTag> getCannons(@Nullable Entity entity) {
        List<CompoundTag> cannons = new ArrayList<>();
        if (entity instanceof Ship ship) {
            for (int i = 0; i < ship.getCannonCount(); i++) {
                CompoundTag cannon = new CompoundTag();
                cannon.putInt("Index", i);
                cannons.add(cannon);
            }
        }
        return cannons;
    }

    /** Who sits in the DRIVER seat. */
    @Nullable
    public static Entity getHelmsman(@Nullable Entity entity) {
        return entity instanceof Ship ship ? ship.getHelmsman() : null;
    }

    /** The ship itself, or the ship a part belongs to. */
    @Nullable
    public static Entity getShipOf(@Nullable Entity entity) {
        if (entity instanceof Ship ship) return ship;
        if (entity instanceof ShipPartEntity part) return part.getParent();
        return null;
    }

    public static List<AABB> getHullBoxes(@Nullable Entity entity) {
        return entity instanceof Ship ship ? ship.getHullBoxes() : List.of();
    }

    /** One tag per seat: Id, Type (DRIVER for seat 0, else PASSENGER), Blocked, Occupant when taken. */
    public static ListTag getSeats(@Nullable Entity entity) {
        ListTag seats = new ListTag();
        if (entity instanceof Ship ship) {
            for (int i = 0; i < ship.getSeatCount(); i++) {
                CompoundTag seat = new CompoundTag();
                seat.putInt("Id", i);
                seat.putString("Type", i == 0 ? "DRIVER" : "PASSENGER");
                seat.putBoolean("Blocked", false);
                UUID occupant = ship.getSeatOccupant(i);
                if (occupant != null) seat.putUUID("Occupant", occupant);
                seats.add(seat);
            }
        }
        return seats;
    }

    /** Boards the rider if needed and puts it in the seat; false if the seat is someone else's. */
    public static boolean takeSeat(@Nullable Entity entity, Entity rider, int seatId) {
        return entity instanceof Ship ship && ship.takeSeat(rider, seatId);
    }

    /** 0 furled .. 4 full sail. */
    public static int getSailState(@Nullable Entity entity) {
        return entity instanceof Ship ship ? ship.getSailState() : 0;
    }

    /** The helm keys held from now on, as a player's W/S/A/D. */
    public static void pressKeys(@Nullable Entity entity, boolean forward, boolean backward, boolean left, boolean right) {
        if (entity instanceof Ship ship) ship.pressKeys(forward, backward, left, right);
    }

    public static void pressSailKey(@Nullable Entity entity) {
        if (entity instanceof Ship ship) ship.pressSailKey();
    }
}
