/*
 * Registers an operator-only /caravans command tree when the server builds its commands; its one
 * subcommand, forgetroutes, asks SeaCompat to drop the remembered sea routes for the whole server
 * and reports how many were removed.
 */
package com.weldenor.caravansconvoys;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.weldenor.caravansconvoys.sea.SeaCompat;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Admin utilities. Currently: forget remembered sea routes. */
@EventBusSubscriber(modid = CaravansConvoys.MODID)
public final class CCCommands {

    private CCCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The permission check sits on the root literal, so every subcommand added under it
        // inherits the level 2 requirement.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("caravans")
                .requires(source -> source.hasPermission(2));

        root.then(Commands.literal("forgetroutes").executes(ctx -> {
            int forgotten = SeaCompat.forgetRoutes(ctx.getSource().getServer());
            ctx.getSource().sendSuccess(
                    () -> Component.literal("Forgot " + forgotten + " remembered sea route(s)"), true);
            // The count becomes the command's integer result, so zero means nothing was forgotten.
            return forgotten;
        }));

        event.getDispatcher().register(root);
    }
}
