/*
 * Static helpers that paint GUI chrome with GuiGraphics fills and outlines, all coloured from one
 * ARGB palette whose top byte is alpha. Each helper paints over whatever the frame already holds,
 * so callers draw the panel first and then the header, wells, cards and dividers on top, as
 * MatchmakingScreen does.
 */
package com.weldenor.caravansconvoys.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The panel vocabulary the wagon GUIs are drawn from: a bordered dark panel with a gold-lettered
 * header band, an inset "well" for tool surfaces, small tinted cards for groups, and thin etched
 * dividers.
 *
 * <p>Kept deliberately small and dependency-free: every method takes the {@link GuiGraphics} of
 * the current frame, nothing here caches state between renders.</p>
 */
final class UiKit {
    // The shared palette.
    static final int BG = 0xF018120A;
    static final int BORDER = 0xFFB9924A;
    static final int BORDER_INNER = 0xFF3A2C16;
    static final int TITLE_BG = 0xFF2B1F11;
    static final int TITLE_EDGE = 0xFF0E0904;
    static final int DIVIDER = 0xA0B9924A;
    static final int DIVIDER_SHADOW = 0x80000000;
    /**
     * CARD, CARD_EDGE, DIVIDER and DIVIDER_SHADOW have alpha below 0xFF, so they tint what lies
     * beneath rather than hide it.
     */
    static final int CARD = 0x50000000;
    static final int CARD_EDGE = 0x60B9924A;
    static final int WELL = 0xFF241A0E;
    static final int WELL_DARK = 0xFF100A04;
    static final int WELL_LIGHT = 0xFF6E5A34;
    static final int STRIPE = 0x14FFFFFF;
    static final int LABEL = 0xFFD7C28A;
    static final int TEXT = 0xFFE8DCC0;
    static final int SAND = 0xFFC9B98C;
    static final int MUTED = 0xFF9A8C70;
    static final int DANGER = 0xFFFF6A6A;
    static final int DANGER_DIM = 0xFFB86A6A;

    /** Title text offset from the top of the panel. */
    static final int TITLE_TEXT_Y = 5;

    private UiKit() {}

    /** The panel: outer border, a thin dark etch inside it, flat fill. */
    static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // The fill goes first so both outlines stay visible; the inner outline sits 1 px inside
        // the outer one.
        g.fill(x, y, x + w, y + h, BG);
        g.renderOutline(x, y, w, h, BORDER);
        g.renderOutline(x + 1, y + 1, w - 2, h - 2, BORDER_INNER);
    }

    /** The title band with its bottom edge and the centred gold, bold title. */
    static void header(GuiGraphics g, Font font, Component title, int x, int y, int w) {
        // The band runs from y + 2 to y + 16, inside both panel outlines, with a 1 px dark edge at
        // y + 16.
        g.fill(x + 2, y + 2, x + w - 2, y + 16, TITLE_BG);
        g.fill(x + 2, y + 16, x + w - 2, y + 17, TITLE_EDGE);
        // copy() styles a new component, leaving the caller's title unchanged; the GOLD style
        // colour takes precedence over the -1 passed as the default.
        g.drawCenteredString(font, title.copy().withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                x + w / 2, y + TITLE_TEXT_Y, -1);
    }

    /** A quiet seam; never a border, so it reads pressed-in rather than drawn-on. */
    static void divider(GuiGraphics g, int x1, int x2, int y) {
        // Two 1 px rows, the gold line at y and its shadow at y + 1, so a divider takes 2 px of
        // height.
        g.fill(x1, y, x2, y + 1, DIVIDER);
        g.fill(x1, y + 1, x2, y + 2, DIVIDER_SHADOW);
    }

    /** The recessed tool surface behind a crafting grid or a slot column. */
    static void well(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, WELL);
        // 1px etch: shadow up-left, lit edge down-right; that asymmetry is the whole "inset" trick.
        g.fill(x, y, x + w, y + 1, WELL_DARK);
        g.fill(x, y, x + 1, y + h, WELL_DARK);
        // The lit edges are drawn after the dark ones, so the shared bottom-left and top-right
        // corner pixels end up lit.
        g.fill(x, y + h - 1, x + w, y + h, WELL_LIGHT);
        g.fill(x + w - 1, y, x + w, y + h, WELL_LIGHT);
    }

    /** A slot frame: an 18px well around the 16px slot. */
    static void slotWell(GuiGraphics g, int slotX, int slotY) {
        // Offset by 1 px so the 18 px well leaves a 1 px etch on every side of the slot.
        well(g, slotX - 1, slotY - 1, 18, 18);
    }

    /** Indicator lamp: a dark bezel, the colour, and a hot pixel so it reads as a light. */
    static void lamp(GuiGraphics g, int x, int y, int color) {
        // The bezel covers x - 1 to x + 8, a 9 px square around the 7 px colour, and the 2 px glow
        // sits 1 px in from the colour's top-left.
        g.fill(x - 1, y - 1, x + 8, y + 8, TITLE_EDGE);     // bezel shadow
        g.fill(x, y, x + 7, y + 7, color);
        g.fill(x + 1, y + 1, x + 3, y + 3, 0x66FFFFFF);     // glow
    }

    /** A group plate: translucent dark field with a CARD_EDGE frame. */
    static void card(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, CARD);
        g.renderOutline(x, y, w, h, CARD_EDGE);
    }

    /** Field label with a trailing seam; the seam is what turns a string into a section rail. */
    static void section(GuiGraphics g, Font font, Component text, int x, int y, int right) {
        g.drawString(font, text, x, y, LABEL, false);
        // The seam starts 5 px past the label's measured width, 1 px tall at y + 3, and is skipped
        // when the label already reaches right.
        int lineX = x + font.width(text) + 5;
        if (lineX < right) {
            g.fill(lineX, y + 3, right, y + 4, DIVIDER);
        }
    }

    /**
     * A scrollbar: a recessed groove with a thumb. The thumb is drawn only while the content is
     * taller than the view, and is at least 8px so it stays clickable at any content length.
     */
    static void scrollbar(GuiGraphics g, int x, int y, int h, int total, int visible, int offset) {
        g.fill(x, y, x + 3, y + h, WELL_DARK);
        if (total > visible) {
            // Thumb length is proportional to visible / total with an 8 px floor, and its top
            // moves from y to y + travel as offset goes from 0 to max, with offset capped at max.
            // Example: h 184, visible 184, total 300 gives thumb 112, travel 72, max 116, and
            // offset 58 puts the thumb at y + 36.
            int thumb = Math.max(8, h * visible / total);
            int travel = h - thumb;
            int max = total - visible;
            int ty = y + (max <= 0 ? 0 : travel * Math.min(offset, max) / max);
            g.fill(x, ty, x + 3, ty + thumb, BORDER);
        }
    }
}
