/*
 * Paints one custom button type used both for labelled actions and for small item-icon tabs. The
 * two factories go through a single private constructor; they differ only in size, in whether an
 * icon is stored, and in whether a tooltip is attached. renderWidget draws the same beveled plate
 * for both, then draws the icon if there is one and the label otherwise.
 */
package com.weldenor.caravansconvoys.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A bronze, beveled button drawn in the dock panel's own material: dark metal face, lit top
 * edge, shadowed bottom, and a pale warm label.
 *
 * <p>{@link #text} is a labelled action; {@link #tab} is a small tab button showing an item
 * icon, with its label as tooltip. Both share one paint.
 */
final class BronzeButton extends Button {

    /**
     * ARGB colours in three states: plain, hot (active and hovered or focused) and off (inactive);
     * the top highlight has no off variant.
     */
    private static final int FACE     = 0xFF3B2B16;
    private static final int FACE_HOT = 0xFF5B4423;
    private static final int FACE_OFF = 0xFF2A2012;
    private static final int EDGE     = 0xFF8A6D36;
    private static final int EDGE_HOT = 0xFFE0BA62;
    private static final int EDGE_OFF = 0xFF4E4028;
    private static final int LIGHT    = 0xFF5E4727;
    private static final int LIGHT_HOT = 0xFF7D6030;
    private static final int SHADE    = 0xFF22180B;
    private static final int TEXT_OFF = 0xFF7A6E58;

    /**
     * EMPTY for text buttons, and renderWidget uses that emptiness to choose between drawing the
     * icon and drawing the label.
     */
    private final ItemStack icon;

    private BronzeButton(int x, int y, int w, int h, Component label, ItemStack icon, OnPress press) {
        super(x, y, w, h, label, press, DEFAULT_NARRATION);
        this.icon = icon;
    }

    /** Action button with a text label. */
    static BronzeButton text(int x, int y, int w, int h, Component label, OnPress press) {
        return new BronzeButton(x, y, w, h, label, ItemStack.EMPTY, press);
    }

    /** Tab button showing an item icon, with the label as tooltip. */
    static BronzeButton tab(int x, int y, ItemStack icon, Component tip, OnPress press) {
        // Tabs are always 25 by 24, and the tip serves as both the narrated message and the hover
        // tooltip.
        BronzeButton b = new BronzeButton(x, y, 25, 24, tip, icon, press);
        b.setTooltip(Tooltip.create(tip));
        return b;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        // Hover or focus counts only while the button is active, so an inactive button never
        // lights up.
        boolean hot = active && isHoveredOrFocused();

        /* face with lit top and shadowed bottom: a struck plate, not a flat button */
        g.fill(x, y, x + w, y + h, !active ? FACE_OFF : hot ? FACE_HOT : FACE);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, hot ? LIGHT_HOT : LIGHT);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, SHADE);
        g.renderOutline(x, y, w, h, !active ? EDGE_OFF : hot ? EDGE_HOT : EDGE);

        if (!icon.isEmpty()) {
            // The 16px item is inset 5px and centred vertically, landing at y + 4 on a 24-high
            // tab; the label is never drawn.
            g.renderFakeItem(icon, x + 5, y + (h - 16) / 2);
            return;
        }
        Font f = Minecraft.getInstance().font;
        int color = !active ? TEXT_OFF : hot ? 0xFFFFFFFF : UiKit.TEXT;
        Component msg = getMessage();
        int pad = 2;
        if (f.width(msg) > w - pad * 2) {
            /* too wide to centre: left-align and clip to the face */
            g.enableScissor(x + pad, y, x + w - pad, y + h);
            // The 8px font height centres the text at y + 5 on an 18-high button; the scissor cuts
            // it at x + 2 .. x + w - 2.
            g.drawString(f, msg, x + 3, y + (h - 8) / 2, color);
            g.disableScissor();
        } else {
            g.drawCenteredString(f, msg, x + w / 2, y + (h - 8) / 2, color);
        }
    }
}
