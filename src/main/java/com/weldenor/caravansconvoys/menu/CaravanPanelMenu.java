/*
 * Pairs a dock's single wagon slot with the player's inventory and carries the dock position to
 * the client. The server constructor binds slot 0 to the block entity's wagonSlot and ties access
 * to the dock's level and position. The client constructor reads the position from the buffer and
 * uses a local one-slot SimpleContainer. Button ids 0 and 1 arrive in m_6366_, which looks up the
 * block entity again and hands the action to DockRegistry.
 */
package com.weldenor.caravansconvoys.menu;

import com.weldenor.caravansconvoys.CaravansConvoys;
import com.weldenor.caravansconvoys.block.CaravanDockBlockEntity;
import com.weldenor.caravansconvoys.trade.DockRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.slf4j.LoggerFactory;

/**
 * Menu behind the caravan panel: ONE slot for the wagon plus the player's inventory.
 *
 * Shift-clicking is handled explicitly by {@link #m_7648_}: a wagon shift-clicked from
 * the player's inventory goes straight into the dock's wagon slot.
 */
public class CaravanPanelMenu extends AbstractContainerMenu {

    public static final int WAGON_X = 20;
    public static final int WAGON_Y = 30;
    public static final int INV_X = 8;
    public static final int INV_Y = 84;

    /**
     * In the shown code, only m_6875_ reads this, to keep the menu valid against the three dock
     * blocks at pos.
     */
    private final ContainerLevelAccess access;
    private final BlockPos pos;

    public CaravanPanelMenu(int id, Inventory inv, CaravanDockBlockEntity be) {
        super((MenuType<?>) CaravansConvoys.CARAVAN_PANEL_MENU.get(), id);
        this.pos = be.m_58899_();
        this.access = ContainerLevelAccess.m_39289_(be.m_58904_(), pos);
        layout(inv, be.wagonSlot());
    }

    /** Client side. The pos rides the screen-open packet; the slot itself is server-authoritative. */
    public CaravanPanelMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        super((MenuType<?>) CaravansConvoys.CARAVAN_PANEL_MENU.get(), id);
        this.pos = buf.m_130135_();
        this.access = ContainerLevelAccess.f_39287_;
        layout(inv, new SimpleContainer(1));
    }

    private void layout(Inventory inv, Container wagon) {
        // The slot order fixes the indices that m_7648_ relies on. Index 0 is the wagon, 1 to 27
        // are the storage rows (inventory 9 to 35), and 28 to 36 are the hotbar (inventory 0 to
        // 8). For example, r = 1 and c = 2 maps inventory index 20 to (44, 102).
        m_38897_(new WagonSlot(wagon, 0, WAGON_X, WAGON_Y));
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                m_38897_(new Slot(inv, c + r * 9 + 9, INV_X + c * 18, INV_Y + r * 18));
        for (int c = 0; c < 9; c++)
            m_38897_(new Slot(inv, c, INV_X + c * 18, INV_Y + 58));
    }

    public BlockPos dockPos() { return pos; }

    private static class WagonSlot extends Slot {
        WagonSlot(Container container, int index, int x, int y) { super(container, index, x, y); }

        @Override public boolean m_5857_(ItemStack stack) {
            // A stack whose item has no registry key is rejected, and m_6641_ caps the slot at one
            // item.
            ResourceLocation k = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            // Any trotting_wagons item whose path contains "wagon".
            return k != null && "trotting_wagons".equals(k.m_135827_()) && k.m_135815_().contains("wagon");
        }
        @Override public int m_6641_() { return 1; }
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Only a server player in a server level can act, and anything else returns false.
        if (!(player instanceof ServerPlayer sp) || !(sp.m_9236_() instanceof ServerLevel level))
            return false;
        try {
            // A missing or different block entity returns true and does nothing, as do ids other
            // than 0 and 1.
            if (!(level.m_7702_(pos) instanceof CaravanDockBlockEntity be))
                return true;
            DockRegistry reg = DockRegistry.get(level);
            if (id == 0) reg.startOperation(level, pos, be, sp);
            else if (id == 1) reg.forceTrade(level, pos, be, sp);
            return true;
        } catch (Throwable t) {
            LoggerFactory.getLogger("caravansconvoys")
                    .error("Panel button {} failed at {}", id, pos, t);
            return true;
        }
    }

    /**
     * Shift-click. Slot 0 is the wagon — it goes into the player's inventory; an item
     * from the player's inventory goes into the wagon slot.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (slot == null || !slot.m_6657_())
            return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        // The wagon moves into the player slots, range 1 to size. Any player slot tries only slot
        // 0, the wagon slot.
        if (index == 0) {
            if (!m_38903_(stack, 1, f_38839_.size(), true))
                return ItemStack.f_41583_;
        } else if (!m_38903_(stack, 0, 1, false)) {
            return ItemStack.f_41583_;
        }
        // An emptied source slot is cleared, and otherwise it is marked changed. The copy taken
        // before the move is returned.
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return copy;
    }

    @Override public boolean m_6875_(Player player) {
        return m_38889_(access, player, (Block) CaravansConvoys.CARAVAN_DOCK.get())
                || m_38889_(access, player, (Block) CaravansConvoys.CREATIVE_DOCK.get())
                || m_38889_(access, player, (Block) CaravansConvoys.FREIGHT_DOCK.get());
    }
}
