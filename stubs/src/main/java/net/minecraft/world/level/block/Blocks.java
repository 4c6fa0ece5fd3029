// Stand-in for Minecraft's Blocks (caravansconvoys test host): the vanilla blocks the mod and tests name, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    /**
     * A plain full block with wood's map colour here; Minecraft's dirt path is its own
     * lower-than-full block class with dirt's map colour and grass sounds.
     */
    public static final Block DIRT_PATH = register("dirt_path", new Block(Properties.of().mapColor(MapColor.WOOD).strength(0.65F)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER).noCollission().strength(100.0F)));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD)));
    // paving stones
    public static final Block COBBLESTONE = stone("cobblestone");
    public static final Block MOSSY_COBBLESTONE = stone("mossy_cobblestone");
    public static final Block COBBLED_DEEPSLATE = stone("cobbled_deepslate");
    public static final Block STONE_BRICKS = stone("stone_bricks");
    public static final Block MOSSY_STONE_BRICKS = stone("mossy_stone_bricks");
    public static final Block CRACKED_STONE_BRICKS = stone("cracked_stone_bricks");
    public static final Block CHISELED_STONE_BRICKS = stone("chiseled_stone_bricks");
    public static final Block SMOOTH_STONE = stone("smooth_stone");
    public static final Block BRICKS = stone("bricks");
    public static final Block POLISHED_ANDESITE = stone("polished_andesite");
    public static final Block POLISHED_DIORITE = stone("polished_diorite");
    public static final Block POLISHED_GRANITE = stone("polished_granite");
    public static final Block DEEPSLATE_BRICKS = stone("deepslate_bricks");
    public static final Block CRACKED_DEEPSLATE_BRICKS = stone("cracked_deepslate_bricks");
    public static final Block DEEPSLATE_TILES = stone("deepslate_tiles");
    public static final Block CRACKED_DEEPSLATE_TILES = stone("cracked_deepslate_tiles");
    public static final Block POLISHED_DEEPSLATE = stone("polished_deepslate");
    public static final Block CHISELED_DEEPSLATE = stone("chiseled_deepslate");
    public static final Block BLACKSTONE = stone("blackstone");
    public static final Block POLISHED_BLACKSTONE = stone("polished_blackstone");
    public static final Block POLISHED_BLACKSTONE_BRICKS = stone("polished_blackstone_bricks");
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = stone("cracked_polished_blackstone_bricks");
    public static final Block CHISELED_POLISHED_BLACKSTONE = stone("chiseled_polished_blackstone");
    public static final Block GILDED_BLACKSTONE = stone("gilded_blackstone");
    public static final Block NETHER_BRICKS = stone("nether_bricks");
    public static final Block RED_NETHER_BRICKS = stone("red_nether_bricks");
    public static final Block CHISELED_NETHER_BRICKS = stone("chiseled_nether_bricks");
    public static final Block CRACKED_NETHER_BRICKS = stone("cracked_nether_bricks");
    public static final Block SANDSTONE = stone("sandstone");
    public static final Block SMOOTH_SANDSTONE = stone("smooth_sandstone");
    public static final Block CUT_SANDSTONE = stone("cut_sandstone");
    public static final Block CHISELED_SANDSTONE = stone("chiseled_sandstone");
    public static final Block RED_SANDSTONE = stone("red_sandstone");
    public static final Block SMOOTH_RED_SANDSTONE = stone("smooth_red_sandstone");
    public static final Block CUT_RED_SANDSTONE = stone("cut_red_sandstone");
    public static final Block CHISELED_RED_SANDSTONE = stone("chiseled_red_sandstone");
    public static final Block PACKED_MUD = stone("packed_mud");
    public static final Block MUD_BRICKS = stone("mud_bricks");
    public static final Block QUARTZ_BLOCK = stone("quartz_block");
    public static final Block SMOOTH_QUARTZ = stone("smooth_quartz");
    public static final Block QUARTZ_BRICKS = stone("quartz_bricks");
    public static final Block CHISELED_QUARTZ_BLOCK = stone("chiseled_quartz_block");
    // planks
    public static final Block OAK_PLANKS = planks("oak_planks");
    public static final Block SPRUCE_PLANKS = planks("spruce_planks");
    public static final Block BIRCH_PLANKS = planks("birch_planks");
    public static final Block JUNGLE_PLANKS = planks("jungle_planks");
    public static final Block ACACIA_PLANKS = planks("acacia_planks");
    public static final Block DARK_OAK_PLANKS = planks("dark_oak_planks");
    public static final Block MANGROVE_PLANKS = planks("mangrove_planks");
    public static final Block CHERRY_PLANKS = planks("cherry_planks");
    public static final Block BAMBOO_PLANKS = planks("bamboo_planks");
    public static final Block BAMBOO_MOSAIC = planks("bamboo_mosaic");
    public static final Block CRIMSON_PLANKS = planks("crimson_planks");
    public static final Block WARPED_PLANKS = planks("warped_planks");

    private Blocks() {
    }

    /**
     * Every paving block shares stone's strength (1.5, 6.0) and map colour here, whereas Minecraft
     * gives many their own, such as sandstone's 0.8 or deepslate bricks' 3.5.
     */
    private static Block stone(String path) {
        return register(path, new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    }

    /**
     * All planks share oak's properties here; Minecraft gives each wood its own map colour, and
     * cherry, bamboo and the nether planks their own sound sets.
     */
    private static Block planks(String path) {
        return register(path, new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD)));
    }

    public static Block register(String path, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, path, block);
    }
}
