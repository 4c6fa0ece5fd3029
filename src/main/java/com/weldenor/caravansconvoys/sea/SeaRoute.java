/*
 * Finds water paths for ships on a grid of block columns at one fixed water-surface height. A
 * SeaRoute instance is a cached view of that layer: water tests a single column, open tests a
 * square of columns around it against the clearance and the avoid set, and both remember results
 * for the instance's lifetime. Search runs A* over open columns with 8-way moves, can be advanced
 * in slices sized by a per-tick node budget and a per-tick time limit shared by every search, and
 * string-pulls the finished node chain into sparse waypoints. plan runs a search to the end in one
 * call; nearestSailable and nearestBerth scan outward for a starting or berthing column.
 */
package com.weldenor.caravansconvoys.sea;

import com.weldenor.caravansconvoys.compat.Waters;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * A* path across open water at a fixed surface level, requiring a band of water
 * around each column so a hull fits.
 */
final class SeaRoute {
    /** Default free space, in columns on each side, needed around a path node. */
    static final int CLEARANCE = 1;

    /** Node expansions before a search gives up. */
    private static final int MAX_NODES = 80_000;
    /** Node expansions shared by all searches in one server tick. */
    private static final int TICK_BUDGET = 6_000;
    /** Share of the tick budget a single ship may ask for. */
    static final int SHIP_BUDGET = 2_500;

    /**
     * Server tick the budget fields belong to; MIN_VALUE makes the first budget call always open a
     * fresh tick.
     */
    private static long budgetTick = Long.MIN_VALUE;
    /**
     * Expansions still grantable in the current tick.
     */
    private static int budgetLeft;
    /**
     * System.nanoTime value after which budgeted slices stop; static, so every search in a tick
     * shares the same limit.
     */
    private static long deadline;

    private final ServerLevel level;
    /**
     * Every test by this instance looks at this one Y, so its caches are valid for this instance
     * only.
     */
    private final int waterY;
    /** Columns of water required on each side of a node. */
    private final int clearance;
    /** Columns to treat as blocked. */
    private final Set<Long> avoid;
    /** Cached tri-state water test per column: 0 unknown, 1 not water, 2 water. */
    private final Long2ByteOpenHashMap cache = new Long2ByteOpenHashMap();
    /** Cached clearance test per column, same encoding. */
    private final Long2ByteOpenHashMap openCache = new Long2ByteOpenHashMap();

    private SeaRoute(ServerLevel level, int waterY) {
        this(level, waterY, CLEARANCE, Set.of());
    }

    private SeaRoute(ServerLevel level, int waterY, int clearance, Set<Long> avoid) {
        this.level = level;
        this.waterY = waterY;
        this.clearance = clearance;
        // The avoid set is kept by reference, exactly as the caller passed it.
        this.avoid = avoid;
    }

    /** Column key of a world block, for callers building an `avoid` set. */
    static long column(int x, int z) {
        // Same packing as the private pack used for the avoid check, so keys built here match it.
        return pack(x, z);
    }

