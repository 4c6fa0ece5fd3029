/*
 * Builds one of three settings layouts in init() from the OpenSettingsMsg snapshot: trader
 * (self-trade toggle, partner list, online-player chips), freight (own code, send-to code) or
 * creative (bandit toggle, send interval, pairing code). init() records static text, divider y's
 * and recessed wells into lists that renderBackground and render redraw every frame. All edits
 * stay local in fields and edit boxes until save() sends them together in one SaveSettingsMsg.
 * Back only asks the server for panel 2 and sends none of the edits. init() can run again on
 * resize, so it rebuilds its lists and carries typed text across from the old boxes.
 */
package com.weldenor.caravansconvoys.client;

import com.weldenor.caravansconvoys.net.Network;
import com.weldenor.caravansconvoys.net.OpenSettingsMsg;
import com.weldenor.caravansconvoys.net.RequestPanelMsg;
import com.weldenor.caravansconvoys.net.SaveSettingsMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * The dock's owner settings panel. The layout depends on the dock kind:
 *  - TRADER   → white-listed partners + self-trading toggle;
 *  - FREIGHT  → this dock's code with a copy button, and a send-to code;
 *  - CREATIVE → bandit-mode toggle, the send interval and the pairing code.
 */
public class DockSettingsScreen extends Screen {

    /**
     * INNER is the usable content width inside the side padding: 280 - 2*14 = 252.
     */
    private static final int W = 280, H = 240, PAD = 14, INNER = W - PAD * 2;

    /**
     * The partner list shows ROWS rows of ROW_H pixels, so its well is 6*12 + 4 = 76 pixels tall
     * including the 2-pixel margins.
     */
    private static final int ROW_H = 12, ROWS = 6, CHIP_H = 14;
    private static final int CODE_W = 120, COPY_W = 90, GAP = 6;

    /**
     * Snapshot received on open; it seeds the toggles and boxes and is the fallback when a box is
     * absent or unparseable.
     */
    private final OpenSettingsMsg data;
    /**
     * Partner names in insertion order, kept unique ignoring case by both the constructor and
     * addName.
     */
    private final List<String> whitelist = new ArrayList<>();
    /**
     * scroll is the whitelist index of the first visible row, held in 0..size-ROWS by clampScroll;
     * chipsY and listTop are set only by the trader layout.
     */
    private int left, top, listTop, chipsY, scroll;

    private EditBox input;        // white-list input (trader)
    private EditBox intervalBox;  // seconds between automated sends (creative)
    private EditBox destBox;      // send-to code (freight)
    private Button selfBtn, banditBtn;
    private boolean selfTrade, banditMode;
    private String status = "";

    /**
     * Rebuilt on each init() and drawn each frame by render, so layout math happens once per
     * resize rather than per frame.
     */
    private final List<TextLine> texts = new ArrayList<>();   // strings drawn by the screen
    private final List<Integer> rules = new ArrayList<>();    // divider y's
    private final List<int[]> wells = new ArrayList<>();      // {x,y,w,h} recessed wells

    /**
     * Trader layout is the fallback when neither flag is set; if both were set, freight wins here,
     * in the title and in init().
     */
    private boolean listMode() { return !data.freight() && !data.creative(); }

    public DockSettingsScreen(OpenSettingsMsg data) {
        super(Component.translatable(data.freight() ? "gui.caravansconvoys.freight_settings"
                : data.creative() ? "gui.caravansconvoys.creative_settings" : "gui.caravansconvoys.dock_settings"));
        this.data = data;
        this.selfTrade = data.selfTrade();
        this.banditMode = data.banditMode();
        // An empty whitelist string splits to a single empty part, which is skipped; "Ann, ann
        // ,Bob" becomes [Ann, Bob] because the second name matches the first ignoring case.
        for (String part : data.whitelist().split(",")) {
            final String n = part.trim();
            if (!n.isEmpty() && whitelist.stream().noneMatch(x -> x.equalsIgnoreCase(n))) whitelist.add(n);
        }
    }

    /**
     * Stores the component as visual-order text with its position so render can draw it without
     * rebuilding components.
     */
    private void put(Component c, int x, int y, int color) {
        texts.add(new TextLine(c.getVisualOrderText(), x, y, color));
    }

