/*
 * Builds the trade dock's container menu on both logical sides with the same slot order: two
 * one-item ghost sample slots, one vehicle slot, up to 27 slots mirrored from the dock's
 * neighbouring item handler, then the player's 27 main and 9 hotbar slots. The server constructor
 * binds the block entity's real containers and a three-value data channel. That channel reads the
 * export amount, the payment amount and a derived state from the dock's registry record. The
 * client constructor reads the position and stock count from the open buffer and builds empty
 * containers of the same sizes, so slot indices line up. Buttons and amount writes reach
 * DockRegistry only on the server.
 */
package com.weldenor.caravansconvoys.menu;

import com.weldenor.caravansconvoys.CaravansConvoys;
import com.weldenor.caravansconvoys.block.CaravanDockBlockEntity;
import com.weldenor.caravansconvoys.entity.WagonCoachEntity;
import com.weldenor.caravansconvoys.sea.SeaCompat;
import com.weldenor.caravansconvoys.trade.DockRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.slf4j.LoggerFactory;

/**
 * The Trade Dock panel.
 *
 * <p>Layout, top to bottom:
 *
 * <ul>
 *   <li><b>Sample Export</b> — 1-item ghost slot at {@link #SAMPLE_X}{@code ,}{@link #EXPORT_Y}.
 *       Shift-click clears it.</li>
 *   <li><b>Sample Payment</b> — 1-item ghost slot at {@link #SAMPLE_X}{@code ,}{@link #PAYMENT_Y}.</li>
 *   <li><b>Waiting For Vehicle</b> — a 1-slot container at {@link #VEHICLE_X}{@code ,}
 *       {@link #VEHICLE_Y}; accepts wagons and ships only.</li>
 *   <li><b>Dock Stock</b> — the dock's neighbouring inventory as a live slot grid below the
 *       vehicle slot, up to 27 slots (at least one row is always reserved).</li>
 *   <li><b>Buttons</b> — {@link #BUTTON_START} starts the operation, {@link #BUTTON_SEND}
 *       forces the trade.</li>
 * </ul>
 *
 * <p>The stock slot count comes from the server ({@link CaravanDockBlockEntity#neighborInventory()})
 * and is sent in the menu-open buffer, so both sides compute the same panel height.
 */
public class CaravanDockMenu extends AbstractContainerMenu {

    /** Panel width. */
    public static final int PANEL_W = 240;

    /** The sample slots' x. */
    public static final int SAMPLE_X = 56;

    /** Sample Export ghost slot y. */
    public static final int EXPORT_Y = 20;

    /** Sample Payment ghost slot y. */
    public static final int PAYMENT_Y = 44;

    /** Waiting For Vehicle slot x. */
    public static final int VEHICLE_X = 56;

    /** Waiting For Vehicle slot y. */
    public static final int VEHICLE_Y = 68;

    /** Dock Stock slot grid x. */
    public static final int STOCK_X = 40;

    /** Dock Stock slot grid y. */
    public static final int STOCK_Y = 104;

    /** Player inventory x — same as the stock grid. */
    public static final int INV_X = 40;

    /** Menu slot index of the vehicle slot. */
    public static final int VEHICLE_SLOT = 2;
    /** Action 1: start the operation. */
    public static final int BUTTON_START = 0;
    /** Action 2: force the trade. */
    public static final int BUTTON_SEND = 1;

    /** Dock state, synced to the client: off, operating with an idle vehicle (waiting),
     *  operating with a busy vehicle (running), or operating without a vehicle or anything
     *  to carry (attention). */
    public static final int STATE_OFF = 0;
    public static final int STATE_WAITING = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_ATTENTION = 3;

