// Stand-in for Minecraft's VoxelShape (caravansconvoys test host): one box in block-local coordinates, or nothing.
package net.minecraft.world.phys.shapes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    /**
     * The stub holds one box or none, while Minecraft's VoxelShape can be a union of many boxes,
     * so toAabbs here gives at most one.
     */
    @Nullable
    private final AABB box;

    VoxelShape(@Nullable AABB box) {
        this.box = box;
    }

    public boolean isEmpty() {
        return box == null;
    }

    public double min(Direction.Axis axis) {
        if (box == null) return Double.POSITIVE_INFINITY;
        return switch (axis) { case X -> box.minX; case Y -> box.minY; case Z -> box.minZ; };
    }

    public double max(Direction.Axis axis) {
        if (box == null) return Double.NEGATIVE_INFINITY;
        return switch (axis) { case X -> box.maxX; case Y -> box.maxY; case Z -> box.maxZ; };
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return box == null ? this : new VoxelShape(box.move(dx, dy, dz));
    }

    public List<AABB> toAabbs() {
        return box == null ? List.of() : List.of(box);
    }
}
