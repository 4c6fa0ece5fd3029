// Stand-in for Minecraft's PathFinder (caravansconvoys test host): A* over the evaluator's neighbours, g + costMalus, straight-line h.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;
    private final Node[] neighbors = new Node[32];

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /** Best path toward the nearest target; a partial one (canReach false) when none is reached. */
    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy,
                         float searchDepthMultiplier) {
        nodeEvaluator.prepare(region, mob);
        try {
            Node start = nodeEvaluator.getStart();
            if (start == null || targets.isEmpty()) return null;
            return search(start, targets, maxRange, accuracy, (int) (maxVisitedNodes * searchDepthMultiplier));
        } finally {
            nodeEvaluator.done();
        }
    }

    private record Entry(float f, Node node) {
    }

    private Path search(Node start, Set<BlockPos> targets, float maxRange, int accuracy, int budget) {
        PriorityQueue<Entry> open = new PriorityQueue<>((a, b) -> Float.compare(a.f, b.f));
        start.g = 0;
        start.h = bestH(start, targets);
        start.f = start.h;
        start.heapIdx = 0;
        open.add(new Entry(start.f, start));
        Node best = start;
        Node reached = null;
        BlockPos reachedTarget = null;
        int visited = 0;
        while (!open.isEmpty() && visited < budget) {
            Node node = open.poll().node();
            if (node.closed) continue;
            node.closed = true;
            node.heapIdx = -1;
            visited++;
            for (BlockPos t : targets) {
                if (node.distanceManhattan(t) <= accuracy) {
                    reached = node;
                    reachedTarget = t;
                    break;
                }
            }
            if (reached != null) break;
            if (node.h < best.h) best = node;
            if (node.walkedDistance >= maxRange) continue;
            int n = nodeEvaluator.getNeighbors(neighbors, node);
            for (int i = 0; i < n; i++) {
                Node next = neighbors[i];
                if (next.closed || next == start) continue;
                float step = node.distanceTo(next);
                float g = node.g + step + next.costMalus;
                if (next.inOpenSet() && g >= next.g) continue;
                next.cameFrom = node;
                next.walkedDistance = node.walkedDistance + step;
                next.g = g;
                next.h = bestH(next, targets);
                next.f = next.g + next.h;
                // Vanilla's BinaryHeap re-keys a queued node in place, but this stub queues a
                // fresh entry and skips stale ones through the closed check at poll, so heapIdx
                // here only flags open membership and is not a heap slot.
                next.heapIdx = 0;
                open.add(new Entry(next.f, next));
            }
        }
        Node end = reached != null ? reached : best;
        BlockPos target = reachedTarget != null ? reachedTarget : nearest(end, targets);
        List<Node> nodes = new ArrayList<>();
        for (Node n = end; n != null; n = n.cameFrom) nodes.add(n);
        Collections.reverse(nodes);
        return new Path(nodes, target, reached != null);
    }

    private static float bestH(Node node, Set<BlockPos> targets) {
        float h = Float.MAX_VALUE;
        for (BlockPos t : targets) h = Math.min(h, node.distanceTo(t) * 1.5F);
        return h;
    }

    private static BlockPos nearest(Node node, Set<BlockPos> targets) {
        BlockPos best = null;
        float d = Float.MAX_VALUE;
        for (BlockPos t : targets) {
            float dt = node.distanceTo(t);
            if (dt < d) {
                d = dt;
                best = t;
            }
        }
        return best;
    }
}