    /**
     * On the client this is ContainerLevelAccess.NULL, whose execute does nothing, so setAmount
     * only takes effect on the server.
     */
    private final ContainerLevelAccess access;
    private final BlockPos pos;
    /**
     * Always 0..27 on the server; it fixes the stock slot range 3..3+stockCount-1 that
     * quickMoveStack relies on.
     */
    private final int stockCount;
    /**
     * Index 0 is the export amount, 1 is the payment amount and 2 is the derived dock state.
     */
    private final ContainerData amounts;

    /** Server side: real containers and the neighbouring stock inventory bound to the dock. */
    public CaravanDockMenu(int id, Inventory inv, CaravanDockBlockEntity be) {
        super(CaravansConvoys.CARAVAN_DOCK_MENU.get(), id);
        this.pos = be.getBlockPos();
        this.access = ContainerLevelAccess.create(be.getLevel(), pos);
        IItemHandler neighbor = be.neighborInventory();
        // Only the first 27 neighbour slots are shown, so a 54-slot neighbour still gives 27 stock
        // slots; no neighbour gives none.
        this.stockCount = neighbor == null ? 0 : Math.min(27, neighbor.getSlots());
        // A zero-slot handler keeps layout's argument non-null; with stockCount 0 no slot ever
        // reads it.
        IItemHandler stock = neighbor != null ? neighbor : new ItemStackHandler(0);
        // The cast assumes this constructor only runs on the server.
        ServerLevel level = (ServerLevel) be.getLevel();
        // The record is captured by the data channel below, so every sync reads its current fields
        // rather than a snapshot.
        DockRegistry.Record rec = DockRegistry.get(level).record(pos);
        this.amounts = new ContainerData() {
            @Override
            public int get(int i) {
                // Any index other than 0 and 1 falls through to the state, which is recomputed
                // from the level on every read.
                return i == 0 ? rec.exportAmt : i == 1 ? rec.wantAmt : stateOf(level, rec);
            }

            @Override
            public void set(int i, int v) {
                // Writes to the state index are ignored because the state is derived; this does
                // not mark the registry dirty, which setAmount does.
                if (i == 0) rec.exportAmt = v;
                else if (i == 1) rec.wantAmt = v;
            }

            @Override
            public int getCount() {
                return 3;
            }
        };
        layout(inv, be.offerSamples(), be.wagonSlot(), stock);
    }

