/*
 * Shapes the walking pathfinder's costs so caravans prefer roads, gentle slopes and dry ground.
 * prepare runs once per path: it reads the config into per-path fields, decides whether shaping is
 * active and clears the floor cache. getNeighbors then takes the default neighbours and adds to
 * each node's costMalus from its floor kind and height change. Floor kinds are found by kindAt,
 * which reads the block under the feet and caches the result, so the many overlapping neighbour
 * probes read each floor block only once. isRoadFloor is a static, uncached check that callers can
 * use with any world.
 */
package com.weldenor.caravansconvoys.entity;

import com.weldenor.caravansconvoys.Config;
import com.weldenor.caravansconvoys.compat.Waters;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * Walk-path A* cost shaping for caravans:
 * - elevation cost: climbing or descending off-road adds cost per block of height change.
 * - road weight: off-road nodes pay a tax (reduced next to a road), road nodes pay a small
 *   centering bias, so A* prefers following roads.
 * - water cost: water nodes pay an extra penalty.
 */
public class CaravanNodeEvaluator extends WalkNodeEvaluator {

    /** Vanilla solid blocks that count as paving. */
    private static final Set<Block> PAVING = Set.of(
        Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE, Blocks.COBBLED_DEEPSLATE,
        Blocks.STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS,
        Blocks.CHISELED_STONE_BRICKS, Blocks.SMOOTH_STONE, Blocks.BRICKS,
        Blocks.POLISHED_ANDESITE, Blocks.POLISHED_DIORITE, Blocks.POLISHED_GRANITE,
        Blocks.DEEPSLATE_BRICKS, Blocks.CRACKED_DEEPSLATE_BRICKS, Blocks.DEEPSLATE_TILES,
        Blocks.CRACKED_DEEPSLATE_TILES, Blocks.POLISHED_DEEPSLATE, Blocks.CHISELED_DEEPSLATE,
        Blocks.BLACKSTONE, Blocks.POLISHED_BLACKSTONE, Blocks.POLISHED_BLACKSTONE_BRICKS,
        Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS, Blocks.CHISELED_POLISHED_BLACKSTONE,
        Blocks.GILDED_BLACKSTONE, Blocks.NETHER_BRICKS, Blocks.RED_NETHER_BRICKS,
        Blocks.CHISELED_NETHER_BRICKS, Blocks.CRACKED_NETHER_BRICKS,
        Blocks.SANDSTONE, Blocks.SMOOTH_SANDSTONE, Blocks.CUT_SANDSTONE, Blocks.CHISELED_SANDSTONE,
        Blocks.RED_SANDSTONE, Blocks.SMOOTH_RED_SANDSTONE, Blocks.CUT_RED_SANDSTONE,
        Blocks.CHISELED_RED_SANDSTONE,
        Blocks.PACKED_MUD, Blocks.MUD_BRICKS,
        Blocks.QUARTZ_BLOCK, Blocks.SMOOTH_QUARTZ, Blocks.QUARTZ_BRICKS, Blocks.CHISELED_QUARTZ_BLOCK,
        // planks
        Blocks.OAK_PLANKS, Blocks.SPRUCE_PLANKS, Blocks.BIRCH_PLANKS, Blocks.JUNGLE_PLANKS,
        Blocks.ACACIA_PLANKS, Blocks.DARK_OAK_PLANKS, Blocks.MANGROVE_PLANKS, Blocks.CHERRY_PLANKS,
        Blocks.BAMBOO_PLANKS, Blocks.BAMBOO_MOSAIC, Blocks.CRIMSON_PLANKS, Blocks.WARPED_PLANKS
    );
    /**
     * Per missing orthogonal road neighbour on a road node; two neighbours gives 0.35 * 2 = 0.7.
     */
    private static final float CENTER_BIAS = 0.35F;
    /**
     * Per road block among the eight neighbours of an off-road node, capped at three quarters of
     * the tax.
     */
    private static final float SHOULDER_RELIEF = 0.6F;
    /** Multiplier applied to the off-road tax. */
    private static final float DETOUR_COST = 2.5F;

