/*
 * Keeps completed sea crossings in one static map, keyed by dimension and dock; remember fills it,
 * find reads it, stalledOn prunes it, and save and load move it to and from NBT. Every change
 * except clear calls SeaData.markDirty so the server's saved data writes it out again. find
 * returns a Pick that holds the live Route object but a copied remainder list. That is why
 * stalledOn can raise the failure count on the very route a ship was following.
 */
package com.weldenor.caravansconvoys.sea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Sea crossings a ship has completed out of a dock, kept per dock so a later crossing can follow one.
 * Bounded by count and forgetting, saved to and loaded from NBT.
 */
final class SeaRoutes {
    /** At most this many saved crossings per dock. */
    private static final int PER_DOCK = 6;

    /** A ship joins the nearest saved route point closer than this to its position. */
    private static final double JOIN_RANGE = 24.0;

    /** A saved route whose start is within this of a new crossing's start is replaced by it. */
    private static final double SAME_START = 24.0;

    /** Failures after which a saved crossing is forgotten. */
    private static final int FORGET_AFTER = 2;

    /**
     * This state is shared by every level on the server and never holds empty keys once forget or
     * forgetAll runs. The lists are changed in place by remember and stalledOn.
     */
    private static final Map<String, List<Route>> ROUTES = new HashMap<>();

    private SeaRoutes() {
    }

    /**
     * The key joins the dimension id and the packed block position, so docks at equal coordinates
     * in different dimensions stay apart. load reads these strings back exactly as save wrote
     * them.
     */
    private static String key(ServerLevel level, BlockPos dock) {
        return level.dimension().location() + "|" + dock.asLong();
    }

    /** A saved crossing near a position, and the part of it still to sail. */
    record Pick(Route route, List<Vec3> rest) {
    }

    /** Finds the saved crossing nearest {@code from} for a ship bound out of {@code dock}, or {@code null}. */
    static Pick find(ServerLevel level, BlockPos dock, Vec3 from) {
        List<Route> routes = ROUTES.get(key(level, dock));
        if (routes == null) {
            return null;
        }
        Route bestRoute = null;
        int bestIndex = -1;
        // Seeding the best distance with JOIN_RANGE means only points strictly closer than 24
        // blocks horizontally can win. Across all routes, only the single nearest point is kept.
        double bestDistance = JOIN_RANGE;
        for (Route route : routes) {
            // The last point is never a candidate, so the remainder is never empty. For example,
            // with a 5-point route joined at index 2, rest holds points 3 and 4.
            for (int i = 0; i < route.points.size() - 1; i++) {
                double d = flat(route.points.get(i), from);
                if (d < bestDistance) {
                    bestDistance = d;
                    bestRoute = route;
                    bestIndex = i;
                }
            }
        }
        // rest is a fresh list, so the caller can consume it without shortening the saved route.
        return bestRoute == null ? null
                : new Pick(bestRoute, new ArrayList<>(bestRoute.points.subList(bestIndex + 1, bestRoute.points.size())));
    }

    /** A saved crossing turned out wrong ({@code route} is the pick), forgetting it eventually. */
    static void stalledOn(ServerLevel level, BlockPos dock, Route route) {
        // The count lives on the shared Route, so a second failure removes it by identity, since
        // Route does not override equals. The data is marked dirty even on the first failure so
        // the count persists.
        route.failures++;
        if (route.failures >= FORGET_AFTER) {
            List<Route> routes = ROUTES.get(key(level, dock));
            if (routes != null) {
                routes.remove(route);
            }
        }
        SeaData.markDirty(level.getServer());
    }

