/*
 * Finds a water berth for a new ship and moves it there. place collects the hull's non-mast part
 * definitions, and findSpot walks square rings outward from the origin at heights -4..+4. For each
 * candidate, fits lays every part box at it using the spawn yaw, requires each covered column to
 * pass column, and rejects overlaps with nearby boats through taken. Any throw on that path is
 * logged, and SeaRoute.nearestBerth is used instead, with a yaw pointing from the origin toward
 * the berth.
 */
package com.weldenor.caravansconvoys.sea;

import com.talhanation.smallships.api.ShipBridge;
import com.talhanation.smallships.world.dockyard.WaterSpawnFinder;
import com.talhanation.smallships.world.entity.ship.Ship;
import com.talhanation.smallships.world.entity.ship.hitbox.ShipPartEntity;
import com.weldenor.caravansconvoys.compat.Waters;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.AABB;

import org.slf4j.LoggerFactory;

/**
 * Places a ship on water near an origin.
 *
 * The hull rests where the footprint of its non-mast parts sits fully over water of the required
 * depth, with air above, and clear of every other boat nearby. Orientation comes from smallship's
 * own spawn yaw rule. If that search fails or throws, a simple berth search is used instead.
 */
final class SeaLaunch {
    /**
     * Ring limit for findSpot: up to 49*49-1 = 2400 columns, each tried at nine heights.
     */
    private static final int RADIUS = 24;

    private SeaLaunch() {
    }

    /**
     * Places the hull and sets its yaw. Returns false with no position touched when no berth
     * exists in range.
     */
    static boolean place(ServerLevel level, BlockPos origin, Ship ship) {
        try {
            List<ShipPartEntity.Definition> hull = new ArrayList<>();
            for (ShipPartEntity.Definition part : ship.getParts()) {
                // Masts are left out of the water footprint and the overlap test.
                if (!part.mast()) hull.add(part);
            }
            if (!hull.isEmpty()) {
                int depth = WaterSpawnFinder.getRequiredDepth(hull);
                BlockPos spot = findSpot(level, origin, hull, depth);
                if (spot != null) {
                    float yaw = WaterSpawnFinder.getSpawnYaw(origin, spot);
                    // The hull rests one block above the water surface block, the same y that fits
                    // tested.
                    ship.moveTo(spot.getX() + 0.5, spot.getY() + 1.0, spot.getZ() + 0.5, yaw, 0.0F);
                    // Setting the previous yaw as well leaves no rotation between the old and new
                    // tick values.
                    ship.yRotO = yaw;
                    return true;
                }
            }
        } catch (Throwable throwable) {
            LoggerFactory.getLogger("caravansconvoys")
                    .warn("Hull-aware ship launch failed, using the simple berth search: {}",
                            throwable.toString());
        }

        // Also reached when the hull has no non-mast parts or no ring spot fits.
        BlockPos berth = SeaRoute.nearestBerth(level, origin, 16, SeaNav.hullRadius(ship));
        if (berth == null) return false;
        float yaw = SeaNav.yawTowards(berth.getX() - origin.getX(), berth.getZ() - origin.getZ());
        ship.moveTo(berth.getX() + 0.5, berth.getY() + 0.6, berth.getZ() + 0.5, yaw, 0.0F);
        ship.yRotO = yaw;
        return true;
    }

    @Nullable
    private static BlockPos findSpot(
            ServerLevel level,
            BlockPos origin,
            List<ShipPartEntity.Definition> hull,
            int depth
    ) {
        // Square rings of growing radius around the origin, each column tried from four below
        // to four above the origin's height.
        for (int r = 1; r <= RADIUS; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only cells on ring r's edge (8r cells), so cells tried at smaller
                    // radii are not tested again.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    // Lower heights are tried first in each column.
                    for (int dy = -4; dy <= 4; dy++) {
                        BlockPos candidate = origin.offset(dx, dy, dz);
                        if (fits(level, origin, candidate, hull, depth)) return candidate;
                    }
                }
            }
        }
        return null;
    }

    private static boolean fits(
            ServerLevel level,
            BlockPos origin,
            BlockPos center,
            List<ShipPartEntity.Definition> hull,
            int depth
    ) {
        // The center block is checked before any boxes are built.
        if (!surface(level, center)) return false;
        float yaw = WaterSpawnFinder.getSpawnYaw(origin, center);
        double x = center.getX() + 0.5;
        double y = center.getY() + 1.0;
        double z = center.getZ() + 0.5;
        List<AABB> boxes = new ArrayList<>(hull.size());
        for (ShipPartEntity.Definition part : hull) {
            AABB box = part.boxAt(x, y, z, yaw);
            boxes.add(box);
            // Every column under the part's box must be open water of the required depth.
            for (int bx = Mth.floor(box.minX); bx <= Mth.floor(box.maxX - 1.0e-4); bx++) {
                for (int bz = Mth.floor(box.minZ); bz <= Mth.floor(box.maxZ - 1.0e-4); bz++) {
                    // Every column is tested at the center's height, not at the part box's own y.
                    if (!column(level, new BlockPos(bx, center.getY(), bz), depth)) return false;
                }
            }
        }
        return !taken(level, boxes);
    }

    /** True when any nearby boat's hull boxes, grown by half a block, overlap the given boxes. */
    private static boolean taken(ServerLevel level, List<AABB> boxes) {
        // Union of all part boxes, used only to bound the entity query.
        AABB area = boxes.get(0);
        for (AABB box : boxes) area = area.minmax(box);
        for (Boat boat : level.getEntitiesOfClass(Boat.class, area.inflate(16.0))) {
            List<AABB> others = ShipBridge.getHullBoxes(boat);
            // Boats without hull boxes are tested with their plain bounding box.
            if (others.isEmpty()) others = List.of(boat.getBoundingBox());
            for (AABB other : others) {
                AABB occupied = other.inflate(0.5);
                for (AABB box : boxes) {
                    if (box.intersects(occupied)) return true;
                }
            }
        }
        return false;
    }

    /** True when the surface block has water below it to the given depth and air above it. */
    private static boolean column(ServerLevel level, BlockPos top, int depth) {
        if (!surface(level, top)) return false;
        // Counting the surface block, depth is the total number of water blocks; depth 3 checks
        // the surface plus two below.
        for (int dy = 1; dy < depth; dy++) {
            if (!Waters.is(level.getFluidState(top.below(dy)))) return false;
        }
        // Three blocks of air above the surface.
        for (int dy = 1; dy <= 3; dy++) {
            if (!level.getBlockState(top.above(dy)).isAir()) return false;
        }
        return true;
    }

    private static boolean surface(ServerLevel level, BlockPos pos) {
        // isLoaded is checked first, so the fluid and block reads only touch loaded positions.
        return level.isLoaded(pos)
                && Waters.is(level.getFluidState(pos))
                && level.getBlockState(pos.above()).isAir();
    }
}