    /** Word-wraps a long line to width w; returns the y after the last line. */
    private int wrap(Component c, int x, int y, int w, int color) {
        // Lines are spaced 10 pixels apart, so a hint that wraps to three lines advances y by 30.
        int yy = y;
        for (FormattedCharSequence line : font.split(c, w)) {
            texts.add(new TextLine(line, x, yy, color));
            yy += 10;
        }
        return yy;
    }

    /** One pairing-code row: the code as a plain gold-highlighted well (not an edit box),
     *  with a matching bronze copy button beside it. Returns the row's bottom y. */
    private int codeRow(int x, int y) {
        // The code well is 120x18; the code is centred in it at x + (120 - textWidth) / 2 and 5
        // pixels down.
        wells.add(new int[]{x, y, CODE_W, 18});
        final Component codeC = Component.literal(data.otp())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        put(codeC, x + (CODE_W - font.width(codeC)) / 2, y + 5, 0xFFFFFFFF);
        // The copy button sits 6 pixels right of the well, so the row spans 120 + 6 + 90 = 216
        // pixels, within INNER.
        addRenderableWidget(BronzeButton.text(x + CODE_W + GAP, y, COPY_W, 18,
                Component.translatable("gui.caravansconvoys.copy_code"), b -> {
            // The status message is set even when there is no client instance to hold the
            // clipboard.
            if (minecraft != null) minecraft.keyboardHandler.setClipboard(data.otp());
            status = I18n.get("gui.caravansconvoys.code_copied", data.otp());
        }));
        return y + 18;
    }

