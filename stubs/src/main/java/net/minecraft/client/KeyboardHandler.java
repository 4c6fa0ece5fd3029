// Stand-in for Minecraft's KeyboardHandler (caravansconvoys test host): an in-memory clipboard and the held modifier keys.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";
    /** Modifier keys held down (set by a test); Screen.hasControlDown/hasShiftDown read them. */
    public boolean controlDown;
    public boolean shiftDown;

    public void setClipboard(String text) {
        this.clipboard = text == null ? "" : text;
    }

    public String getClipboard() {
        return clipboard;
    }
}
