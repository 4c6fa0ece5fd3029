// Stand-in for Guard Villagers' mod class (caravansconvoys test host): registers the guard entity type and its attributes.
package tallestegg.guardvillagers;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import tallestegg.guardvillagers.common.entities.Guard;

@Mod(GuardVillagers.MODID)
public class GuardVillagers {
    public static final String MODID = "guardvillagers";

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, MODID);

    public static final Supplier<EntityType<Guard>> GUARD = ENTITY_TYPES.register("guard",
            () -> EntityType.Builder.<Guard>of(Guard::new, MobCategory.MISC).sized(0.6F, 1.95F).build("guard"));

    /**
     * Only the guard entity type and its attributes are registered here, while the real mod also
     * registers items such as the guard spawn egg.
     */
    public GuardVillagers(IEventBus modBus, ModContainer container) {
        ENTITY_TYPES.register(modBus);
        modBus.addListener(EntityAttributeCreationEvent.class, event -> event.put(GUARD.get(), Guard.createAttributes().build()));
    }
}
