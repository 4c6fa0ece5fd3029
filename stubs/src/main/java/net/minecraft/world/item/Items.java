// Stand-in for Minecraft's Items (caravansconvoys test host): the vanilla items the mod and the stand-ins name, registered into BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item STONE = block(Blocks.STONE);
    public static final Item CHEST = block(Blocks.CHEST);
    /**
     * A plain Item here; Minecraft's comparator is a BlockItem placing the comparator block.
     */
    public static final Item COMPARATOR = register("comparator", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    /**
     * Plain Items with only durability here, unlike Minecraft's SwordItem and AxeItem.
     */
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().durability(250)));
    public static final Item IRON_AXE = register("iron_axe", new Item(new Item.Properties().durability(250)));
    /**
     * A plain Item here; Minecraft's bow is a BowItem that charges and fires arrows.
     */
    public static final Item BOW = register("bow", new Item(new Item.Properties().durability(384)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
    public static final Item OAK_BOAT = register("oak_boat", new BoatItem(false, Boat.Type.OAK, new Item.Properties().stacksTo(1)));
    public static final Item PILLAGER_SPAWN_EGG = register("pillager_spawn_egg",
            new SpawnEggItem(EntityType.PILLAGER, 0x532f36, 0x959b9b, new Item.Properties()));
    public static final Item VINDICATOR_SPAWN_EGG = register("vindicator_spawn_egg",
            new SpawnEggItem(EntityType.VINDICATOR, 0x959b9b, 0x275e61, new Item.Properties()));

    private Items() {
    }

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
    }

    private static <T extends Item> T register(String path, T item) {
        return Registry.register(BuiltInRegistries.ITEM, path, item);
    }
}
