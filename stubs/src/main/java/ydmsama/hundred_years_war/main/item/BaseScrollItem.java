// Stand-in for Hundred Years War's BaseScrollItem (caravansconvoys test host): a scroll naming the soldier it summons, his tier and any stored soldier data.
package ydmsama.hundred_years_war.main.item;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import ydmsama.hundred_years_war.HundredYearsWar;

public class BaseScrollItem extends Item {
    private final Supplier<? extends EntityType<?>> entityType;
    private final int equipmentLevel;

    public BaseScrollItem(Supplier<? extends EntityType<?>> entityType, int equipmentLevel, Properties properties) {
        super(properties);
        this.entityType = entityType;
        this.equipmentLevel = equipmentLevel;
    }

    public EntityType<?> getEntityType() { return entityType.get(); }

    public int getEquipmentLevel() { return equipmentLevel; }

    /** The soldier's saved data kept on the stack (a copy), or null for a fresh scroll. */
    @Nullable
    public CompoundTag getEntityDataFromItem(ItemStack stack) {
        CompoundTag data = stack.get(HundredYearsWar.ENTITY_DATA.get());
        return data == null ? null : data.copy();
    }
}
