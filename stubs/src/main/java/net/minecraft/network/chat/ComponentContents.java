// Stand-in for Minecraft's ComponentContents (caravansconvoys test host): the own text of a component (literal or translatable).
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
