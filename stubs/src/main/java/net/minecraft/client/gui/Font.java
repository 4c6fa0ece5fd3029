// Stand-in for Minecraft's Font (caravansconvoys test host): every character is 6 px wide, lines 9 px high; split word-wraps.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures width as code points times CHAR_WIDTH, not per glyph as Minecraft does, and split wraps
 * by character count, breaking paragraphs at newlines and words at spaces.
 */
public class Font {
    /** Width of every character in this stand-in. */
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** Word-wraps the text to lines no wider than maxWidth; words longer than a line are cut. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // Every line carries the root Component's style and sibling styles are lost, whereas
        // Minecraft keeps each part's own style.
        Style style = text instanceof Component c ? c.getStyle() : Style.EMPTY;
        List<FormattedCharSequence> out = new ArrayList<>();
        String all = text.getString();
        if (all.isEmpty()) {
            return out;
        }
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : all.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            boolean any = false;
            for (String word : paragraph.split(" ")) {
                if (word.isEmpty()) {
                    continue;
                }
                while (word.length() > maxChars) {
                    if (line.length() > 0) {
                        out.add(FormattedCharSequence.forward(line.toString(), style));
                        line.setLength(0);
                    }
                    out.add(FormattedCharSequence.forward(word.substring(0, maxChars), style));
                    any = true;
                    word = word.substring(maxChars);
                }
                if (line.length() == 0) {
                    line.append(word);
                } else if (line.length() + 1 + word.length() <= maxChars) {
                    line.append(' ').append(word);
                } else {
                    out.add(FormattedCharSequence.forward(line.toString(), style));
                    line.setLength(0);
                    line.append(word);
                }
            }
            if (line.length() > 0 || !any) {
                out.add(FormattedCharSequence.forward(line.toString(), style));
            }
        }
        return out;
    }

    /** The plain characters of a sequence. */
    public static String plain(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }
}
