/*
 * Shows an endplate panel whose height is computed from the wrapped hint text, with one
 * pairing-code box and Link/Close buttons. init() wraps both hints, derives every y position from
 * the hint line count, and records label and divider positions that render and renderBackground
 * reuse. Linking sends the plate and the trimmed, upper-cased code in one SaveEndplateMsg and then
 * closes the screen.
 */
package com.weldenor.caravansconvoys.client;

import com.weldenor.caravansconvoys.net.Network;
import com.weldenor.caravansconvoys.net.OpenEndplateMsg;
import com.weldenor.caravansconvoys.net.SaveEndplateMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * The endplate's panel: two hint paragraphs above a pairing-code input. Linking sends
 * the entered code (upper-cased) for this plate to the server.
 */
public class EndplateScreen extends Screen {

    /**
     * INNER = 260 - 2*16 = 228 pixels for the wrapped hints and the input box.
     */
    private static final int W = 260, PAD = 16, INNER = W - PAD * 2;

    private final OpenEndplateMsg data;
    private final List<FormattedCharSequence> hints = new ArrayList<>();
    private int left, top, panelH, labelY, ruleY;
    private EditBox input;

    public EndplateScreen(OpenEndplateMsg data) {
        super(Component.translatable("gui.caravansconvoys.endplate"));
        this.data = data;
    }

    @Override
    protected void init() {
        // Keep the typed code across a resize; on first open use the code from the message.
        final String keep = input != null ? input.getValue() : data.code();
        hints.clear();
        hints.addAll(font.split(Component.translatable("gui.caravansconvoys.endplate_hint1"), INNER));
        hints.addAll(font.split(Component.translatable("gui.caravansconvoys.endplate_hint2"), INNER));

        // Offsets are relative to the panel top; with 3 hint lines rel = 24 + 30 + 4 = 58, the box
        // at 69, the divider at 97 and the panel 129 tall.
        int rel = 24 + hints.size() * 10 + 4;
        final int boxRel = rel + 11;
        final int ruleRel = boxRel + 20 + 8;
        panelH = ruleRel + 32;
        left = (width - W) / 2;
        top = (height - panelH) / 2;
        labelY = top + rel;
        ruleY = top + ruleRel;

        final int x = left + PAD;
        input = new EditBox(font, x, top + boxRel, INNER, 20, Component.translatable("gui.caravansconvoys.pairing_code"));
        input.setMaxLength(16);
        input.setValue(keep);
        input.setFilter(s -> s.matches("[A-Za-z0-9]*"));
        addRenderableWidget(input);
        // The box gets focus so typing and Enter work without clicking it first.
        setInitialFocus(input);

        final int by = top + ruleRel + 6;
        addRenderableWidget(BronzeButton.text(x, by, 110, 20,
                Component.translatable("gui.caravansconvoys.link"), b -> save()));
        addRenderableWidget(BronzeButton.text(left + W - PAD - 110, by, 110, 20,
                Component.translatable("gui.caravansconvoys.close"), b -> onClose()));
    }

    private void save() {
        // The screen closes right after sending, whatever code was entered.
        Network.toServer(new SaveEndplateMsg(data.plate(), input.getValue().trim().toUpperCase(Locale.ROOT)));
        onClose();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && input != null && input.isFocused()) {
            save();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        super.renderBackground(g, mx, my, pt);
        UiKit.panel(g, left, top, W, panelH);
        UiKit.header(g, font, title, left, top, W);
        UiKit.divider(g, left + 14, left + W - 14, ruleY);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // Hint lines use the same 24-pixel start and 10-pixel spacing as init(), so the label
        // lands exactly at labelY.
        int y = top + 24;
        for (FormattedCharSequence line : hints) {
            g.drawString(font, line, left + PAD, y, UiKit.SAND, false);
            y += 10;
        }
        g.drawString(font, Component.translatable("gui.caravansconvoys.pairing_code"), left + PAD, labelY, UiKit.LABEL, false);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
