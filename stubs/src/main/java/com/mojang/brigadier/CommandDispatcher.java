// Stand-in for Mojang brigadier's CommandDispatcher (caravansconvoys test host): a literal-only command tree that parses space-separated input and runs the matched node.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    public static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Walks the literal children named by each space-separated word (only nodes whose requirement the source meets
     * are visible) and runs the last node's command; unknown, hidden or incomplete input throws.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        List<CommandNode<S>> path = new ArrayList<>();
        for (String word : input.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            CommandNode<S> child = node.getChild(word);
            if (child == null || !child.canUse(source)) throw UNKNOWN_COMMAND.create();
            node = child;
            path.add(child);
        }
        if (path.isEmpty() || node.getCommand() == null) throw UNKNOWN_COMMAND.create();
        return node.getCommand().run(new CommandContext<>(source));
    }
}
