// Stand-in for Minecraft's CommandSourceStack (caravansconvoys test host): who runs a command (server, permission level) and where its replies go (a sink).
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final Consumer<Component> sink;

    /** Built by the launcher: replies from sendSuccess/sendFailure/sendSystemMessage are handed to sink. */
    public CommandSourceStack(MinecraftServer server, int permissionLevel, Consumer<Component> sink) {
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.sink = sink;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        sink.accept(message.get());
    }

    public void sendFailure(Component message) {
        sink.accept(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        sink.accept(message);
    }
}
