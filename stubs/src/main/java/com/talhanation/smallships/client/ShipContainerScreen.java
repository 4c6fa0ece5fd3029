// Stand-in for Small Ships' ship container screen (caravansconvoys test host): shows a ship's hold; draws no background.
package com.talhanation.smallships.client;

import com.talhanation.smallships.world.entity.ship.ContainerShip;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class ShipContainerScreen extends AbstractContainerScreen<ContainerShip.HoldMenu> {
    public ShipContainerScreen(ContainerShip.HoldMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
}
