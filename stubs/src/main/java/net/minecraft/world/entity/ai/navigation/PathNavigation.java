// Stand-in for Minecraft's PathNavigation (caravansconvoys test host): plans paths with its PathFinder and walks the mob along them.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    private static final int REGION_MARGIN = 8;
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected NodeEvaluator nodeEvaluator;
    private final PathFinder pathFinder;
    private float maxVisitedNodesMultiplier = 1.0F;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = createPathFinder(Mth.floor(followRange() * 16.0));
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    protected abstract boolean canUpdatePath();

    private double followRange() {
        try {
            return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        } catch (RuntimeException e) {
            // A mob without FOLLOW_RANGE falls back to 16 here, for both the node budget and the
            // search range. In Minecraft the attribute lookup throws.
            return 16.0;
        }
    }

    public void setMaxVisitedNodesMultiplier(float multiplier) {
        this.maxVisitedNodesMultiplier = multiplier;
    }

    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(Set.of(BlockPos.containing(x, y, z)), accuracy);
    }

    public Path createPath(BlockPos pos, int accuracy) {
        return createPath(Set.of(pos), accuracy);
    }

    public Path createPath(Entity entity, int accuracy) {
        return createPath(Set.of(entity.blockPosition()), accuracy);
    }

    public Path createPath(Set<BlockPos> targets, int accuracy) {
        if (targets.isEmpty() || !canUpdatePath()) return null;
        float range = (float) followRange();
        BlockPos start = mob.blockPosition();
        int r = (int) range + REGION_MARGIN;
        PathNavigationRegion region = new PathNavigationRegion(level, start.offset(-r, -r, -r), start.offset(r, r, r));
        return pathFinder.findPath(region, mob, targets, range, accuracy, maxVisitedNodesMultiplier);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity, 1), speed);
    }

    public boolean moveTo(Path path, double speed) {
        if (path == null || path.getNodeCount() == 0) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        return true;
    }

    public Path getPath() {
        return path;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public void stop() {
        this.path = null;
    }

    /** Steps the mob toward the next node: horizontal speed is its MOVEMENT_SPEED times the speed modifier. */
    public void tick() {
        if (isDone()) return;
        Vec3 pos = mob.position();
        double reach = Math.max(0.5, mob.getBbWidth() / 2.0);
        while (!path.isDone()) {
            Vec3 n = path.getNextEntityPos(mob);
            double dx = n.x - pos.x, dz = n.z - pos.z;
            if (dx * dx + dz * dz < reach * reach && Math.abs(n.y - pos.y) < 1.0) path.advance();
            else break;
        }
        if (path.isDone()) {
            mob.setDeltaMovement(Vec3.ZERO);
            return;
        }
        Vec3 n = path.getNextEntityPos(mob);
        double dx = n.x - pos.x, dz = n.z - pos.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        double speed;
        try {
            speed = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier;
        } catch (RuntimeException e) {
            // A mob without MOVEMENT_SPEED moves at 0.25 times the modifier here, where
            // Minecraft's attribute lookup would throw.
            speed = 0.25 * speedModifier;
        }
        double step = Math.min(speed, dist);
        double mx = dist > 1.0E-6 ? dx / dist * step : 0.0;
        double mz = dist > 1.0E-6 ? dz / dist * step : 0.0;
        // a little downward push keeps the mob grounded, so Entity.move may step it up a block
        double my = n.y < pos.y ? Math.max(n.y - pos.y, -0.5) : -0.08;
        if (dist > 1.0E-6) mob.setYRot((float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F);
        Vec3 motion = new Vec3(mx, my, mz);
        mob.setDeltaMovement(motion);
        // The mob is turned and moved directly here. Minecraft's tick only hands the next node to
        // the mob's MoveControl, leaves the motion to the mob's own travel, and checks whether the
        // mob is stuck.
        mob.move(MoverType.SELF, motion);
    }
}
