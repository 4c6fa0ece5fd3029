// Stand-in for MCA Reborn's mod class (caravansconvoys test host): registers the MCA villager entity type and its attributes.
package net.conczin.mca;

import java.util.function.Supplier;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(MCA.MOD_ID)
public class MCA {
    public static final String MOD_ID = "mca";

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);

    /**
     * Only the male villager type is registered in this stub, while MCA also registers a female
     * villager type.
     */
    public static final Supplier<EntityType<VillagerEntityMCA>> MALE_VILLAGER = ENTITY_TYPES.register("male_villager",
            () -> EntityType.Builder.<VillagerEntityMCA>of(VillagerEntityMCA::new, MobCategory.CREATURE).sized(0.6F, 1.95F).build("male_villager"));

    public MCA(IEventBus modBus, ModContainer container) {
        ENTITY_TYPES.register(modBus);
        modBus.addListener(EntityAttributeCreationEvent.class,
                event -> event.put(MALE_VILLAGER.get(), VillagerEntityMCA.createAttributes().build()));
    }
}
