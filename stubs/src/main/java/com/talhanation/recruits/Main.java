// Stand-in for Recruits' mod class (caravansconvoys test host): registers the recruit entity type and its attributes.
package com.talhanation.recruits;

import java.util.function.Supplier;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(Main.MOD_ID)
public class Main {
    public static final String MOD_ID = "recruits";

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);

    /**
     * Only the basic recruit is registered here; the real Recruits mod also registers its other
     * recruit types.
     */
    public static final Supplier<EntityType<RecruitEntity>> RECRUIT = ENTITY_TYPES.register("recruit",
            () -> EntityType.Builder.<RecruitEntity>of(RecruitEntity::new, MobCategory.CREATURE).sized(0.6F, 1.95F).build("recruit"));

    public Main(IEventBus modBus, ModContainer container) {
        ENTITY_TYPES.register(modBus);
        modBus.addListener(EntityAttributeCreationEvent.class,
                event -> event.put(RECRUIT.get(), AbstractRecruitEntity.createAttributes().build()));
    }
}
