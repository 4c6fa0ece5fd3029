/*
 * Shows server-supplied lines in a fixed-size panel that the player can scroll. init centres the
 * panel, adds two buttons that send a RequestPanelMsg for the dock, and calls buildRows, which
 * wraps the lines into rows and sums their pixel height into total. Every input handler changes
 * the shared scroll offset only through scrollTo, which clamps it to zero to maxScroll, and render
 * reads that offset to place rows inside a scissor rectangle.
 */
package com.weldenor.caravansconvoys.client;

import com.weldenor.caravansconvoys.net.Network;
import com.weldenor.caravansconvoys.net.RequestPanelMsg;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;

/**
 * The matchmaking board: a scrollable list of lines. The server pre-formats the lines (colour
 * choices included) and this screen only wraps, stripes and scrolls them.
 *
 * <p>The wheel steps two lines, the arrow keys move a line and Page Up/Down a "page" (one
 * viewport minus a line of overlap), Home/End jump to the ends, and the scrollbar drags. The
 * board scrolls only while its content is taller than the view.</p>
 */
public class MatchmakingScreen extends Screen {
    private static final int PANEL_W = 340;
    private static final int PANEL_H = 240;

    /**
     * View rectangle as offsets from the panel's top-left corner; rows scroll inside it.
     */
    private static final int VIEW_X = 12;
    private static final int VIEW_Y = 22;
    private static final int VIEW_W = 316;
    private static final int VIEW_H = 184;
    /**
     * Text starts 6 px into the view and wraps at 298 px, leaving the right-hand strip of the view
     * free for the scrollbar drawn at VIEW_W - 5.
     */
    private static final int TEXT_X = VIEW_X + 6;
    private static final int TEXT_W = VIEW_W - 18;
    private static final int LINE_H = 11;
    private static final int GAP_H = 5;

    private static final int KEY_UP = 265;
    private static final int KEY_DOWN = 264;
    private static final int KEY_PAGE_UP = 266;
    private static final int KEY_PAGE_DOWN = 267;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;

    /** A laid-out row: null text is a spacer; stripe 0 draws none. */
    private record Row(FormattedCharSequence text, int stripe, int height) {}

    private final BlockPos dock;
    private final List<Component> lines;
    private final List<Row> rows = new ArrayList<>();
    /**
     * Pixel height of all rows; scroll is the view's pixel offset into them, kept from zero to
     * maxScroll.
     */
    private int total;
    private int scroll;
    /**
     * Set by a left click on the scrollbar and cleared on any button release.
     */
    private boolean dragging;
    private int left;
    private int top;

    public MatchmakingScreen(BlockPos dock, List<Component> lines) {
        super(Component.translatable("gui.caravansconvoys.matchmaking"));
        this.dock = dock;
        this.lines = lines;
    }

    @Override
    protected void init() {
        left = (width - PANEL_W) / 2;
        top = (height - PANEL_H) / 2;
        int by = top + PANEL_H - 26;
        // Both buttons sit 26 px above the panel bottom and send this dock with 1 from the left
        // button and 2 from the right.
        addRenderableWidget(BronzeButton.text(left + 14, by, 100, 20,
                Component.translatable("gui.caravansconvoys.refresh"),
                b -> Network.toServer(new RequestPanelMsg(dock, RequestPanelMsg.MATCHMAKING))));
        addRenderableWidget(BronzeButton.text(left + PANEL_W - 114, by, 100, 20,
                Component.translatable("gui.caravansconvoys.back"),
                b -> Network.toServer(new RequestPanelMsg(dock, RequestPanelMsg.DOCK))));
        // scroll is not reset here, so when init runs again the position is kept and buildRows
        // only clamps it to the new height.
        buildRows();
    }