    @Override
    protected void init() {
        // Reuse the values already typed when init() reruns; on first open, convert the stored
        // interval from ticks to seconds, e.g. 100 ticks gives 5, and anything under 20 ticks
        // gives 1 rather than 0.
        final String keepDest = destBox != null ? destBox.getValue() : data.destCode();
        final String keepInterval = intervalBox != null ? intervalBox.getValue()
                : Integer.toString(Math.max(1, data.sendInterval() / 20));
        final String keepName = input != null ? input.getValue() : "";
        // These lists are appended to below, so without clearing a resize would draw every line,
        // divider and well twice.
        texts.clear();
        rules.clear();
        wells.clear();
        left = (width - W) / 2;
        top = (height - H) / 2;
        final int x = left + PAD;
        // Content starts 24 pixels below the panel top to leave room for the header.
        int y = top + 24;

        if (data.freight()) {
            y = wrap(Component.translatable("gui.caravansconvoys.freight_hint"), x, y, INNER, UiKit.MUTED);
            y += 2; rules.add(y); y += 8;
            put(Component.translatable("gui.caravansconvoys.freight_code"), x, y, UiKit.LABEL); y += 11;
            y = codeRow(x, y) + 6;
            rules.add(y); y += 8;
            put(Component.translatable("gui.caravansconvoys.freight_send_to"), x, y, UiKit.LABEL); y += 11;
            destBox = new EditBox(font, x, y, CODE_W, 18, Component.translatable("gui.caravansconvoys.freight_send_to"));
            destBox.setMaxLength(16);
            // Only letters and digits are accepted, matching the characters of the pairing codes
            // this screen shows.
            destBox.setFilter(s -> s.matches("[A-Za-z0-9]*"));
            destBox.setValue(keepDest);
            addRenderableWidget(destBox);
            y += 24;
            wrap(Component.translatable("gui.caravansconvoys.freight_receiver_hint"), x, y, INNER, UiKit.SAND);
        } else if (data.creative()) {
            y = wrap(Component.translatable("gui.caravansconvoys.bandit_hint"), x, y, INNER, UiKit.MUTED);
            y += 4;
            banditBtn = BronzeButton.text(x, y, INNER, 20, banditLabel(), b -> {
                banditMode = !banditMode;
                banditBtn.setMessage(banditLabel());
            });
            addRenderableWidget(banditBtn);
            y += 26; rules.add(y); y += 8;

            final Component intervalLabel = Component.translatable("gui.caravansconvoys.send_interval");
            // The interval box starts 8 pixels past the label's width, and the seconds suffix
            // starts 70 pixels into it (64-pixel box plus 6).
            final int intervalX = x + font.width(intervalLabel) + 8;
            put(intervalLabel, x, y + 5, UiKit.LABEL);
            intervalBox = new EditBox(font, intervalX, y, 64, 18, intervalLabel);
            // Seven digits cap the value at 9,999,999 seconds, and 9,999,999 * 20 = 199,999,980
            // ticks stays within int range in intervalTicks.
            intervalBox.setMaxLength(7);
            intervalBox.setFilter(s -> s.matches("[0-9]*"));
            intervalBox.setValue(keepInterval);
            addRenderableWidget(intervalBox);
            put(Component.translatable("gui.caravansconvoys.seconds"),
                    intervalX + 70, y + 5, UiKit.SAND);
            y += 24; rules.add(y); y += 8;

            put(Component.translatable("gui.caravansconvoys.pairing_code"), x, y, UiKit.LABEL);
            y += 11;
            codeRow(x, y);
        } else {
            // Flipping only changes the local flag and label; the server sees it only after
            // save().
            selfBtn = BronzeButton.text(x, y, INNER, 20, selfLabel(), b -> {
                selfTrade = !selfTrade;
                selfBtn.setMessage(selfLabel());
            });
            addRenderableWidget(selfBtn);
            y += 26; rules.add(y); y += 8;
            put(Component.translatable("gui.caravansconvoys.whitelisted_partners"), x, y, UiKit.LABEL);
            y += 11;
            // The box is 22 pixels narrower than INNER to fit the 18-pixel "+" button plus a
            // 4-pixel gap.
            input = new EditBox(font, x, y, INNER - 22, 18, Component.translatable("gui.caravansconvoys.partner_name"));
            input.setMaxLength(16);
            input.setFilter(s -> s.matches("[A-Za-z0-9_]*"));
            input.setValue(keepName);
            addRenderableWidget(input);
            addRenderableWidget(BronzeButton.text(x + INNER - 18, y, 18, 18, Component.literal("+"), b -> add()));
            y += 24;
            // The chip row takes CHIP_H plus 4 pixels, and the scrolling list starts below it.
            chipsY = y; y += CHIP_H + 4;
            listTop = y;
            // Re-clamp in case the list changed since the last layout.
            clampScroll();
        }

        // The action row sits at a fixed offset from the panel bottom, the same in every layout.
        rules.add(top + H - 32);   // divider above the action buttons
        addRenderableWidget(BronzeButton.text(left + PAD, top + H - 26, 120, 20,
                Component.translatable("gui.caravansconvoys.save"), b -> save()));
        addRenderableWidget(BronzeButton.text(left + W - PAD - 120, top + H - 26, 120, 20,
                Component.translatable("gui.caravansconvoys.back"),
                b -> Network.toServer(new RequestPanelMsg(data.dock(), RequestPanelMsg.DOCK))));
    }

    private Component selfLabel() {
        return Component.translatable("gui.caravansconvoys.self_trade",
                Component.translatable(selfTrade ? "gui.caravansconvoys.on" : "gui.caravansconvoys.off"));
    }

    private Component banditLabel() {
        return Component.translatable("gui.caravansconvoys.bandit_mode",
                Component.translatable(banditMode ? "gui.caravansconvoys.on" : "gui.caravansconvoys.off"));
    }

    /** Interval the box holds, in ticks (seconds x 20). Falls back to the dock's own value
     *  if there is no box or its text doesn't parse. */
    private int intervalTicks() {
        // Worked values: "30" gives 600 ticks, "0" is raised to 20, and an empty box throws and
        // returns the stored interval.
        if (intervalBox == null) return data.sendInterval();
        try {
            final int secs = Integer.parseInt(intervalBox.getValue().trim());
            return Math.max(20, secs * 20);   // never below one second
        } catch (NumberFormatException e) {
            return data.sendInterval();
        }
    }

    /**
     * With 4 names the upper bound is -2, so scroll becomes 0; with 10 names it is at most 4.
     */
    private void clampScroll() { scroll = Math.max(0, Math.min(scroll, whitelist.size() - ROWS)); }

    private void add() { addName(input.getValue().trim()); }

