// Stand-in for Small Ships' mod class (caravansconvoys test host): registers the cog, the galley, their items, cannon balls and the hold's menu type with its screen.
package com.talhanation.smallships;

import com.talhanation.smallships.client.ShipContainerScreen;
import com.talhanation.smallships.world.entity.projectile.CannonBallEntity;
import com.talhanation.smallships.world.entity.ship.Cog;
import com.talhanation.smallships.world.entity.ship.ContainerShip;
import com.talhanation.smallships.world.entity.ship.Galley;
import com.talhanation.smallships.world.item.ShipItem;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(SmallShips.MOD_ID)
public class SmallShips {
    public static final String MOD_ID = "smallships";

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, MOD_ID);

    /**
     * Only the cog and galley are registered; the real Small Ships also has other ships, such as
     * the brigg and drakkar.
     */
    public static final Supplier<EntityType<Cog>> COG = ENTITY_TYPES.register("cog",
            () -> EntityType.Builder.<Cog>of(Cog::new, MobCategory.MISC).sized(3.0F, 2.0F).clientTrackingRange(10).build("cog"));
    public static final Supplier<EntityType<Galley>> GALLEY = ENTITY_TYPES.register("galley",
            () -> EntityType.Builder.<Galley>of(Galley::new, MobCategory.MISC).sized(3.0F, 2.0F).clientTrackingRange(10).build("galley"));
    public static final Supplier<EntityType<CannonBallEntity>> CANNON_BALL_ENTITY = ENTITY_TYPES.register("cannon_ball",
            () -> EntityType.Builder.<CannonBallEntity>of(CannonBallEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).clientTrackingRange(4).build("cannon_ball"));

    public static final Supplier<ShipItem> COG_ITEM = ITEMS.register("cog", () -> new ShipItem(COG, new Item.Properties()));
    public static final Supplier<ShipItem> GALLEY_ITEM = ITEMS.register("galley", () -> new ShipItem(GALLEY, new Item.Properties()));
    public static final Supplier<Item> CANNON_BALL = ITEMS.register("cannon_ball", () -> new Item(new Item.Properties()));

    public static final Supplier<MenuType<ContainerShip.HoldMenu>> SHIP_CONTAINER =
            MENUS.register("ship_container", () -> IMenuTypeExtension.create(ContainerShip.HoldMenu::new));

    public SmallShips(IEventBus modBus, ModContainer container) {
        ENTITY_TYPES.register(modBus);
        ITEMS.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(RegisterMenuScreensEvent.class, event -> event.register(SHIP_CONTAINER.get(), ShipContainerScreen::new));
    }
}