    /** Wrap every line into rows at the fixed text width; empty lines become short spacers. */
    private void buildRows() {
        rows.clear();
        total = 0;
        for (Component c : lines) {
            if (c.getString().isEmpty()) {
                rows.add(new Row(null, 0, GAP_H));
                total += GAP_H;
                continue;
            }
            int stripe = stripeOf(c);
            // Every wrapped row of a line carries that line's stripe.
            for (FormattedCharSequence seq : font.split(c, TEXT_W)) {
                rows.add(new Row(seq, stripe, LINE_H));
                total += LINE_H;
            }
        }
        // Clamped because total may shrink; e.g. with total 150 maxScroll is 0, so any earlier
        // offset becomes 0.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    /**
     * The stripe colour of a line: its own colour if that is green, red or yellow, otherwise none.
     */
    private static int stripeOf(Component c) {
        TextColor color = c.getStyle().getColor();
        if (color == null) return 0;
        int rgb = color.getValue();
        // Only green, red and yellow lines get a bar.
        if (rgb != ChatFormatting.GREEN.getColor() && rgb != ChatFormatting.RED.getColor()
                && rgb != ChatFormatting.YELLOW.getColor()) return 0;
        // Forcing full alpha makes the bar opaque and the result non-zero, so a coloured line is
        // never mistaken for the no-stripe value 0.
        return 0xFF000000 | rgb;
    }

    private int maxScroll() {
        // Example: total 300 gives 300 - 184 = 116; content no taller than the view gives 0.
        return Math.max(0, total - VIEW_H);
    }

    private void scrollTo(int value) {
        scroll = Math.max(0, Math.min(value, maxScroll()));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        super.renderBackground(g, mx, my, pt);
        UiKit.panel(g, left, top, PANEL_W, PANEL_H);
        UiKit.header(g, font, title, left, top, PANEL_W);
        // The well frames the view with a 2 px border on each side.
        UiKit.well(g, VIEW_X + left - 2, VIEW_Y + top - 2, VIEW_W + 4, VIEW_H + 4);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Widgets first, then the rows clipped to the view.
        super.render(g, mx, my, pt);
        int vx = VIEW_X + left;
        int vy = VIEW_Y + top;
        g.enableScissor(vx, vy, vx + VIEW_W, vy + VIEW_H);
        // y starts scroll px above the view and advances by each row's height, matching the
        // heights summed into total.
        int y = vy - scroll;
        for (Row row : rows) {
            // Only rows overlapping the view are drawn; a row crossing an edge is trimmed by the
            // scissor.
            if (y + row.height() > vy && y < vy + VIEW_H) {
                if (row.stripe() != 0) {
                    g.fill(vx + 1, y, vx + 3, y + row.height(), row.stripe());
                }
                if (row.text() != null) {
                    g.drawString(font, row.text(), left + TEXT_X, y + 2, UiKit.TEXT, false);
                }
            }
            y += row.height();
        }
        g.disableScissor();
        // VIEW_H is passed as both the bar height and the visible size, giving the same thumb size
        // that dragTo computes.
        if (total > VIEW_H) {
            UiKit.scrollbar(g, vx + VIEW_W - 5, vy, VIEW_H, total, VIEW_H, scroll);
        }
    }

    // Wheel: about two lines per notch.
    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (total > VIEW_H) {
            // With scrollY 1.0 the offset drops by 22 px toward the top; negative scrollY moves
            // down.
            scrollTo(scroll - (int) Math.round(scrollY * (LINE_H * 2.0)));
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    // Arrows: a line. Page Up/Down: a viewport minus a line of overlap. Home/End: the ends.
    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (total > VIEW_H) {
            switch (key) {
                case KEY_DOWN:      scrollTo(scroll + LINE_H); return true;
                case KEY_UP:        scrollTo(scroll - LINE_H); return true;
                // A page is 184 - 11 = 173 px, so one line from the previous view stays visible.
                case KEY_PAGE_DOWN: scrollTo(scroll + VIEW_H - LINE_H); return true;
                case KEY_PAGE_UP:   scrollTo(scroll - VIEW_H + LINE_H); return true;
                case KEY_HOME:      scrollTo(0); return true;
                case KEY_END:       scrollTo(maxScroll()); return true;
                default: break;
            }
        }
        return super.keyPressed(key, scan, mods);
    }

    private boolean overBar(double mx, double my) {
        // The hit zone is 8 px wide and ends at the view's right edge, wider than the 3 px bar
        // drawn from VIEW_W - 5, and exists only while content overflows.
        int bx = left + VIEW_X + VIEW_W - 8;
        return total > VIEW_H && mx >= bx && mx <= bx + 8
                && my >= top + VIEW_Y && my <= top + VIEW_Y + VIEW_H;
    }

    private void dragTo(double my) {
        // Reached only after overBar succeeded, so total exceeds VIEW_H and travel is positive.
        // The thumb centre follows the pointer: with total 300 the thumb is 112 and travel 72, so
        // a pointer 92 px below the view top gives f = (92 - 56) / 72 = 0.5 and scroll round(0.5 *
        // 116) = 58.
        int thumb = Math.max(8, VIEW_H * VIEW_H / total);
        double travel = VIEW_H - thumb;
        double f = (my - (top + VIEW_Y) - thumb / 2.0) / travel;
        scrollTo((int) Math.round(Math.max(0.0, Math.min(1.0, f)) * maxScroll()));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Jumping on the press lets a plain click on the groove reposition the view before any
        // drag.
        if (button == 0 && overBar(mx, my)) {
            dragging = true;
            dragTo(my);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            dragTo(my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean isPauseScreen() {
        // False keeps the game running behind the board in single-player.
        return false;
    }
}