    /**
     * A case-insensitive duplicate clears the box and reports it instead of adding. A new name is
     * appended and the view jumps to the end: with 8 names, scroll becomes 2 and rows 2..7 are
     * shown. Focus returns to the box so the next name can be typed.
     */
    private void addName(String name) {
        if (name.isEmpty()) return;
        for (String n : whitelist) {
            if (n.equalsIgnoreCase(name)) {
                status = I18n.get("gui.caravansconvoys.wl_exists", name);
                input.setValue("");
                return;
            }
        }
        whitelist.add(name);
        scroll = Math.max(0, whitelist.size() - ROWS);   // jump to the new entry
        status = I18n.get("gui.caravansconvoys.wl_added", name);
        input.setValue("");
        setFocused(input);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Enter in the partner box adds the name; Enter in the send-to or interval box saves;
        // every other key gets default handling.
        final boolean enter = key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER;
        if (enter && input != null && input.isFocused()) { add(); return true; }
        if (enter && ((destBox != null && destBox.isFocused())
                || (intervalBox != null && intervalBox.isFocused()))) { save(); return true; }
        return super.keyPressed(key, scan, mods);
    }

    /**
     * The remove marker column is 10 pixels wide, starting 20 pixels left of the list's right
     * edge.
     */
    private int removeX() { return left + PAD + INNER - 20; }

    private boolean overRemove(double mx, double my, int row) {
        final int ry = listTop + row * ROW_H;
        return mx >= removeX() && mx <= removeX() + 10 && my >= ry && my < ry + ROW_H;
    }

