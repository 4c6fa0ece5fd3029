// Stand-in for Minecraft's Path (caravansconvoys test host): the node list a PathFinder found, with a cursor.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final float distToTarget;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
        this.distToTarget = nodes.isEmpty() ? Float.MAX_VALUE : nodes.get(nodes.size() - 1).distanceManhattan(target);
    }

    public void advance() {
        nextNodeIndex++;
    }

    public boolean notStarted() {
        return nextNodeIndex <= 0;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public Node getEndNode() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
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

    public void setNextNodeIndex(int index) {
        this.nextNodeIndex = index;
    }

    public Node getNextNode() {
        return nodes.get(nextNodeIndex);
    }

    public BlockPos getNextNodePos() {
        return nodes.get(nextNodeIndex).asBlockPos();
    }

    public BlockPos getNodePos(int index) {
        return nodes.get(index).asBlockPos();
    }

    /** Where the entity's feet should go for the next node: the cell's bottom centre. */
    public Vec3 getNextEntityPos(Entity entity) {
        Node n = nodes.get(nextNodeIndex);
        return new Vec3(n.x + 0.5, n.y, n.z + 0.5);
    }

    public BlockPos getTarget() {
        return target;
    }

    public float getDistToTarget() {
        return distToTarget;
    }

    public boolean canReach() {
        return reached;
    }

    @Override
    public String toString() {
        return "Path(length=" + nodes.size() + ")";
    }
}
