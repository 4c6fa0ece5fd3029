// Stand-in for Minecraft's MultiPlayerGameMode (caravansconvoys test host): client menu clicks reach the server player's open menu directly.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private AbstractContainerMenu serverMenu(int containerId) {
        ServerPlayer sp = minecraft.player;
        if (sp == null || sp.containerMenu == null || sp.containerMenu.containerId != containerId) {
            return null;
        }
        return sp.containerMenu;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = serverMenu(containerId);
        if (menu != null) {
            menu.clickMenuButton(minecraft.player, buttonId);
            menu.broadcastChanges();
        }
    }

    /**
     * Unlike vanilla, which sends a packet, this runs the click at once on the server player's
     * menu, ignores the player argument and drops clicks for another container id.
     */
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        AbstractContainerMenu menu = serverMenu(containerId);
        if (menu != null) {
            menu.clicked(slotId, mouseButton, clickType, minecraft.player);
            menu.broadcastChanges();
        }
    }
}
