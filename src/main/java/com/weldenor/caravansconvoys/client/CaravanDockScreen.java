/*
 * Client panel for a dock menu, with export and import amount fields, start and send-now buttons,
 * two side tabs, a status lamp, and slot wells with hints. Amount changes all pass through send,
 * which clamps the value, holds it as an optimistic local value and posts SetAmountMsg to the
 * server. containerTick drops that local value once the synced menu amount matches or a timeout
 * runs out, and it rewrites unfocused, committed fields from shown. Fields commit on Enter, on a
 * loss of focus spotted each frame in render, and on arrow or scroll nudges. At a FreightDockBlock the
 * fields are never created, so every path checks boxes for null.
 */
package com.weldenor.caravansconvoys.client;

import com.weldenor.caravansconvoys.block.FreightDockBlock;
import com.weldenor.caravansconvoys.menu.CaravanDockMenu;
import com.weldenor.caravansconvoys.net.Network;
import com.weldenor.caravansconvoys.net.RequestPanelMsg;
import com.weldenor.caravansconvoys.net.SetAmountMsg;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import org.lwjgl.glfw.GLFW;

public class CaravanDockScreen extends AbstractContainerScreen<CaravanDockMenu> {

    private static final int MARGIN = 9;

    /**
     * Labels wrap to this width, and longer translations become several lines that drawLabel
     * positions.
     */
    private static final int LABEL_W = 43;
    /**
     * Tops of the 18px rows, relative to the panel.
     */
    private static final int ROW_Y_EXPORT = 19;
    private static final int ROW_Y_IMPORT = 43;
    private static final int ROW_Y_VEHICLE = 67;

    private static final int BOX_X = 78;
    private static final int BOX_W = 56;
    private static final int HINT_X = BOX_X + BOX_W + 6;
    private static final int HINT_W = 150;

    /**
     * This equals the four-digit limit set in init, and send clamps every value into
     * 0..MAX_AMOUNT.
     */
    private static final int MAX_AMOUNT = 9999;

    private static final int LAMP_X = 222;
    private static final int LAMP_Y = 5;
    /**
     * Indexed by menu.state(). Both renderBg and render clamp the state, so state 7 shows index 3
     * and a negative state shows index 0.
     */
    private static final int[] LAMP_COLORS = {
        0xFF6B6455,   /* 0 off */
        0xFFE0B040,   /* 1 waiting */
        0xFF55D060,   /* 2 running */
        0xFFE05050,   /* 3 attention */
    };
    private static final String[] STATE_KEYS = {
        "gui.caravansconvoys.state_off",
        "gui.caravansconvoys.state_waiting",
        "gui.caravansconvoys.state_running",
        "gui.caravansconvoys.state_attention",
    };

    /** Index 0 = export, 1 = import. */
    private final EditBox[] boxes = new EditBox[2];
    /**
     * Holds the focus seen in the previous frame, so render can detect the focused-to-unfocused
     * edge.
     */
    private final boolean[] wasFocused = new boolean[2];
    /** While an edit is unconfirmed for the server, this is what we show instead. */
    private final Integer[] local = new Integer[2];
    /**
     * Counts ticks since local[slot] was set; send resets it and containerTick advances it.
     */
    private final int[] localAge = new int[2];

    /** Freight docks show a haul-type filter instead of the payment amounts. */
    private boolean freight;
    private Component heading = Component.empty();

    /* Wrapped once in init, drawn every frame. */
    private List<FormattedCharSequence> exportLabel = List.of();
    private List<FormattedCharSequence> importLabel = List.of();
    private List<FormattedCharSequence> vehicleLabel = List.of();
    private List<FormattedCharSequence> haulLabel = List.of();
    private List<FormattedCharSequence> haulHint = List.of();

    public CaravanDockScreen(CaravanDockMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The height comes from the stock slot count, so the panel grows with the menu's stock
        // rows.
        this.imageWidth = CaravanDockMenu.PANEL_W;
        this.imageHeight = CaravanDockMenu.panelHeight(menu.stockCount());
    }

