// Stand-in for Minecraft's player Inventory (caravansconvoys test host): 36 main slots (0-8 hotbar), 4 armor, 1 offhand, as one Container.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    public final List<ItemStack> items = emptyList(INVENTORY_SIZE);
    public final List<ItemStack> armor = emptyList(4);
    public final List<ItemStack> offhand = emptyList(1);
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    private static List<ItemStack> emptyList(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
        return Arrays.asList(stacks);
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < SELECTION_SIZE ? items.get(selected) : ItemStack.EMPTY;
    }

    /** Merges into matching stacks, then fills empty main slots; returns true when all of it fit. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack have = items.get(i);
            if (!have.isEmpty() && ItemStack.isSameItemSameComponents(have, stack)) {
                int move = Math.min(stack.getCount(), have.getMaxStackSize() - have.getCount());
                if (move > 0) {
                    have.grow(move);
                    stack.shrink(move);
                }
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int move = Math.min(stack.getCount(), stack.getMaxStackSize());
                ItemStack put = stack.copy();
                put.setCount(move);
                items.set(i, put);
                stack.shrink(move);
            }
        }
        // True only when every item fit here. Minecraft's add returns true when any part was
        // taken, tries the held and offhand stacks first, and in creative discards a stack that
        // finds no room.
        return stack.isEmpty();
    }

    private List<ItemStack> listFor(int slot) {
        if (slot < INVENTORY_SIZE) return items;
        if (slot < INVENTORY_SIZE + 4) return armor;
        return offhand;
    }

    private int indexFor(int slot) {
        if (slot < INVENTORY_SIZE) return slot;
        if (slot < INVENTORY_SIZE + 4) return slot - INVENTORY_SIZE;
        return slot - INVENTORY_SIZE - 4;
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + 4 + 1;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        return listFor(slot).get(indexFor(slot));
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack have = getItem(slot);
        if (have.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack out = have.copy();
        out.setCount(Math.min(amount, have.getCount()));
        have.shrink(out.getCount());
        if (have.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack have = getItem(slot);
        if (slot >= 0 && slot < getContainerSize()) setItem(slot, ItemStack.EMPTY);
        return have;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) return;
        listFor(slot).set(indexFor(slot), stack);
    }

    /**
     * Does nothing here, while Minecraft counts every change.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        // Only the owning player, while alive, passes here. Minecraft accepts any player within
        // reach of this one.
        return player == this.player && player.isAlive();
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }
}
