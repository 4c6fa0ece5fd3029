// Stand-in for Minecraft's client (caravansconvoys test host): the integrated client's player, level, font, game mode and open screen.
package net.minecraft.client;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    /** The player the client plays as: the launcher sets the server's own player object. */
    @Nullable public ServerPlayer player;
    /** The level the player is in (the server level: one world model for both sides). */
    @Nullable public Level level;
    public MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);
    @Nullable public Screen screen;

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** Closes the old screen and opens the new one at the stand-in's 427x240 GUI size. */
    public void setScreen(@Nullable Screen newScreen) {
        Screen old = this.screen;
        if (old != null && old != newScreen) {
            old.removed();
        }
        this.screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, 427, 240);
        }
    }

    /** Work queued for the client's main thread (packets received), run at the start of the next tick. */
    private final java.util.ArrayDeque<Runnable> tasks = new java.util.ArrayDeque<>();

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Leaving the server: packets not yet handled are dropped. */
    public void disconnect() {
        tasks.clear();
    }

    /** One client tick: runs the queued work, then ticks the open screen. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        if (screen != null) {
            screen.tick();
        }
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return player == null ? null : new ClientPacketListener(this);
    }
}