    /**
     * Shared scratch position, so isWater and kindAt overwrite each other's value and only the
     * current read uses it.
     */
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
    // floor classification cache (see kindAt): 0 unknown, 1 other, 2 path block, 3 paving;
    // keyed by the floor block position, cleared in prepare
    private final Long2ByteOpenHashMap floorKinds = new Long2ByteOpenHashMap();
    /** Via Romana's road-floor tag; empty if that mod isn't loaded. */
    private static final TagKey<Block> VIA_ROMANA_PATH =
        TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("via_romana", "path_block"));
    /** Our tag for blocks treated like dirt paths. */
    private static final TagKey<Block> PATH_BLOCKS =
        TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("caravansconvoys", "paths"));
    /** Our tag for blocks treated as paving. */
    private static final TagKey<Block> ROAD_BLOCKS =
        TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("caravansconvoys", "roads"));

    private float elevationPenalty, descentPenalty, offRoadTax, waterTax;
    /**
     * How many orthogonal road neighbours paving needs to count as road.
     */
    private int need;
    /**
     * False when no cost is configured, in which case getNeighbors returns the default nodes
     * unchanged.
     */
    private boolean active;

    @Override
    public void prepare(PathNavigationRegion region, Mob mob) {
        super.prepare(region, mob);
        // treat the mob as at least 2x2 blocks
        this.entityWidth = Math.max(this.entityWidth, 2);
        this.entityDepth = Math.max(this.entityDepth, 2);
        // clear the per-path floor classification cache
        floorKinds.clear();
        elevationPenalty = (float) Config.ELEVATION_PENALTY.get().doubleValue();
        descentPenalty = (float) Config.DESCENT_PENALTY.get().doubleValue();
        double mult = Config.ROAD_SURFACE_MULT.get();
        double roadSpeed = Config.ROAD_SPEED_MULT.get();
        // off-road tax: the larger of the surface-mult penalty and the road speed gain
        float surfaceTax = mult < 1 ? (float) (1.0 / Math.max(0.05, mult) - 1.0) : 0;
        float speedTax = roadSpeed > 1 ? (float) (roadSpeed - 1.0) : 0;
        // Example: a surface tax of 1 and a road speed of 1.5 (a tax of 0.5) give max(1, 0.5) *
        // 2.5 = 2.5.
        offRoadTax = Math.max(surfaceTax, speedTax) * DETOUR_COST;
        waterTax = (float) Config.WATER_PENALTY.get().doubleValue();
        // the node itself is one road block, so need only (ROAD_MIN_RUN-1) more road neighbours
        need = Math.max(0, Config.ROAD_MIN_RUN.get() - 1);
        active = elevationPenalty > 0 || offRoadTax > 0 || waterTax > 0;
    }

    @Override
    public int getNeighbors(Node[] neighbors, Node node) {
        // The default evaluator fills the array, and only the first count entries are valid.
        int count = super.getNeighbors(neighbors, node);
        if (!active) return count;
        for (int i = 0; i < count; i++) {
            Node n = neighbors[i];
            byte kind = kindAt(n.x, n.y, n.z);
            boolean dirtPath = kind == 2;      // is path block
            boolean paving = kind == 3;        // is paving block
            // paving only counts as road with enough orthogonal road neighbours
            int orthoRoad = (dirtPath || paving) ? roadNeighbours(n.x, n.y, n.z) : 0;
            // Dirt paths always count as road. Paving only counts when enough orthogonal floors
            // are also road, so a single paved block in a field is treated as off-road.
            boolean road = dirtPath || (paving && orthoRoad >= need);
            // water nodes are taxed whether on road or not
            if (waterTax > 0 && isWater(n.x, n.y, n.z)) n.costMalus += waterTax;
            // The height change is measured from the parent node, so the cost depends on the
            // direction the node is reached from.
            int climb = n.y - node.y;
            if (elevationPenalty > 0 && !road) {
                // Example: with an elevation cost of 1, a one-block climb adds 1, and a one-block
                // drop with a descent penalty of 0.5 adds 0.5. Road nodes skip both.
                if (climb > 0) n.costMalus += elevationPenalty * climb;
                else if (climb < 0) n.costMalus += elevationPenalty * descentPenalty * (-climb);
            }
            // Water and elevation costs are already added above, so skipping here leaves them in
            // place.
            if (offRoadTax <= 0) continue; // no off-road tax configured
            if (road) {
                // A node with all four orthogonal neighbours on road pays nothing, and one with
                // none pays 1.4.
                n.costMalus += CENTER_BIAS * (4 - orthoRoad); // prefer nodes in the middle of the road
            } else {
                // nodes beside a road pay less
                int touch = roadNeighboursDiag(n.x, n.y, n.z);
                // Example: with a tax of 2.5 and two road blocks nearby, the relief is min(1.2,
                // 1.875) = 1.2, so the node pays 1.3.
                float relief = touch > 0 ? Math.min(SHOULDER_RELIEF * touch, offRoadTax * 0.75F) : 0;
                n.costMalus += offRoadTax - relief;
            }
        }
        return count;
    }

    private boolean isWater(int x, int feetY, int z) {
        probe.set(x, feetY, z);
        // Reads the fluid in the feet block itself.
        return Waters.is(currentContext.getBlockState(probe).getFluidState());
    }

    /** Floor classification at (x, feetY-1, z): 2 = path block, 3 = paving, 1 = other.
     *  Cached per path in floorKinds (cleared in prepare). */
    private byte kindAt(int x, int feetY, int z) {
        // The cache key is the floor position, so a node and a node one block lower can share a
        // neighbouring entry only when their floors match.
        long key = BlockPos.asLong(x, feetY - 1, z);
        byte kind = floorKinds.get(key);
        // A get on a missing key returns fastutil's default of 0, so 0 means "not cached yet" and
        // is never stored.
        if (kind == 0) {
            probe.set(x, feetY - 1, z);
            Block floor = currentContext.getBlockState(probe).getBlock();
            // Path-block tests run first, so a block that is both a path and paving is classed as
            // a path.
            kind = isPathBlock(floor) ? (byte) 2 : isPavingBlock(floor) ? (byte) 3 : (byte) 1;
            floorKinds.put(key, kind);
        }
        return kind;
    }

    /** Orthogonal neighbours (0-4) whose floor is a path block or paving. */
    private int roadNeighbours(int x, int feetY, int z) {
        int n = 0;
        // Counts neighbours at the same foot height only, so road on a step up or down is not
        // counted.
        if (kindAt(x + 1, feetY, z) >= 2) n++;
        if (kindAt(x - 1, feetY, z) >= 2) n++;
        if (kindAt(x, feetY, z + 1) >= 2) n++;
        if (kindAt(x, feetY, z - 1) >= 2) n++;
        return n;
    }

    private int roadNeighboursDiag(int x, int feetY, int z) {
        int n = 0;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // Skips the centre cell, so the count is 0 to 8.
            if ((dx != 0 || dz != 0) && kindAt(x + dx, feetY, z + dz) >= 2) n++;
        }
        return n;
    }

    /** A dirt path or a block in the {@link #PATH_BLOCKS} tag. */
    private static boolean isPathBlock(Block floor) {
        // The dirt path is checked directly so it counts even without the tag.
        return floor == Blocks.DIRT_PATH || floor.builtInRegistryHolder().is(PATH_BLOCKS);
    }

    /** A paved floor: vanilla paving, the {@link #ROAD_BLOCKS} tag, or Via Romana's tagged
     *  path block when {@link Config#VIA_ROMANA_ROADS} is on. */
    private static boolean isPavingBlock(Block floor) {
        if (PAVING.contains(floor)) return true;
        if (floor.builtInRegistryHolder().is(ROAD_BLOCKS)) return true;
        // The config is read on every uncached call, so toggling it takes effect on the next
        // classification.
        return Config.VIA_ROMANA_ROADS.get() && floor.builtInRegistryHolder().is(VIA_ROMANA_PATH);
    }

    /** True if {@code world}'s block just below (x,feetY,z) is a path block or paving. */
    public static boolean isRoadFloor(BlockGetter world, int x, int feetY, int z) {
        // Does not apply the paving neighbour rule, so any single paving block counts here, unlike
        // in getNeighbors.
        Block floor = world.getBlockState(new BlockPos(x, feetY - 1, z)).getBlock();
        return isPathBlock(floor) || isPavingBlock(floor);
    }
}
