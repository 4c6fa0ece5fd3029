// Stand-in for Mojang brigadier's CommandSyntaxException (caravansconvoys test host): a failed parse or command, with its message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final CommandExceptionType type;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        super(message.getString(), null, false, false);
        this.type = type;
    }

    public CommandExceptionType getType() {
        return type;
    }
}
