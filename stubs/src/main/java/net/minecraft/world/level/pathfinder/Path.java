// Stand-in for Minecraft's Path (caravansconvoys test host): the node list a PathFinder found, with a cursor.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public void advance() {
        nextNodeIndex++;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public Node getNode(int index) {
        return nodes.get(index);
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public BlockPos getNextNodePos() {
        return nodes.get(nextNodeIndex).asBlockPos();
    }

    /** Where the entity's feet should go for the next node: the cell's bottom centre. */
    public Vec3 getNextEntityPos(Entity entity) {
        Node n = nodes.get(nextNodeIndex);
        return new Vec3(n.x + 0.5, n.y, n.z + 0.5);
    }

    public BlockPos getTarget() {
        return target;
    }

    public boolean canReach() {
        return reached;
    }

    @Override
    public String toString() {
        return "Path(length=" + nodes.size() + ")";
    }
}
