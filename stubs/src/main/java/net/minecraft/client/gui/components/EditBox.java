// Stand-in for Minecraft's EditBox (caravansconvoys test host): a one-line text field with a filter, a length limit, typing and editing keys.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * A one-line text field where typing and editing keys change value and cursorPos, each change must
 * pass the filter, and maxLength caps the length; there is no selection.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private int cursorPos;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setTextColor(int color) { this.textColor = color; }

    public void setMaxLength(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
        }
        cursorPos = Math.min(cursorPos, value.length());
    }

    /** Replaces the text when the filter accepts it (cut to the length limit); the cursor goes to the end. */
    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            moveCursorToEnd(false);
        }
    }

    public String getValue() { return value; }

    /**
     * The select flag is ignored here, while Minecraft extends the selection when it is true.
     */
    public void moveCursorToEnd(boolean select) { cursorPos = value.length(); }

    public void moveCursorToStart(boolean select) { cursorPos = 0; }

    public boolean canConsumeInput() { return visible && isFocused(); }

    /** Inserts text at the cursor if the filter accepts the result. */
    public void insertText(String text) {
        int room = maxLength - value.length();
        if (room <= 0) {
            return;
        }
        String add = text.length() > room ? text.substring(0, room) : text;
        String next = value.substring(0, cursorPos) + add + value.substring(cursorPos);
        if (filter.test(next)) {
            value = next;
            cursorPos += add.length();
        }
    }

    /** Deletes count characters after the cursor (negative: before it). */
    public void deleteChars(int count) {
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (from == to) {
            return;
        }
        String next = value.substring(0, from) + value.substring(to);
        if (filter.test(next)) {
            value = next;
            cursorPos = from;
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (codePoint >= ' ' && codePoint != 127 && codePoint != '\u00a7') {
            insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> cursorPos = Math.max(0, cursorPos - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case GLFW.GLFW_KEY_HOME -> moveCursorToStart(false);
            case GLFW.GLFW_KEY_END -> moveCursorToEnd(false);
            case GLFW.GLFW_KEY_V -> {
                if (!ctrl) {
                    return false;
                }
                insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            }
            case GLFW.GLFW_KEY_C -> {
                if (!ctrl) {
                    return false;
                }
                // Copies the whole value, where Minecraft copies only the selected text; Ctrl+A
                // and Ctrl+X do nothing here.
                Minecraft.getInstance().keyboardHandler.setClipboard(value);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Fixed 6 px per character and no scroll offset, unlike Minecraft's measured glyph widths.
        int chars = (int) ((mouseX - getX() - (bordered ? 4 : 0)) / Font.CHAR_WIDTH);
        cursorPos = Math.max(0, Math.min(value.length(), chars));
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        int tx = bordered ? getX() + 4 : getX();
        int ty = bordered ? getY() + (height - 8) / 2 : getY();
        graphics.drawString(font, value, tx, ty, textColor);
    }
}
