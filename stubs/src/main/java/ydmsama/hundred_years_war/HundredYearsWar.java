// Stand-in for Hundred Years War's mod class (caravansconvoys test host): registers the swordsman and siege engineer, their scrolls and the scroll's soldier-data component.
package ydmsama.hundred_years_war;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.SiegeEngineerEntity;
import ydmsama.hundred_years_war.main.entity.entities.SwordsmanEntity;
import ydmsama.hundred_years_war.main.item.BaseScrollItem;

@Mod(HundredYearsWar.MOD_ID)
public class HundredYearsWar {
    public static final String MOD_ID = "hundred_years_war";

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS = DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, MOD_ID);

    /** The soldier NBT a scroll carries (set when a soldier is put back into his scroll). */
    public static final Supplier<DataComponentType<CompoundTag>> ENTITY_DATA = COMPONENTS.register("entity_data",
            () -> DataComponentType.<CompoundTag>builder().build());

    public static final Supplier<EntityType<SwordsmanEntity>> SWORDSMAN = ENTITY_TYPES.register("swordsman",
            () -> EntityType.Builder.<SwordsmanEntity>of(SwordsmanEntity::new, MobCategory.CREATURE).sized(0.6F, 1.95F).build("swordsman"));
    public static final Supplier<EntityType<SiegeEngineerEntity>> SIEGE_ENGINEER = ENTITY_TYPES.register("siege_engineer",
            () -> EntityType.Builder.<SiegeEngineerEntity>of(SiegeEngineerEntity::new, MobCategory.CREATURE).sized(0.6F, 1.95F).build("siege_engineer"));

    public static final Supplier<Item> SWORDSMAN_SCROLL = ITEMS.register("swordsman_scroll",
            () -> new BaseScrollItem(SWORDSMAN, 1, new Item.Properties().stacksTo(16)));
    public static final Supplier<Item> SIEGE_ENGINEER_SCROLL = ITEMS.register("siege_engineer_scroll",
            () -> new BaseScrollItem(SIEGE_ENGINEER, 1, new Item.Properties().stacksTo(16)));

    public HundredYearsWar(IEventBus modBus, ModContainer container) {
        ENTITY_TYPES.register(modBus);
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
        modBus.addListener(EntityAttributeCreationEvent.class, event -> {
            event.put(SWORDSMAN.get(), BaseCombatEntity.createAttributes().build());
            event.put(SIEGE_ENGINEER.get(), BaseCombatEntity.createAttributes().build());
        });
    }
}