    private boolean overList(double mx, double my) {
        // The 2-pixel margins match the list well drawn in renderBackground.
        return mx >= left + PAD && mx <= left + PAD + INNER
                && my >= listTop - 2 && my <= listTop + ROWS * ROW_H + 2;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0 && listMode()) {
            // chips() is recomputed here with the same inputs as when drawing, so the hit areas
            // match the chips on screen; a click adds that player.
            for (Chip c : chips()) {
                if (mx >= c.x() && mx <= c.x() + c.w() && my >= chipsY && my < chipsY + CHIP_H) {
                    addName(c.name());
                    return true;
                }
            }
            // Row i shows whitelist entry scroll + i, so that is the index removed; clampScroll
            // then pulls the view back if the list got shorter than the window.
            final int shown = Math.min(ROWS, whitelist.size() - scroll);
            for (int i = 0; i < shown; i++) {
                if (overRemove(mx, my, i)) {
                    status = I18n.get("gui.caravansconvoys.wl_removed", whitelist.remove(scroll + i));
                    clampScroll();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (listMode() && whitelist.size() > ROWS && overList(mx, my)) {
            // One row per wheel notch; scrolling up (positive) moves toward the start, and a zero
            // delta moves nothing.
            scroll -= (int) Math.signum(scrollY);
            clampScroll();
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    private void save() {
        // In trader mode the typed but unadded name is added first so it isn't lost. The message
        // always carries every field: interval falls back to the stored value without its box, and
        // the send-to code is empty outside freight mode. The screen stays open and only shows a
        // status line.
        if (listMode()) add();   // include what is typed
        Network.toServer(new SaveSettingsMsg(data.dock(), String.join(",", whitelist), selfTrade,
                banditMode, intervalTicks(), destBox != null ? destBox.getValue().trim() : ""));
        status = I18n.get("gui.caravansconvoys.wl_saved");
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Dimming, panel, header, dividers and wells are drawn here, under the widgets and text
        // that render draws later.
        super.renderBackground(g, mx, my, pt);
        UiKit.panel(g, left, top, W, H);
        UiKit.header(g, font, title, left, top, W);
        for (int ry : rules) UiKit.divider(g, left + PAD, left + W - PAD, ry);
        for (int[] w : wells) UiKit.well(g, w[0], w[1], w[2], w[3]);
        if (listMode()) UiKit.well(g, left + PAD, listTop - 2, INNER, ROWS * ROW_H + 4);
    }

    private int chipsStart() {
        // Chips begin 6 pixels past the width of the online-players label.
        return left + PAD + font.width(Component.translatable("gui.caravansconvoys.online_players")) + 6;
    }

    private List<Chip> chips() {
        final List<Chip> out = new ArrayList<>();
        // Without a connection or a player there are no chips, and drawChips then skips the label
        // too.
        if (minecraft == null || minecraft.getConnection() == null || minecraft.player == null) return out;
        // Matching is a lower-case substring test, so chips narrow as the user types; an empty box
        // matches every name.
        final String typed = input == null ? "" : input.getValue().trim().toLowerCase(Locale.ROOT);
        final String self = minecraft.player.getGameProfile().getName();
        final List<String> names = new ArrayList<>();
        for (PlayerInfo info : minecraft.getConnection().getOnlinePlayers()) names.add(info.getProfile().getName());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        int x = chipsStart();
        final int right = left + PAD + INNER;
        for (String n : names) {
            if (n.equalsIgnoreCase(self)) continue;
            if (whitelist.stream().anyMatch(w -> w.equalsIgnoreCase(n))) continue;
            if (!n.toLowerCase(Locale.ROOT).contains(typed)) continue;
            if (!n.matches("[A-Za-z0-9_]+")) continue;   // only names the input filter would accept
            final int w = font.width(n) + 8;
            // Chips are placed left to right and stop at the first one that would pass the right
            // edge, so names later in sorted order are not shown.
            if (x + w > right) break;
            out.add(new Chip(n, x, w));
            x += w + 3;
        }
        return out;
    }

    private void drawChips(GuiGraphics g, int mx, int my) {
        final List<Chip> chips = chips();
        // The label is drawn only when there is at least one chip.
        if (chips.isEmpty()) return;
        g.drawString(font, Component.translatable("gui.caravansconvoys.online_players"),
                left + PAD, chipsY + 3, UiKit.MUTED, false);
        for (Chip c : chips) {
            final boolean hot = mx >= c.x() && mx <= c.x() + c.w() && my >= chipsY && my < chipsY + CHIP_H;
            g.fill(c.x(), chipsY, c.x() + c.w(), chipsY + CHIP_H, hot ? 0xFF5B4423 : 0xFF3B2B16);
            g.renderOutline(c.x(), chipsY, c.w(), CHIP_H, hot ? 0xFFE0BA62 : 0xFF8A6D36);
            g.drawString(font, c.name(), c.x() + 4, chipsY + 3, hot ? 0xFFFFFFFF : UiKit.TEXT, false);
        }
    }

    private void drawList(GuiGraphics g, int mx, int my) {
        final int x = left + PAD;
        if (whitelist.isEmpty()) {
            g.drawString(font, Component.translatable("gui.caravansconvoys.add_partner_hint"),
                    x + 6, listTop + 3, UiKit.MUTED, false);
            return;
        }
        final int shown = Math.min(ROWS, whitelist.size() - scroll);
        for (int i = 0; i < shown; i++) {
            final int ry = listTop + i * ROW_H;
            // Stripes follow the absolute index, so they stay attached to the same entries while
            // scrolling.
            if (((scroll + i) % 2) == 0) g.fill(x + 2, ry, x + INNER - 2, ry + ROW_H, UiKit.STRIPE);
            final boolean hot = overRemove(mx, my, i);
            g.drawString(font, whitelist.get(scroll + i), x + 6, ry + 2, UiKit.TEXT, false);
            if (hot) g.fill(removeX(), ry + 1, removeX() + 10, ry + ROW_H - 1, 0x40FF6A6A);
            g.drawString(font, "x", removeX() + 3, ry + 2, hot ? UiKit.DANGER : UiKit.DANGER_DIM, false);
        }
        if (whitelist.size() > ROWS) {
            // The scrollbar appears only when entries overflow the six visible rows.
            UiKit.scrollbar(g, x + INNER - 6, listTop, ROWS * ROW_H, whitelist.size(), ROWS, scroll);
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        if (listMode()) { drawChips(g, mx, my); drawList(g, mx, my); }
        for (TextLine line : texts) {
            g.drawString(font, line.text(), line.x(), line.y(), line.color(), false);
        }
        // The status line sits 44 pixels above the panel bottom, just over the divider at H-32.
        if (!status.isEmpty()) g.drawString(font, status, left + PAD, top + H - 44, UiKit.SAND, false);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /** A text line drawn by the screen. */
    private record TextLine(FormattedCharSequence text, int x, int y, int color) {}

    /**
     * x and w are screen coordinates; every chip shares the row at chipsY with height CHIP_H.
     */
    private record Chip(String name, int x, int w) {}
}
