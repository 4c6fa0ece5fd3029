// Stand-in for Minecraft's GuiGraphics (caravansconvoys test host): draws nothing; counts calls and records the text drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Every text overload flattens its input to a plain string and funnels into text, which returns x
 * plus that string's measured width.
 */
public class GuiGraphics {
    /** Number of draw calls made. */
    public int calls;
    /** Every string drawn (labels and tooltips), in order. */
    public final List<String> strings = new ArrayList<>();
    /** Open scissor rectangles. */
    private int scissorDepth;

    private int text(String s, Font font, int x) {
        calls++;
        strings.add(s);
        return x + font.width(s);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) { calls++; }

    public void renderOutline(int x, int y, int width, int height, int color) { calls++; }

    public void enableScissor(int x1, int y1, int x2, int y2) { calls++; scissorDepth++; }

    public void disableScissor() {
        calls++;
        if (scissorDepth == 0) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissorDepth--;
    }

    public void renderFakeItem(ItemStack stack, int x, int y) { calls++; }

    public void renderItem(ItemStack stack, int x, int y) { calls++; }

    public int drawString(Font font, String s, int x, int y, int color) { return text(s, font, x); }

    public int drawString(Font font, String s, int x, int y, int color, boolean shadow) { return text(s, font, x); }

    public int drawString(Font font, Component c, int x, int y, int color) { return text(c.getString(), font, x); }

    public int drawString(Font font, Component c, int x, int y, int color, boolean shadow) { return text(c.getString(), font, x); }

    public int drawString(Font font, FormattedCharSequence s, int x, int y, int color) { return text(Font.plain(s), font, x); }

    public int drawString(Font font, FormattedCharSequence s, int x, int y, int color, boolean shadow) { return text(Font.plain(s), font, x); }

    public void drawCenteredString(Font font, String s, int x, int y, int color) { text(s, font, x); }

    public void drawCenteredString(Font font, Component c, int x, int y, int color) { text(c.getString(), font, x); }

    public void drawCenteredString(Font font, FormattedCharSequence s, int x, int y, int color) { text(Font.plain(s), font, x); }

    public void renderTooltip(Font font, Component c, int x, int y) { text(c.getString(), font, x); }

    /**
     * Item tooltips are only counted, and their lines are not added to strings, unlike Minecraft,
     * which draws the stack's tooltip text.
     */
    public void renderTooltip(Font font, ItemStack stack, int x, int y) { calls++; }

    /**
     * Each line is recorded, and counted, as a separate text call.
     */
    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        for (Component c : lines) {
            text(c.getString(), font, x);
        }
    }
}