    /**
     * Slot 0 reads the synced export amount; any other slot reads the payment amount.
     */
    private int serverAmount(int slot) {
        return slot == 0 ? menu.exportAmt() : menu.paymentAmt();
    }

    /**
     * A pending local value wins over the server value until containerTick clears it.
     */
    private int shown(int slot) {
        return local[slot] != null ? local[slot] : serverAmount(slot);
    }

    private int rowY(int slot) {
        return slot == 0 ? ROW_Y_EXPORT : ROW_Y_IMPORT;
    }

    @Override
    protected void init() {
        // This runs first because it sets leftPos and topPos, which every widget position below
        // depends on.
        super.init();

        // Freight mode is decided from the block at the dock position in the client level, and
        // this is redone on every init.
        Block dock = minecraft.level.getBlockState(menu.dockPos()).getBlock();
        this.freight = dock instanceof FreightDockBlock;
        this.heading = dock.getName();
        this.exportLabel = font.split(Component.translatable("gui.caravansconvoys.export"), LABEL_W);
        this.importLabel = font.split(Component.translatable("gui.caravansconvoys.import"), LABEL_W);
        this.vehicleLabel = font.split(Component.translatable("gui.caravansconvoys.wagon"), LABEL_W);
        this.haulLabel = font.split(Component.translatable("gui.caravansconvoys.haul_filter"), LABEL_W);
        this.haulHint = font.split(Component.translatable("gui.caravansconvoys.haul_filter_hint"), HINT_W);

        /* Amount fields exist only at docks that are not freight docks. A field kept from
         * before a re-init keeps its typed text. */
        if (!freight) {
            for (int slot = 0; slot < 2; slot++) {
                // On a re-init the old box's text carries over, uncommitted digits included; on
                // the first init the field starts at shown(slot).
                String keep = boxes[slot] != null
                    ? boxes[slot].getValue()
                    : Integer.toString(shown(slot));
                EditBox box = new EditBox(font, leftPos + BOX_X + 5, topPos + rowY(slot) + 5,
                    BOX_W - 10, 10,
                    Component.translatable(slot == 0 ? "gui.caravansconvoys.slot_export" : "gui.caravansconvoys.slot_import"));
                box.setBordered(false);
                // Four digits plus the digits-only filter keep any typed value within 0..9999, but
                // an empty string still passes the filter, and commit handles that case.
                box.setMaxLength(4);
                box.setFilter(s -> s.matches("[0-9]*"));
                box.setTextColor(UiKit.TEXT);
                box.setValue(keep);
                box.setTooltip(Tooltip.create(Component.translatable("gui.caravansconvoys.amount_tip")));
                boxes[slot] = box;
                addRenderableWidget(box);
            }
        }

        // Sends inventory-button id 0 to the open server menu; sendNow below sends id 1.
        Button start = BronzeButton.text(leftPos + BOX_X, topPos + ROW_Y_VEHICLE, 92, 18,
            Component.translatable("gui.caravansconvoys.start_operation"),
            btn -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, CaravanDockMenu.BUTTON_START));
        start.setTooltip(Tooltip.create(Component.translatable("gui.caravansconvoys.start_tip")));
        addRenderableWidget(start);

