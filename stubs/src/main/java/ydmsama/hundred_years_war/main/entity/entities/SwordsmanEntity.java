// Stand-in for Hundred Years War's swordsman (caravansconvoys test host): a foot soldier who carries an iron sword from tier 1 up.
package ydmsama.hundred_years_war.main.entity.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class SwordsmanEntity extends BaseCombatEntity {
    public SwordsmanEntity(EntityType<? extends SwordsmanEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void equip(int level) {
        setItemSlot(EquipmentSlot.MAINHAND, level > 0 ? new ItemStack(Items.IRON_SWORD) : ItemStack.EMPTY);
    }
}