    /** Y of the water surface from one block above down to four below this position,
     *  or Integer.MIN_VALUE if there is none. */
    static int surfaceY(ServerLevel level, Vec3 pos) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int x = floorCoord(pos.x), z = floorCoord(pos.z);
        // Six levels from floor(y)+1 down to floor(y)-4; for y 62.3 that is 63 down to 58,
        // returning the first water block without water above it, the topmost surface in the
        // window.
        for (int y = floorCoord(pos.y) + 1; y >= floorCoord(pos.y) - 4; y--) {
            p.set(x, y, z);
            if (Waters.is(level.getFluidState(p)) && !Waters.is(level.getFluidState(p.above()))) return y;
        }
        return Integer.MIN_VALUE;
    }

    private static int floorCoord(double v) { return (int) Math.floor(v); }

    /** Whether water with the default clearance surrounds this column at level y. */
    static boolean sailable(ServerLevel level, int x, int y, int z) {
        // A fresh instance per call, so nothing stays cached between calls.
        return new SeaRoute(level, y).open(x, z);
    }

    /** The same test with a chosen clearance. */
    static boolean sailable(ServerLevel level, int x, int y, int z, int clearance) {
        return new SeaRoute(level, y, clearance, Set.of()).open(x, z);
    }

    /** The nearest sailable column within `radius`, trying levels from one above to four below. */
    static BlockPos nearestSailable(ServerLevel level, BlockPos pos, int radius) {
        return nearestSailable(level, pos, radius, CLEARANCE);
    }

    /** The nearest spot that fits the hull, narrowing the clearance (at most 4) down to 1. */
    static BlockPos nearestBerth(ServerLevel level, BlockPos pos, int radius, double hullRadius) {
        // Starts at ceil(hullRadius) clamped to 1..4; hullRadius 2.3 tries clearance 3, then 2,
        // then 1, returning the first spot any of them finds.
        for (int c = Math.max(1, Math.min(4, (int) Math.ceil(hullRadius))); c >= 1; c--) {
            BlockPos spot = nearestSailable(level, pos, radius, c);
            if (spot != null) return spot;
        }
        return null;
    }

    private static BlockPos nearestSailable(ServerLevel level, BlockPos pos, int radius, int clearance) {
        // Levels are tried from one above downward and the first level with any open column wins,
        // even if a lower level has a closer one.
        for (int dy = 1; dy >= -4; dy--) {
            int y = pos.getY() + dy;
            SeaRoute route = new SeaRoute(level, y, clearance, Set.of());
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    double d = dx * dx + dz * dz;
                    // Circle test on squared distances; d >= bestD skips columns no nearer than
                    // the current best before the costlier open test, so ties keep the first
                    // found, lowest dx then dz.
                    if (d > radius * radius || d >= bestD) continue;
                    if (route.open(pos.getX() + dx, pos.getZ() + dz)) {
                        best = new BlockPos(pos.getX() + dx, y, pos.getZ() + dz);
                        bestD = d;
                    }
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    /**
     * Water path from `from` toward `target`, as waypoints one block above the surface.
     * Ends within `goalRadius` of the target, or at the node closest to it when the target
     * cannot be reached. EMPTY when `from` is not on the water surface or no step was possible.
     */
    static List<Vec3> plan(ServerLevel level, Vec3 from, BlockPos target, int searchRadius, double goalRadius) {
        return plan(level, from, target, searchRadius, goalRadius, CLEARANCE, Set.of());
    }

    static List<Vec3> plan(ServerLevel level, Vec3 from, BlockPos target, int searchRadius, double goalRadius,
                           int clearance, Set<Long> avoid) {
        Search search = start(level, from, target, searchRadius, goalRadius, clearance, avoid);
        if (search == null) return List.of();
        // Integer.MAX_VALUE also disables the time-limit check in step, so this call runs to
        // completion whatever the tick deadline.
        while (!search.step(Integer.MAX_VALUE)) { /* exhaustive: MAX_NODES bounds it */ }
        return search.result();
    }

    /** A search started but not finished, to be advanced in budgeted slices;
     *  null when `from` is not on the water surface. */
    static Search start(ServerLevel level, Vec3 from, BlockPos target, int searchRadius, double goalRadius,
                        int clearance, Set<Long> avoid) {
        int y = surfaceY(level, from);
        // The search runs at the surface found under from, floored to the column it stands in; the
        // target's Y is never used.
        return y == Integer.MIN_VALUE ? null
                : new Search(level, y, floorCoord(from.x), floorCoord(from.z), target,
                             searchRadius, goalRadius, clearance, avoid);
    }

    /** Grants up to `want` node expansions from this server tick's shared budget.
     *  The first call in a tick also starts that tick's time limit. */
    static int budget(ServerLevel level, int want) {
        // Keyed by the server's tick count, so all levels share one budget per tick.
        long now = level.getServer().getTickCount();
        if (now != budgetTick) {
            budgetTick = now;
            budgetLeft = TICK_BUDGET;
            deadline = System.nanoTime() + 3_000_000; // 3 ms of clock, whatever the nodes
        }
        // Once 6000 expansions are granted in a tick, later callers get 0 until the tick count
        // changes; three ships asking 2500 each get 2500, 2500 and 1000.
        int granted = Math.min(want, budgetLeft);
        budgetLeft -= granted;
        return granted;
    }

    /** Is this column loaded, water and free of collision at this level? Cached per instance. */
    private boolean water(int x, int z) {
        // Includes waterY, which is fixed per instance, so the key is effectively per column.
        long key = BlockPos.asLong(x, waterY, z);
        byte known = cache.get(key);
        // The map returns 0 for absent keys, so 0 means not yet tested.
        if (known != 0) return known == 2;
        BlockPos pos = new BlockPos(x, waterY, z);
        // Unloaded columns count as blocked and stay cached that way for this instance; the
        // collision tests reject water blocks that have a shape, such as waterlogged solids, and
        // any obstruction in the block above.
        boolean ok = level.isLoaded(pos)
                && Waters.is(level.getFluidState(pos))
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
        cache.put(key, ok ? (byte) 2 : (byte) 1);
        return ok;
    }

    /** The centre column plus every neighbour within `clearance` is water, and the column
     *  is not avoided. Cached per instance. */
    private boolean open(int x, int z) {
        // The avoid set applies to the centre column only, not its neighbours, and is checked
        // ahead of the cache so it always wins.
        if (!avoid.isEmpty() && avoid.contains(pack(x, z))) return false;
        long key = pack(x, z);
        byte known = openCache.get(key);
        if (known != 0) return known == 2;
        boolean ok = true;
        outer:
        for (int dx = -clearance; dx <= clearance; dx++) {
            for (int dz = -clearance; dz <= clearance; dz++) {
                if (!water(x + dx, z + dz)) { ok = false; break outer; }
            }
        }
        openCache.put(key, ok ? (byte) 2 : (byte) 1);
        return ok;
    }

    /** String-pull: from each node, jump up to 64 nodes along the chain as far as a
     *  clear line reaches, so a long straight stretch costs one waypoint. */
    private List<Vec3> smooth(List<Node> chain) {
        List<Vec3> out = new ArrayList<>();
        // The start node never becomes a waypoint; a one-node chain gives an empty list.
        for (int i = 0; i < chain.size() - 1; ) {
            int j = Math.min(chain.size() - 1, i + 64);
            while (j > i + 1 && !clearLine(chain.get(i), chain.get(j))) j--;
            Node n = chain.get(j);
            // Block-centred and one block above the surface, the waypoint height plan promises.
            out.add(new Vec3(n.x + 0.5, waterY + 1.0, n.z + 0.5));
            i = j;
        }
        return out;
    }

    /** Clearance along the segment, sampled per column. */
    private boolean clearLine(Node a, Node b) {
        double dx = b.x - a.x, dz = b.z - a.z;
        // One sample per block along the longer axis between node centres, endpoints excluded
        // since they are chain nodes already open; from (0,0) to (3,1) steps is 3 and it samples
        // (1,0) and (2,1).
        int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dz)));
        for (int s = 1; s < steps; s++) {
            int x = (int) Math.floor(a.x + 0.5 + dx * s / steps);
            int z = (int) Math.floor(a.z + 0.5 + dz * s / steps);
            if (!open(x, z)) return false;
        }
        return true;
    }

    /**
     * Straight-line distance, never more than the 1 and 1.4142 step costs along any path, so it
     * does not overestimate the remaining cost.
     */
    private static double h(int x, int z, int tx, int tz) {
        double dx = x - tx, dz = z - tz;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static long pack(int x, int z) {
        // z is masked to 32 bits so a negative z does not sign-extend over x: x 1, z -1 gives
        // 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * g is path cost from the start, f is g plus the heuristic, and parent links back toward the
     * start for rebuilding the chain.
     */
    private record Node(int x, int z, double g, double f, Node parent) {}

    /** An A* run, resumable. Budgeted slices also stop at the current tick's time limit. */
    static final class Search {
        private final ServerLevel level;
        private final int y;
        /**
         * s is the start column and t the target column.
         */
        private final int sx, sz, tx, tz;
        private final int radius;
        private final double goalRadius;
        private final Set<Long> avoid;

        /**
         * Replaced wholesale by begin, which is how the clearance retry discards the
         * wider-clearance caches.
         */
        private SeaRoute grid;
        private PriorityQueue<Node> open;
        private Long2DoubleOpenHashMap best;
        /**
         * closest is the node nearest the target by heuristic so far, the fallback end when the
         * goal is never reached.
         */
        private Node start, closest;
        /**
         * Reset by begin, so a retry gets a fresh MAX_NODES allowance.
         */
        private int expanded;
        private boolean done;
        private List<Vec3> result = List.of();

        private Search(ServerLevel level, int y, int sx, int sz, BlockPos target,
                       int radius, double goalRadius, int clearance, Set<Long> avoid) {
            this.level = level;
            this.y = y;
            this.sx = sx;
            this.sz = sz;
            this.tx = target.getX();
            this.tz = target.getZ();
            this.radius = radius;
            this.goalRadius = goalRadius;
            this.avoid = avoid;
            begin(clearance);
        }

        /** (Re)start the run at `clearance`. */
        private void begin(int clearance) {
            this.grid = new SeaRoute(level, y, clearance, avoid);
            // Ordered by f alone; there is no closed set, so a column may be queued more than once
            // while best keeps its lowest g.
            this.open = new PriorityQueue<>((a, b) -> Double.compare(a.f, b.f));
            this.best = new Long2DoubleOpenHashMap();
            // A MAX_VALUE default makes any first path to a column count as an improvement.
            this.best.defaultReturnValue(Double.MAX_VALUE);
            this.start = new Node(sx, sz, 0, h(sx, sz, tx, tz), null);
            this.closest = this.start;
            this.expanded = 0;
            this.open.add(start);
            this.best.put(pack(sx, sz), 0.0);
        }

        boolean done() { return done; }

        List<Vec3> result() { return result; }

        /** Advance up to `budget` node expansions. Returns `true` once the run has ENDED
         *  (`result()` is final, possibly empty); `false` means it has simply paused. */
        boolean step(int budget) {
            if (done) return true;
            int work = 0;
            boolean finished = false;
            while (work++ < budget) {
                // The clock is read every 64 iterations and only in budgeted slices; a slice
                // stopped this way pauses with all state kept.
                if ((work & 63) == 0 && budget != Integer.MAX_VALUE && System.nanoTime() > deadline) break;
                // Reaching MAX_NODES ends the run like an empty queue, falling back to the path to
                // closest.
                if (open.isEmpty() || expanded++ >= MAX_NODES) { finished = true; break; }
                Node n = open.poll();
                double hn = h(n.x, n.z, tx, tz);
                // Only a strictly nearer node replaces closest, so among equally near ones the
                // first polled stays.
                if (hn < h(closest.x, closest.z, tx, tz)) closest = n;
                // The popped node within goalRadius becomes the path's end.
                if (hn <= goalRadius) { closest = n; finished = true; break; }
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) continue;
                        int nx = n.x + dx, nz = n.z + dz;
                        // Keeps nodes inside a square of side 2*radius+1 around the start,
                        // measured per axis.
                        if (Math.abs(nx - sx) > radius || Math.abs(nz - sz) > radius) continue;
                        if (!grid.open(nx, nz)) continue;
                        // No corner-cutting: a diagonal step is only legal if both
                        // orthogonal neighbours are open, so a hull never clips through
                        // the corner of a one-block-square island.
                        if (dx != 0 && dz != 0 && (!grid.open(n.x + dx, n.z) || !grid.open(n.x, n.z + dz))) continue;
                        double g = n.g + (dx != 0 && dz != 0 ? 1.4142 : 1.0);
                        long key = pack(nx, nz);
                        // Only a strictly cheaper g for the neighbour is queued; equal or worse is
                        // dropped.
                        if (g >= best.get(key)) continue;
                        best.put(key, g);
                        open.add(new Node(nx, nz, g, g + h(nx, nz, tx, tz), n));
                    }
                }
            }
            // Paused because the budget ran out or the deadline passed; the caller steps again
            // later.
            if (!finished) return false;
            // No progress at a wider clearance: retry once at the default clearance.
            if (closest == start && grid.clearance > CLEARANCE) { begin(CLEARANCE); return false; }
            // When closest is still start no step was ever possible and result stays the empty
            // list.
            if (closest != start) {
                List<Node> chain = new ArrayList<>();
                // Walks parent links from closest back to start, then reverses into start-to-end
                // order.
                for (Node node = closest; node != null; node = node.parent) chain.add(node);
                Collections.reverse(chain);
                result = grid.smooth(chain);
            }
            done = true;
            // Dropping the queue and map frees them; the done check at the top keeps them from
            // being touched again.
            open = null;
            best = null;
            return true;
        }
    }
}
