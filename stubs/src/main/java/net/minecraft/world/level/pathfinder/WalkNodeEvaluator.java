// Stand-in for Minecraft's WalkNodeEvaluator (caravansconvoys test host): ground moves — walk, step up one block, drop a few, wade water.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

public class WalkNodeEvaluator extends NodeEvaluator {
    private static final int MAX_DROP = 3;
    private static final int[][] ORTHO = {{0, 1}, {-1, 0}, {1, 0}, {0, -1}};
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    @Override
    public Node getStart() {
        int x = Mth.floor(mob.getX());
        int y = Mth.floor(mob.getY());
        int z = Mth.floor(mob.getZ());
        // A rider sits above its mount: sink to the first cell that has something to stand on.
        for (int i = 0; i < 8 && !hasFloor(x, y, z); i++) y--;
        for (int i = 0; i < 2 && !clear(x, y, z); i++) y++;
        Node start = getNode(x, y, z);
        start.type = PathType.WALKABLE;
        return start;
    }

    @Override
    public int getNeighbors(Node[] neighbors, Node node) {
        int count = 0;
        Node[] ortho = new Node[4];
        for (int i = 0; i < 4; i++) {
            Node n = findAccepted(node.x + ORTHO[i][0], node.y, node.z + ORTHO[i][1]);
            ortho[i] = n;
            if (n != null && !n.closed) neighbors[count++] = n;
        }
        // diagonals only when both orthogonal steps beside them are open at the same height
        for (int a = 0; a < 4; a++) {
            for (int b = a + 1; b < 4; b++) {
                int dx = ORTHO[a][0] + ORTHO[b][0], dz = ORTHO[a][1] + ORTHO[b][1];
                if (dx == 0 || dz == 0 || ortho[a] == null || ortho[b] == null) continue;
                if (ortho[a].y != node.y || ortho[b].y != node.y) continue;
                Node n = findAccepted(node.x + dx, node.y, node.z + dz);
                if (n != null && n.y == node.y && !n.closed) neighbors[count++] = n;
            }
        }
        return count;
    }

    /** The node a walker reaches moving into column (x,z) from height y, or null when it can't. */
    private Node findAccepted(int x, int y, int z) {
        if (standable(x, y, z)) return accept(x, y, z);
        if (standable(x, y + 1, z) && clear(x, y + 1, z)) return accept(x, y + 1, z);
        if (!clear(x, y, z)) return null;
        for (int d = 1; d <= MAX_DROP; d++) {
            if (!clear(x, y - d, z)) return null;
            if (standable(x, y - d, z)) return accept(x, y - d, z);
        }
        return null;
    }

    private Node accept(int x, int y, int z) {
        Node n = getNode(x, y, z);
        n.type = isWater(x, y, z) ? PathType.WATER : PathType.WALKABLE;
        n.costMalus = Math.max(n.costMalus, n.type.getMalus());
        return n;
    }

    private boolean standable(int x, int y, int z) {
        return clear(x, y, z) && hasFloor(x, y, z);
    }

    private boolean hasFloor(int x, int y, int z) {
        return solid(x, y - 1, z) || isWater(x, y, z) || isWater(x, y - 1, z);
    }

    /** The entity's whole footprint, feet to head, is free of colliding blocks. */
    private boolean clear(int x, int y, int z) {
        int x0 = x - (entityWidth - 1) / 2, z0 = z - (entityDepth - 1) / 2;
        for (int dx = 0; dx < Math.max(1, entityWidth); dx++)
            for (int dz = 0; dz < Math.max(1, entityDepth); dz++)
                for (int dy = 0; dy < Math.max(1, entityHeight); dy++)
                    if (solid(x0 + dx, y + dy, z0 + dz)) return false;
        return true;
    }

    private boolean solid(int x, int y, int z) {
        cursor.set(x, y, z);
        BlockState state = currentContext.getBlockState(cursor);
        return !state.getCollisionShape(currentContext.level().getLevel(), cursor).isEmpty();
    }

    private boolean isWater(int x, int y, int z) {
        cursor.set(x, y, z);
        return currentContext.getBlockState(cursor).getFluidState().is(FluidTags.WATER);
    }
}
