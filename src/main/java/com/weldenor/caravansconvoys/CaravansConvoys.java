/*
 * Mod entry point that declares every registry entry as a deferred holder in static fields and
 * attaches those registers to the mod event bus when NeoForge constructs the mod. It declares the
 * blocks and their items, then the dock block entity type shared by the three dock blocks, the
 * dock menu type and the wagon coach entity type. Holders are only filled once registration has
 * run, so every get() call is deferred into a supplier or an event handler. The constructor also
 * wires creative-tab contents, coach attributes, network registration and sea compatibility setup.
 */
package com.weldenor.caravansconvoys;

import com.weldenor.caravansconvoys.block.CaravanDockBlock;
import com.weldenor.caravansconvoys.block.CaravanDockBlockEntity;
import com.weldenor.caravansconvoys.block.CheckpointBlock;
import com.weldenor.caravansconvoys.block.CheckpointItem;
import com.weldenor.caravansconvoys.block.CreativeDockBlock;
import com.weldenor.caravansconvoys.block.CreativeEndplateBlock;
import com.weldenor.caravansconvoys.block.FreightDockBlock;
import com.weldenor.caravansconvoys.entity.WagonCoachEntity;
import com.weldenor.caravansconvoys.menu.CaravanDockMenu;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Caravans &amp; Convoys mod entry point: registers the blocks, items, dock block entity, dock menu,
 * wagon coach entity, config and network; this class is registration wiring only.
 */
@Mod(CaravansConvoys.MODID)

public class CaravansConvoys {
    public static final String MODID = "caravansconvoys";

    /**
     * Each registerBlock or registerSimpleBlockItem call below only queues an entry until the
     * register is attached to the bus in the constructor.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);

    // Blocks + items.
    public static final DeferredBlock<CaravanDockBlock> CARAVAN_DOCK =
            BLOCKS.registerBlock("caravan_dock", CaravanDockBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5f, 3.0f).sound(SoundType.WOOD).noOcclusion());

    /**
     * Same wooden properties as the caravan dock; noOcclusion stops the block from hiding its
     * neighbours' faces, as suits a shape that does not fill the whole cube.
     */
    public static final DeferredBlock<FreightDockBlock> FREIGHT_DOCK =
            BLOCKS.registerBlock("freight_dock", FreightDockBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5f, 3.0f).sound(SoundType.WOOD).noOcclusion());
    /**
     * The item takes the same name as its block, and registerSimpleBlockItem creates a plain
     * BlockItem around the block holder.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> CARAVAN_DOCK_ITEM =
            ITEMS.registerSimpleBlockItem("caravan_dock", CARAVAN_DOCK);

    public static final DeferredItem<net.minecraft.world.item.BlockItem> FREIGHT_DOCK_ITEM =
            ITEMS.registerSimpleBlockItem("freight_dock", FREIGHT_DOCK);

    public static final DeferredBlock<CheckpointBlock> CHECKPOINT =
            BLOCKS.registerBlock("checkpoint", CheckpointBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5f, 6.0f).sound(SoundType.STONE));
    /**
     * Unlike the docks, the checkpoint uses its own CheckpointItem, built lazily from the resolved
     * block and the item properties the register supplies.
     */
    public static final DeferredItem<CheckpointItem> CHECKPOINT_ITEM =
            ITEMS.registerItem("checkpoint", props -> new CheckpointItem(CHECKPOINT.get(), props));

    /** Creative dock with very high blast resistance. */
    public static final DeferredBlock<CreativeDockBlock> CREATIVE_DOCK =
            BLOCKS.registerBlock("creative_dock", CreativeDockBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(3.0f, 3_600_000.0f).sound(SoundType.WOOD));
    public static final DeferredItem<net.minecraft.world.item.BlockItem> CREATIVE_DOCK_ITEM =
            ITEMS.registerSimpleBlockItem("creative_dock", CREATIVE_DOCK);

    /**
     * Shares the creative dock's 3,600,000 blast resistance but uses stone sounds and a black map
     * colour.
     */
    public static final DeferredBlock<CreativeEndplateBlock> CREATIVE_ENDPLATE =
            BLOCKS.registerBlock("creative_endplate", CreativeEndplateBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(3.0f, 3_600_000.0f).sound(SoundType.STONE));
    public static final DeferredItem<net.minecraft.world.item.BlockItem> CREATIVE_ENDPLATE_ITEM =
            ITEMS.registerSimpleBlockItem("creative_endplate", CREATIVE_ENDPLATE);

    // Block entity (the dock stockpile).
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);
    // Dock menu.
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, MODID);
    /**
     * IMenuTypeExtension.create gives a menu type whose client-side constructor also receives the
     * extra buffer the server sends on opening, so CaravanDockMenu::new must accept that form.
     */
    public static final Supplier<MenuType<CaravanDockMenu>> CARAVAN_DOCK_MENU =
            MENUS.register("caravan_dock", () -> IMenuTypeExtension.create(CaravanDockMenu::new));
    // Traveling entities — the convoy wagon coach.
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, MODID);
    /**
     * MISC keeps the coach out of the monster and animal spawn categories; 0.6 by 1.95 is the
     * hitbox width and height in blocks, and the tracking range of 10 is counted in chunks.
     */
    public static final Supplier<EntityType<WagonCoachEntity>> WAGON_COACH =
            ENTITIES.register("wagon_coach", () -> EntityType.Builder
                            .<WagonCoachEntity>of(WagonCoachEntity::new, MobCategory.MISC)
                            .sized(0.6f, 1.95f)
                            .clientTrackingRange(10)
                            .build("wagon_coach"));

    /**
     * One type serves all three dock blocks, and a dock block is only valid for this type if it is
     * listed here; build(null) passes no data-fixer type.
     */
    public static final Supplier<BlockEntityType<CaravanDockBlockEntity>> CARAVAN_DOCK_BE =
            BLOCK_ENTITIES.register("caravan_dock",
                    () -> BlockEntityType.Builder.of(CaravanDockBlockEntity::new,
                            CARAVAN_DOCK.get(), CREATIVE_DOCK.get(), FREIGHT_DOCK.get()).build(null));

    /**
     * NeoForge injects the mod bus and container; each DeferredRegister must be attached here,
     * during construction, or its entries are never registered and get() on their holders fails.
     */
    public CaravansConvoys(IEventBus modBus, ModContainer modContainer) {
        // Registers the COMMON config built from Config.SPEC, which is loaded on both client and
        // server.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        ENTITIES.register(modBus);
        // Both handlers run later, on mod-bus events that come after registration, so the holders
        // they read are already filled.
        modBus.addListener(this::addToCreativeTab);
        modBus.addListener(this::registerAttributes);
        modBus.addListener(com.weldenor.caravansconvoys.net.Network::register);
        // Runs directly during construction rather than from an event, so it executes before any
        // registry has been filled.
        com.weldenor.caravansconvoys.sea.SeaCompat.init();
    }

    private void registerAttributes(EntityAttributeCreationEvent event) {
        // EntityAttributeCreationEvent only accepts living entity types, and such a type needs an
        // attribute set registered here before any coach can be created.
        event.put(WAGON_COACH.get(), WagonCoachEntity.createAttributes().build());
    }

    private void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Only the vanilla Functional Blocks tab receives the five items, in this order; every
        // other tab is left untouched.
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(CARAVAN_DOCK_ITEM.get());
            event.accept(FREIGHT_DOCK_ITEM.get());
            event.accept(CHECKPOINT_ITEM.get());
            event.accept(CREATIVE_DOCK_ITEM.get());
            event.accept(CREATIVE_ENDPLATE_ITEM.get());
        }
    }
}
