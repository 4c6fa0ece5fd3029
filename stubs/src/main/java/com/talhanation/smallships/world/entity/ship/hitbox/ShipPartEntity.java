// Stand-in for Small Ships' ShipPartEntity (caravansconvoys test host): a hull part of a ship and the definition of its box.
package com.talhanation.smallships.world.entity.ship.hitbox;

import com.talhanation.smallships.world.entity.ship.Ship;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.phys.AABB;

public class ShipPartEntity extends net.minecraft.world.entity.Entity {
    private final Ship parent;

    public ShipPartEntity(Ship parent, Definition definition) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public Ship getParent() {
        return this.parent;
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void readAdditionalSaveData(CompoundTag tag) {
    }

    public void addAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * One box of the hull in ship space: centred {@code forward} blocks ahead of the ship's origin and
     * {@code side} blocks to its right, {@code width} across, {@code length} along the keel.
     */
    public record Definition(String name, double forward, double side, double width, double length,
                             double height, boolean mast) {
        /** The world box of this part for a ship at x, y, z facing yaw (0 faces +Z, 90 faces -X). */
        public AABB boxAt(double x, double y, double z, float yaw) {
            double rad = Math.toRadians(yaw);
            double fx = -Math.sin(rad), fz = Math.cos(rad);
            double sx = -fz, sz = fx;
            double cx = x + fx * this.forward + sx * this.side;
            double cz = z + fz * this.forward + sz * this.side;
            double hx = Math.abs(fx) * this.length / 2 + Math.abs(sx) * this.width / 2;
            double hz = Math.abs(fz) * this.length / 2 + Math.abs(sz) * this.width / 2;
            return new AABB(cx - hx, y, cz - hz, cx + hx, y + this.height, cz + hz);
        }
    }
}
