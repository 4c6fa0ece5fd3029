// Stand-in for Minecraft's DefaultAttributes (caravansconvoys test host): attribute suppliers by living entity type (vanilla ones here, mod ones from EntityAttributeCreationEvent).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Vindicator;

public class DefaultAttributes {
    /** Filled with the vanilla types here; the launcher hands this map to EntityAttributeCreationEvent. */
    public static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityType.ARMOR_STAND, LivingEntity.createLivingAttributes().build());
        SUPPLIERS.put(EntityType.HORSE, AbstractHorse.createBaseHorseAttributes().build());
        SUPPLIERS.put(EntityType.SKELETON_HORSE, AbstractHorse.createBaseHorseAttributes().add(Attributes.MAX_HEALTH, 15.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2).build());
        SUPPLIERS.put(EntityType.PILLAGER, Pillager.createAttributes().build());
        SUPPLIERS.put(EntityType.VINDICATOR, Vindicator.createAttributes().build());
        SUPPLIERS.put(EntityType.PLAYER, LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_SPEED).build());
    }

    @Nullable
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        return SUPPLIERS.get(type);
    }
}
