// Stand-in for Trotting Wagons' AbstractInventoryWagon (caravansconvoys test host): a wagon with a 27-slot cargo bed, saved with the entity.
package net.favouriteless.trotting_wagons.common.entities.base;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Keeps 27 cargo slots, saved as an Items list of non-empty stacks tagged with their Slot; loading
 * clears every slot first and skips slot numbers outside 0..26.
 */
public abstract class AbstractInventoryWagon extends AbstractWagon {
    private final ItemStackHandler items = new ItemStackHandler(27);

    protected AbstractInventoryWagon(EntityType<? extends AbstractInventoryWagon> type, Level level) {
        super(type, level);
    }

    /** The cargo bed. */
    public IItemHandler getItems() { return items; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        for (int i = 0; i < items.getSlots(); i++) items.setStackInSlot(i, ItemStack.EMPTY);
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getInt("Slot");
            if (slot >= 0 && slot < items.getSlots()) items.setStackInSlot(slot, ItemStack.parseOptional(registryAccess(), entry));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        ListTag list = new ListTag();
        for (int i = 0; i < items.getSlots(); i++) {
            ItemStack stack = items.getStackInSlot(i);
            if (stack.isEmpty()) continue;
            CompoundTag entry = (CompoundTag) stack.save(registryAccess());
            entry.putInt("Slot", i);
            list.add(entry);
        }
        tag.put("Items", list);
    }
}