        Button sendNow = BronzeButton.text(leftPos + BOX_X + 96, topPos + ROW_Y_VEHICLE, 58, 18,
            Component.translatable("gui.caravansconvoys.send_now"),
            btn -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, CaravanDockMenu.BUTTON_SEND));
        sendNow.setTooltip(Tooltip.create(Component.translatable("gui.caravansconvoys.send_now_tip")));
        addRenderableWidget(sendNow);

        // The tabs overlap the panel's right edge by one pixel and are stacked 26px apart.
        int tabX = leftPos + imageWidth - 1;
        addRenderableWidget(tab(tabX, topPos + 6, Items.COMPARATOR, "gui.caravansconvoys.tip_settings", RequestPanelMsg.SETTINGS));
        addRenderableWidget(tab(tabX, topPos + 32, Items.EMERALD, "gui.caravansconvoys.tip_matchmaking", RequestPanelMsg.MATCHMAKING));
    }

    /** Side tab that asks the server to open the given panel for this dock. */
    private BronzeButton tab(int x, int y, Item icon, String tipKey, int panel) {
        // The panel index travels to the server together with the dock position; the client opens
        // nothing itself.
        return BronzeButton.tab(x, y, new ItemStack(icon), Component.translatable(tipKey),
            btn -> Network.toServer(new RequestPanelMsg(menu.dockPos(), panel)));
    }

    /** Optimistic local value, then server: the menu field arrives a packet (and the sync
     *  interval) later, and a field that snaps back while you type feels broken. */
    private void send(int slot, int value) {
        // Nudges below zero stop at 0: shown 5 minus a Ctrl step of 64 gives -59, which is sent as
        // 0.
        value = Math.max(0, Math.min(MAX_AMOUNT, value));
        // No packet goes out when nothing is pending and the value already equals the server's.
        // Once a local value is pending, every call sends, so changing back to the server value
        // still reaches the server.
        if (local[slot] != null || value != serverAmount(slot)) {
            local[slot] = value;
            localAge[slot] = 0;
            Network.toServer(new SetAmountMsg(menu.dockPos(), slot, value));
        }
        /* Normalise stray digits ("007") so the field always reads as the number in force. */
        boxes[slot].setValue(Integer.toString(value));
    }

    /** Commit whatever is typed; blank or junk reverts rather than zeroing the station. */
    private void commit(int slot) {
        String t = boxes[slot].getValue();
        // Blank text restores the shown amount instead of sending 0.
        if (t.isEmpty()) {
            boxes[slot].setValue(Integer.toString(shown(slot)));
            return;
        }
        try {
            send(slot, Integer.parseInt(t));
        } catch (NumberFormatException ignored) {
            // Any text that fails to parse reverts in the same way as blank text.
            boxes[slot].setValue(Integer.toString(shown(slot)));
        }
    }

    private void nudge(int slot, int direction) {
        // Ctrl takes precedence over Shift. The step builds on shown(slot), so rapid nudges stack
        // on the pending local value instead of waiting for the server.
        int step = hasControlDown() ? 64 : hasShiftDown() ? 8 : 1;
        send(slot, shown(slot) + direction * step);
    }

    private boolean overWell(int slot, double mx, double my) {
        int x = leftPos + BOX_X, y = topPos + rowY(slot);
        // The well is the full 56 by 18 box, which is larger than the EditBox inside it.
        return mx >= x && mx < x + BOX_W && my >= y && my < y + 18;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        /* Drop the optimistic value once the server has caught up - or after a moment, so a
         * rejected or dropped packet cannot leave the station showing an amount it never had. */
        for (int slot = 0; slot < 2; slot++) {
            // localAge only advances while the server still differs, so a value with no agreement
            // is dropped on the 21st tick.
            if (local[slot] != null && (serverAmount(slot) == local[slot] || ++localAge[slot] > 20)) {
                local[slot] = null;
            }
            // Unfocused fields pick up changes from the server, while a focused field, or one
            // whose loss of focus render has not committed yet, is left alone so typing is not
            // overwritten.
            if (boxes[slot] != null && !boxes[slot].isFocused() && !wasFocused[slot]) {
                String v = Integer.toString(shown(slot));
                if (!boxes[slot].getValue().equals(v)) {
                    boxes[slot].setValue(v);
                }
            }
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        for (int slot = 0; slot < 2; slot++) {
            EditBox box = boxes[slot];
            // Escape is skipped here so that super handles it even while a field has focus.
            if (box == null || !box.isFocused() || key == GLFW.GLFW_KEY_ESCAPE) {
                continue;
            }
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                commit(slot);
                // Focus is cleared on both the field and the screen, so later keys reach the
                // container screen's own handling.
                box.setFocused(false);
                setFocused(null);
                return true;
            }
            if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) {
                nudge(slot, key == GLFW.GLFW_KEY_UP ? 1 : -1);
                return true;
            }
            /* Swallow what the focused field declines, so the keystroke never reaches the
             * inventory hotkeys. */
            if (box.keyPressed(key, scan, mods) || box.canConsumeInput()) {
                return true;
            }
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            for (int slot = 0; slot < 2; slot++) {
                EditBox box = boxes[slot];
                // A click on the text area itself is left to the EditBox through super.
                if (box == null || !overWell(slot, mx, my) || box.isMouseOver(mx, my)) {
                    continue;
                }
                /* A click on the well outside the text area still focuses the field, with the
                 * cursor at the end. */
                setFocused(box);
                box.setFocused(true);
                box.moveCursorToEnd(false);
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        for (int slot = 0; slot < 2; slot++) {
            // This works without focus. Only the sign of scrollY matters, so each scroll event
            // moves the amount by one step regardless of its magnitude.
            if (boxes[slot] != null && overWell(slot, mx, my) && scrollY != 0) {
                nudge(slot, scrollY > 0 ? 1 : -1);
                return true;
            }
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        /* Clamp a state we have no entry for into the table. */
        int state = Math.max(0, Math.min(menu.state(), LAMP_COLORS.length - 1));

        UiKit.panel(g, x, y, imageWidth, imageHeight);
        UiKit.header(g, font, heading, x, y, imageWidth);
        UiKit.lamp(g, x + LAMP_X, y + LAMP_Y, LAMP_COLORS[state]);

        /* Wells for the payment rows exist only where the fields do (freight has none). */
        for (int slot = 0; slot < 2; slot++) {
            if (boxes[slot] != null) {
                // The well is 18 high, matching the height used by overWell and the row centring
                // in drawLabel.
                UiKit.well(g, x + BOX_X, y + rowY(slot), BOX_W, 18);
                /* Highlight the focused field. */
                if (boxes[slot].isFocused()) {
                    g.renderOutline(x + BOX_X, y + rowY(slot), BOX_W, 18, 0xFFE0BA62);
                }
            }
        }
        /* With no stock slots, still draw an empty stock row. */
        if (menu.stockCount() == 0) {
            // Draws one row of nine 18px cells, so the stock section never appears empty.
            UiKit.well(g, x + CaravanDockMenu.STOCK_X - 1, y + CaravanDockMenu.STOCK_Y - 1, 9 * 18, 18);
        }
        // Every menu slot gets a well at its own position, whether it is a stock slot or a player
        // inventory slot.
        for (Slot slot : menu.slots) {
            UiKit.slotWell(g, x + slot.x, y + slot.y);
        }
    }

    /** A label in a 18px row: two lines sit upward so they can never spill into the value. */
    private void drawLabel(GuiGraphics g, List<FormattedCharSequence> lines, int rowY) {
        // A single line sits 5px down. Several lines are centred by their height, which is a 10px
        // pitch less 3: two lines give (18 - 17) / 2 + 1 = 1, so they sit at rowY + 1 and rowY +
        // 11.
        int y = rowY + (lines.size() == 1 ? 5 : (18 - (lines.size() * 10 - 3)) / 2 + 1);
        for (FormattedCharSequence line : lines) {
            g.drawString(font, line, MARGIN, y, UiKit.LABEL, false);
            y += 10;
        }
    }

    /** "(12 x 64 + 8)": the amount spelled out in full stacks of the sample item, shown only
     *  when it exceeds one stack of a stackable item. */
    private String stackHint(int slot) {
        // Menu slot 0 or 1 holds the sample item; an empty slot gives stack size 0 and so no hint.
        ItemStack sample = menu.slots.get(slot).getItem();
        int amount = shown(slot);
        int stackSize = sample.isEmpty() ? 0 : sample.getMaxStackSize();
        // An amount of 776 with a 64-stack gives 776 / 64 = 12 with remainder 8, producing "(12 x
        // 64 + 8)"; 128 gives "(2 x 64)".
        if (stackSize <= 1 || amount <= stackSize) {
            return "";
        }
        int remainder = amount % stackSize;
        return "(" + amount / stackSize + " x " + stackSize
            + (remainder > 0 ? " + " + remainder : "") + ")";
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Takes the same stock count that sized the panel, so the inventory heading tracks the
        // inventory rows.
        int invTop = CaravanDockMenu.inventoryTop(menu.stockCount());
        int right = imageWidth - 8;

        if (freight) {
            /* The haul filter label and its hint sit in the space of the two payment rows. */
            drawLabel(g, haulLabel, 31);
            // Centres the hint block on y 40: three lines are 27px tall, so the block starts at 40
            // - 13 = 27.
            int hy = 40 - (haulHint.size() * 10 - 3) / 2;
            for (FormattedCharSequence line : haulHint) {
                g.drawString(font, line, BOX_X, hy, UiKit.MUTED, false);
                hy += 10;
            }
        } else {
            drawLabel(g, exportLabel, ROW_Y_EXPORT);
            drawLabel(g, importLabel, ROW_Y_IMPORT);
            for (int slot = 0; slot < 2; slot++) {
                // When stackHint returns an empty string, nothing visible is drawn.
                g.drawString(font, stackHint(slot), HINT_X, rowY(slot) + 5, UiKit.MUTED, false);
            }
        }
        drawLabel(g, vehicleLabel, ROW_Y_VEHICLE);

        UiKit.section(g, font, Component.translatable("gui.caravansconvoys.stock"),
            MARGIN, 93, right);
        UiKit.section(g, font, Component.translatable("gui.caravansconvoys.inventory"),
            MARGIN, invTop - 11, right);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Focus loss is checked here once per frame, so it catches a loss from a click, from Tab
        // or from Enter alike.
        super.render(g, mouseX, mouseY, partialTick);
        /* Commit a field once it has lost focus. */
        for (int slot = 0; slot < 2; slot++) {
            if (boxes[slot] != null) {
                boolean focused = boxes[slot].isFocused();
                if (wasFocused[slot] && !focused) {
                    commit(slot);
                }
                wasFocused[slot] = focused;
            }
        }
        // Widget and item tooltips are drawn first, and the lamp or empty-slot tooltip is drawn
        // after them.
        renderTooltip(g, mouseX, mouseY);

        int lx = leftPos + LAMP_X, ly = topPos + LAMP_Y;
        // The hit box runs from lx - 1 to lx + 8 inclusive in both axes; a match returns early and
        // skips the slot tooltip.
        if (mouseX >= lx - 1 && mouseX <= lx + 8 && mouseY >= ly - 1 && mouseY <= ly + 8) {
            int state = Math.max(0, Math.min(menu.state(), STATE_KEYS.length - 1));
            g.renderTooltip(font, Component.translatable(STATE_KEYS[state]), mouseX, mouseY);
            return;
        }
        if (hoveredSlot != null && !hoveredSlot.hasItem()) {
            int i = menu.slots.indexOf(hoveredSlot);
            // Only empty slots 0 and 1 (samples) and slot 2 (vehicle) get a hint; other empty
            // slots show nothing.
            if (i >= 0 && i <= CaravanDockMenu.VEHICLE_SLOT) {
                g.renderComponentTooltip(font, slotTip(i), mouseX, mouseY);
            }
        }
    }

    private List<Component> slotTip(int index) {
        if (index == CaravanDockMenu.VEHICLE_SLOT) {
            return List.of(Component.translatable("gui.caravansconvoys.wagon"),
                Component.translatable("gui.caravansconvoys.slot_vehicle_hint").withStyle(ChatFormatting.GRAY));
        }
        // At a freight dock, both sample slots are titled as the haul filter.
        String title = freight ? "gui.caravansconvoys.haul_filter"
            : index == 0 ? "gui.caravansconvoys.slot_export" : "gui.caravansconvoys.slot_import";
        return List.of(Component.translatable(title),
            Component.translatable("gui.caravansconvoys.slot_sample_hint").withStyle(ChatFormatting.GRAY));
    }
}
