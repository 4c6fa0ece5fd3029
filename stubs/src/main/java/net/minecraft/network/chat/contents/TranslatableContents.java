// Stand-in for Minecraft's TranslatableContents (caravansconvoys test host): a translation key plus args, resolved through Language when walked.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public final class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];
    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    public String getKey() { return key; }

    @Nullable
    public String getFallback() { return fallback; }

    public Object[] getArgs() { return args; }

    /** Splits the translated pattern into literal pieces and argument pieces (components keep their own style). */
    private List<FormattedText> decompose() {
        // Decomposes again on every visit, whereas Minecraft caches the parts and redoes them only
        // when the language instance changes.
        Language lang = Language.getInstance();
        String pattern = fallback != null ? lang.getOrDefault(key, fallback) : lang.getOrDefault(key);
        List<FormattedText> out = new ArrayList<>();
        if (!Language.decompose(pattern, args.length, text -> out.add(FormattedText.of(text)), i -> out.add(argText(args[i])))) {
            out.clear();
            out.add(FormattedText.of(pattern));
        }
        return out;
    }

    private static FormattedText argText(Object arg) {
        if (arg instanceof Component c) return c;
        return FormattedText.of(String.valueOf(arg));
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return (key.hashCode() * 31 + java.util.Objects.hashCode(fallback)) * 31 + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        // Leaves out the fallback, which Minecraft's toString prints when one is set.
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
