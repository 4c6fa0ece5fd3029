// Stand-in for NeoForge's IItemHandlerModifiable (caravansconvoys test host): an item handler whose slots can be set directly; inserting and extracting go through setStackInSlot.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
    void setStackInSlot(int slot, ItemStack stack);

    /**
     * NeoForge's IItemHandlerModifiable declares only setStackInSlot; these default insertItem and
     * extractItem bodies exist only in this stub and are what ItemStackHandler and InvWrapper use.
     */
    @Override
    default ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !isItemValid(slot, stack)) return stack;
        ItemStack here = getStackInSlot(slot);
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        if (!here.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(here, stack)) return stack;
            limit -= here.getCount();
        }
        if (limit <= 0) return stack;
        int n = Math.min(limit, stack.getCount());
        if (!simulate) setStackInSlot(slot, stack.copyWithCount(here.getCount() + n));
        return n >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - n);
    }

    @Override
    default ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack here = getStackInSlot(slot);
        if (amount <= 0 || here.isEmpty()) return ItemStack.EMPTY;
        int n = Math.min(amount, here.getCount());
        if (!simulate) setStackInSlot(slot, n == here.getCount() ? ItemStack.EMPTY : here.copyWithCount(here.getCount() - n));
        return here.copyWithCount(n);
    }
}