    /** A crossing out of {@code dock} completed along {@code track}, which replaces any crossing it shares a start with. */
    static void remember(ServerLevel level, BlockPos dock, List<Vec3> track) {
        // A single-point track could never be joined, because find skips each route's last point.
        if (track.size() < 2) {
            return;
        }
        List<Route> routes = ROUTES.computeIfAbsent(key(level, dock), k -> new ArrayList<>());
        Vec3 start = track.get(0);
        // Every saved route whose first point lies within 24 blocks horizontally of the new start
        // is dropped. That can be several routes, not just one.
        routes.removeIf(existing -> flat(existing.points.get(0), start) <= SAME_START);
        // The track is copied, and the current game time becomes the age used for eviction below.
        routes.add(new Route(new ArrayList<>(track), 0, level.getGameTime()));
        // While the dock holds more than 6 routes, the one with the smallest saved time is
        // removed. On ties, the strict comparison keeps the earliest one in list order as the
        // victim.
        while (routes.size() > PER_DOCK) {
            Route oldest = routes.get(0);
            for (Route r : routes) {
                if (r.saved < oldest.saved) {
                    oldest = r;
                }
            }
            routes.remove(oldest);
        }
        SeaData.markDirty(level.getServer());
    }

    /** Forgets one dock's saved crossings, returning how many. */
    static int forget(ServerLevel level, BlockPos dock) {
        // The data is marked dirty even when the dock had nothing saved, and the result is then 0.
        List<Route> routes = ROUTES.remove(key(level, dock));
        SeaData.markDirty(level.getServer());
        return routes == null ? 0 : routes.size();
    }

    /** Forgets every saved crossing. */
    static void clear() {
        // Unlike forgetAll, this neither counts routes nor marks data dirty.
        ROUTES.clear();
    }

    /** Forgets every saved crossing, returning how many. */
    static int forgetAll(MinecraftServer server) {
        int count = 0;
        for (List<Route> routes : ROUTES.values()) {
            count += routes.size();
        }
        ROUTES.clear();
        SeaData.markDirty(server);
        return count;
    }

    /**
     * Each route becomes its own compound that repeats its dock key, with points stored as X/Y/Z
     * doubles in order.
     */
    static ListTag save() {
        ListTag list = new ListTag();
        for (Map.Entry<String, List<Route>> entry : ROUTES.entrySet()) {
            for (Route route : entry.getValue()) {
                CompoundTag r = new CompoundTag();
                r.putString("Dock", entry.getKey());
                r.putInt("Failures", route.failures);
                r.putLong("Saved", route.saved);
                ListTag points = new ListTag();
                for (Vec3 p : route.points) {
                    CompoundTag pt = new CompoundTag();
                    pt.putDouble("X", p.x);
                    pt.putDouble("Y", p.y);
                    pt.putDouble("Z", p.z);
                    points.add(pt);
                }
                r.put("Points", points);
                list.add(r);
            }
        }
        return list;
    }

    /**
     * This replaces everything in memory. TAG_COMPOUND asks getList for compound entries, and routes
     * with fewer than two points are dropped, matching the minimum remember enforces.
     */
    static void load(ListTag list) {
        ROUTES.clear();
        for (var t : list) {
            CompoundTag r = (CompoundTag) t;
            List<Vec3> points = new ArrayList<>();
            for (var pt : r.getList("Points", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) pt;
                points.add(new Vec3(c.getDouble("X"), c.getDouble("Y"), c.getDouble("Z")));
            }
            if (points.size() >= 2) {
                ROUTES.computeIfAbsent(r.getString("Dock"), k -> new ArrayList<>())
                        .add(new Route(points, r.getInt("Failures"), r.getLong("Saved")));
            }
        }
    }

    /**
     * This is horizontal distance only, ignoring Y. For example, (0,64,0) and (3,70,4) give 5.
     */
    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * points is the crossing in sailing order. failures and saved are mutable so stalledOn and
     * eviction can act on the shared instance.
     */
    static final class Route {
        final List<Vec3> points;
        int failures;
        long saved;

        Route(List<Vec3> points, int failures, long saved) {
            this.points = points;
            this.failures = failures;
            this.saved = saved;
        }
    }
}