    /** Client side (menu factory): empty placeholder containers; the stock-grid size comes
     *  from the menu-open buffer, contents and amounts arrive through container sync. */
    public CaravanDockMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        super(CaravansConvoys.CARAVAN_DOCK_MENU.get(), id);
        this.pos = buf.readBlockPos();
        // Reads the position, then the var-int stock count, in that order; the count drives the
        // client's slot layout and panel height.
        this.stockCount = buf.readVarInt();
        this.access = ContainerLevelAccess.NULL;
        this.amounts = new SimpleContainerData(3);
        // Two sample slots, one vehicle slot and stockCount stock slots match the server's counts,
        // so both sides build identical slot indices.
        layout(inv, new SimpleContainer(2), new SimpleContainer(1),
                new ItemStackHandler(Math.max(0, stockCount)));
    }

    private static int stateOf(ServerLevel level, DockRegistry.Record rec) {
        if (!rec.operating) return STATE_OFF;
        // Attention when no wagon is assigned, or when there is neither freight nor an offer to
        // carry.
        if (rec.wagonId == null || !(rec.freight || rec.hasOffer())) return STATE_ATTENTION;
        // If the wagon is not loaded in this level or is not a WagonCoachEntity, the state reads
        // as running, not waiting.
        return level.getEntity(rec.wagonId) instanceof WagonCoachEntity wc && wc.isIdle()
                ? STATE_WAITING : STATE_RUNNING;
    }

    // === Layout math shared by both sides ===

    /** Stock grid rows: 9 slots per row, at least one row. */
    public static int stockRows(int stockCount) {
        // Ceiling division by 9 with a floor of one row: 0 or 9 slots give 1 row, 10 give 2, 27
        // give 3.
        return Math.max(1, (Math.max(0, stockCount) + 8) / 9);
    }

    public static int inventoryTop(int stockCount) {
        // Each row is 18 px plus a 17 px gap; for 27 stock slots: 104 + 3*18 + 17 = 175.
        return STOCK_Y + stockRows(stockCount) * 18 + 17;
    }

    public static int panelHeight(int stockCount) {
        // 82 covers three 18 px rows, the 4 px gap to the hotbar at +58 and the hotbar itself; for
        // 27 stock slots the panel is 257 px tall.
        return inventoryTop(stockCount) + 82;
    }

    public int stockCount() {
        return stockCount;
    }

    /**
     * Slot order is a contract with clicked, quickMoveStack and VEHICLE_SLOT: samples 0 and 1,
     * vehicle 2, stock from 3, then main inventory, then hotbar.
     */
    private void layout(Inventory inv, Container samples, Container vehicle, IItemHandler stock) {
        int invTop = inventoryTop(stockCount);
        addSlot(new SampleSlot(samples, 0, SAMPLE_X, EXPORT_Y));
        addSlot(new SampleSlot(samples, 1, SAMPLE_X, PAYMENT_Y));
        addSlot(new VehicleSlot(vehicle, 0, VEHICLE_X, VEHICLE_Y));
        // Dock Stock: the neighbouring inventory as one live grid below the vehicle slot
        for (int i = 0; i < stockCount; i++) {
            // Example: i = 10 gives column 1, row 1, so x = 58 and y = 122.
            int col = i % 9;
            int row = i / 9;
            addSlot(new SlotItemHandler(stock, i, STOCK_X + col * 18, STOCK_Y + row * 18));
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                // Inventory indices 9..35 are the main rows; 0..8 are the hotbar, placed
                // separately below.
                addSlot(new Slot(inv, c + r * 9 + 9, INV_X + c * 18, invTop + r * 18));
            }
        }
        for (int c = 0; c < 9; c++) {
            // 58 = three rows of 18 plus a 4 px gap.
            addSlot(new Slot(inv, c, INV_X + c * 18, invTop + 58));
        }
        // Registers the three values for syncing; on the client the SimpleContainerData receives
        // them.
        addDataSlots(amounts);
    }

    /**
     * On the client these getters return 0 until the first data sync arrives.
     */
    public int exportAmt() {
        return amounts.get(0);
    }

    public int paymentAmt() {
        return amounts.get(1);
    }

    public int state() {
        return amounts.get(2);
    }

    public BlockPos dockPos() {
        return pos;
    }

    private boolean isSample(int slotId) {
        return slotId == 0 || slotId == 1;
    }

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Ghost slots are handled here instead of by the default click logic, which would move
        // real items.
        if (slotId >= 0 && isSample(slotId)) {
            // ghost slots: clicking sets a one-item copy, the cursor stays with the player
            Slot slot = slots.get(slotId);
            // The carried stack is only read, never consumed, so the player keeps it.
            if (type == ClickType.PICKUP) {
                ItemStack carried = getCarried();
                if (carried.isEmpty()) {
                    slot.set(ItemStack.EMPTY);
                } else {
                    // The copy keeps the item's data, and its count is forced to 1.
                    ItemStack ghost = carried.copy();
                    ghost.setCount(1);
                    slot.set(ghost);
                }
            } else if (type == ClickType.QUICK_MOVE) {
                // shift-click clears the ghost slot through quickMoveStack
                quickMoveStack(player, slotId);
            }
            // other click types do nothing on ghost slots
            return;
        }
        super.clicked(slotId, button, type, player);
    }

    /** Panel buttons: start the operation / force the trade; failures are logged, not thrown. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the two known ids, and only a server player in a server level, reach the registry;
        // any other call returns false.
        if ((id != BUTTON_START && id != BUTTON_SEND)
                || !(player instanceof ServerPlayer sp) || !(sp.level() instanceof ServerLevel sl)) {
            return false;
        }
        try {
            // If the block at pos is gone or is not a dock, nothing runs but the click still
            // reports handled.
            if (sl.getBlockEntity(pos) instanceof CaravanDockBlockEntity be) {
                DockRegistry reg = DockRegistry.get(sl);
                if (id == BUTTON_START) reg.startOperation(sl, pos, be, sp);
                else reg.forceTrade(sl, pos, be, sp);
            }
        } catch (Throwable ex) {
            // Logging the throwable with its stack keeps a failing operation from breaking the
            // menu click.
            LoggerFactory.getLogger("caravansconvoys")
                    .error("Dock button {} failed at {}", id, pos, ex);
        }
        return true;
    }

    /** Server-side write of an amount row (0 = export, 1 = payment), clamped to 0..9999. */
    public void setAmount(int row, int value) {
        // Rows other than 0 and 1 are dropped, so the derived state can never be written.
        if (row != 0 && row != 1) return;
        access.execute((level, at) -> {
            if (level instanceof ServerLevel sl) {
                amounts.set(row, clamp(value));
                // The data channel writes straight into the registry record, so the registry is
                // marked dirty to be saved.
                DockRegistry.get(sl).setDirty();
            }
        });
    }

    private static int clamp(int v) {
        // Example: -5 becomes 0 and 12000 becomes 9999.
        return Math.max(0, Math.min(9999, v));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // shift-click on a ghost slot clears it
        if (isSample(index)) {
            // Returning EMPTY ends the shift-click loop after clearing the ghost slot.
            slots.get(index).set(ItemStack.EMPTY);
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        // The pre-move copy is returned so the caller sees what was moved.
        ItemStack copy = stack.copy();
        // vehicle slot and stock → player inventory; player inventory → vehicle slot, else stock
        int stockStart = 3;
        int stockEnd = stockStart + stockCount;
        int invEnd = slots.size();
        if (index == VEHICLE_SLOT) {
            // Filling in reverse from the last slot puts the item into the hotbar first.
            if (!moveItemStackTo(stack, stockEnd, invEnd, true)) return ItemStack.EMPTY;
        } else if (index >= stockEnd) {
            // player inventory → vehicle slot, else the dock stock grid
            if (!moveItemStackTo(stack, VEHICLE_SLOT, VEHICLE_SLOT + 1, false)
                    && (stockCount == 0 || !moveItemStackTo(stack, stockStart, stockEnd, false))) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, stockEnd, invEnd, true)) {
            return ItemStack.EMPTY;
        }
        // A fully moved stack empties the slot; otherwise the remainder stays and the slot is
        // marked changed.
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open while the position holds any of the three dock blocks and the player
        // is in range.
        return stillValid(access, player, CaravansConvoys.CARAVAN_DOCK.get())
                || stillValid(access, player, CaravansConvoys.CREATIVE_DOCK.get())
                || stillValid(access, player, CaravansConvoys.FREIGHT_DOCK.get());
    }

    /** Ghost slot: holds at most one item, no direct placing or pickup. */
    private static class SampleSlot extends Slot {
        SampleSlot(Container c, int i, int x, int y) {
            super(c, i, x, y);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        /**
         * Refusing placement and pickup stops the default click, drag and quick-move paths, so
         * contents change only through slot.set in clicked and quickMoveStack.
         */
        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }

    /** Vehicle slot: accepts a trotting_wagons wagon item or a ship item, one at a time. */
    private static class VehicleSlot extends Slot {
        VehicleSlot(Container c, int i, int x, int y) {
            super(c, i, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Matches items in the trotting_wagons namespace whose path contains "wagon", or items
            // that SeaCompat reports as ships.
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            return (id != null && "trotting_wagons".equals(id.getNamespace())
                    && id.getPath().contains("wagon"))
                    || SeaCompat.isShipItem(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }
}
