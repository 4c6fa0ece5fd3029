// Stand-in for Trotting Wagons' mod class (caravansconvoys test host): registers the supply wagon (item and entity) and the horse whip.
package net.favouriteless.trotting_wagons;

import java.util.function.Supplier;

import net.favouriteless.trotting_wagons.common.entities.SupplyWagon;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers a supply wagon entity type sized 2.0 by 1.6 and two plain items that stack to one; the
 * constructor adds both deferred registers to the mod bus.
 */
@Mod(TrottingWagons.MOD_ID)
public class TrottingWagons {
    public static final String MOD_ID = "trotting_wagons";

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);

    public static final Supplier<EntityType<SupplyWagon>> SUPPLY_WAGON = ENTITY_TYPES.register("supply_wagon",
            () -> EntityType.Builder.<SupplyWagon>of(SupplyWagon::new, MobCategory.MISC).sized(2.0F, 1.6F).clientTrackingRange(10).build("supply_wagon"));

    public static final Supplier<Item> SUPPLY_WAGON_ITEM = ITEMS.register("supply_wagon", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> HORSE_WHIP = ITEMS.register("horse_whip", () -> new Item(new Item.Properties().stacksTo(1)));

    public TrottingWagons(IEventBus modBus, ModContainer container) {
        ENTITY_TYPES.register(modBus);
        ITEMS.register(modBus);
    }
}
