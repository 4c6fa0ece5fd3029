// Stand-in for Minecraft's AbstractContainerMenu (caravansconvoys test host): slots, cursor, clicks and quick-move, and a sync into its client twin.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * The server menu writes changes straight into a linked client menu, where Minecraft's menu sends
 * them as packets through a ContainerSynchronizer.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    @Nullable
    private final MenuType<?> menuType;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    /** The menu built on the integrated client for this server menu, and what it was last sent. */
    @Nullable
    private AbstractContainerMenu clientTwin;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<Integer> lastData = new ArrayList<>();
    private ItemStack lastCarried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        lastData.add(0);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public void setData(int index, int value) {
        dataSlots.get(index).set(value);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** True while the block at the access position is the given block and the player is within 8 blocks of it. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    /** PICKUP (button 0 = all, 1 = half / one) and QUICK_MOVE; other click types do nothing here. */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // A click outside the menu (SLOT_CLICKED_OUTSIDE) ends here with nothing done, while
        // Minecraft throws the cursor stack out.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                moved = quickMoveStack(player, slotId);
            }
        } else if (type == ClickType.PICKUP) {
            ItemStack here = slot.getItem();
            ItemStack held = getCarried();
            if (here.isEmpty()) {
                if (!held.isEmpty()) setCarried(slot.safeInsert(held, button == 0 ? held.getCount() : 1));
            } else if (slot.mayPickup(player)) {
                if (held.isEmpty()) {
                    setCarried(slot.safeTake(button == 0 ? here.getCount() : (here.getCount() + 1) / 2, player));
                } else if (slot.mayPlace(held)) {
                    if (ItemStack.isSameItemSameComponents(here, held)) {
                        setCarried(slot.safeInsert(held, button == 0 ? held.getCount() : 1));
                    } else if (held.getCount() <= slot.getMaxStackSize(held)) {
                        slot.set(held);
                        setCarried(here);
                    }
                } else if (ItemStack.isSameItemSameComponents(here, held)) {
                    int room = held.getMaxStackSize() - held.getCount();
                    ItemStack taken = slot.safeTake(Math.min(room, here.getCount()), player);
                    held.grow(taken.getCount());
                }
            }
            if (getCarried().isEmpty()) setCarried(ItemStack.EMPTY);
            slot.setChanged();
        }
    }

    /** Moves the stack into slots [start, end): first onto matching stacks, then into empty slots that accept it. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here) && slot.mayPlace(stack)) {
                    int room = slot.getMaxStackSize(here) - here.getCount();
                    int n = Math.min(room, stack.getCount());
                    if (n > 0) {
                        here.grow(n);
                        stack.shrink(n);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        // Fills every empty slot it can, one after another; Minecraft's loop stops after the first
        // empty slot it fills.
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                int n = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                if (n > 0) {
                    slot.set(stack.split(n));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** The menu is closing: the cursor stack goes back into the player's inventory. */
    public void removed(Player player) {
        ItemStack held = getCarried();
        if (!held.isEmpty()) {
            // Minecraft gives the cursor back with placeItemBackInInventory, which drops what does
            // not fit, or drops it when the player is gone; here it only goes through add.
            player.getInventory().add(held);
            setCarried(ItemStack.EMPTY);
        }
    }

    // ---- integrated client sync

    /** Links the client's menu and sends it the whole current state. */
    public void setClientTwin(@Nullable AbstractContainerMenu twin) {
        this.clientTwin = twin;
        for (int i = 0; i < slots.size(); i++) pushSlot(i, slots.get(i).getItem().copy());
        for (int i = 0; i < dataSlots.size(); i++) pushData(i, dataSlots.get(i).get());
        lastCarried = carried.copy();
        if (twin != null) twin.setCarried(lastCarried.copy());
    }

    /** Sends the slots, data values and cursor that changed since the last call to the client twin. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) pushSlot(i, now.copy());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int now = dataSlots.get(i).get();
            if (now != lastData.get(i)) pushData(i, now);
        }
        if (!ItemStack.matches(lastCarried, carried)) {
            lastCarried = carried.copy();
            if (clientTwin != null) clientTwin.setCarried(lastCarried.copy());
        }
    }

    private void pushSlot(int i, ItemStack copy) {
        lastSlots.set(i, copy);
        if (clientTwin == null || i >= clientTwin.slots.size()) return;
        Slot mine = slots.get(i);
        Slot theirs = clientTwin.slots.get(i);
        // A store both sides share (the player's own Inventory) needs no copy.
        boolean shared = mine instanceof SlotItemHandler a && theirs instanceof SlotItemHandler b
                ? a.getItemHandler() == b.getItemHandler()
                : mine.container == theirs.container;
        if (!shared) theirs.set(copy.copy());
    }

    private void pushData(int i, int value) {
        lastData.set(i, value);
        if (clientTwin != null && i < clientTwin.dataSlots.size()) clientTwin.setData(i, value);
    }
}
