// Stand-in for Minecraft's ServerPlayer (caravansconvoys test host): a server-side player with game mode, permission level and menus.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    /** Operator level (0-4); the launcher sets it when the player joins. */
    public int permissionLevel;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    public boolean setGameMode(GameType type) {
        return gameMode.changeGameModeForPlayer(type);
    }

    @Override
    public boolean hasPermissions(int level) {
        // Reads the public field here, whereas Minecraft asks the server for the permission level
        // of the player's profile.
        return permissionLevel >= level;
    }

    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, buf -> { });
    }

    /** Builds the server menu, posts PlayerContainerEvent.Open, and opens the client twin when this is the client's player. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level().registryAccess());
        extraData.accept(buf);
        this.containerMenu = menu;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && (Object) mc.player == this && containerMenu == menu) {
            // No open-screen packet is sent; the client menu is built in this JVM, and only when
            // this player is the local client's player.
            AbstractContainerMenu client = MenuScreens.create(menu.getType(), mc, menu.containerId, provider.getDisplayName(), buf);
            if (client != null) menu.setClientTwin(client);
            menu.broadcastChanges();
        }
        return OptionalInt.of(menu.containerId);
    }

    @Override
    public void closeContainer() {
        AbstractContainerMenu open = containerMenu;
        super.closeContainer();
        if (open != inventoryMenu) {
            open.removed(this);
            Minecraft mc = Minecraft.getInstance();
            // Closes the local screen directly instead of sending Minecraft's container-close
            // packet.
            if (mc != null && (Object) mc.player == this && mc.screen != null) mc.setScreen(null);
        }
    }
}
