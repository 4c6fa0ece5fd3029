// Stand-in for NeoForge's Capabilities (caravansconvoys test host): the item handler block capability; a Container block entity answers with an InvWrapper.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class ItemHandler {
        public static final BlockCapability<IItemHandler, Direction> BLOCK = new BlockCapability<>(
                ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"), IItemHandler.class,
                (level, pos, state, be, side) -> be instanceof Container c ? new InvWrapper(c) : null);

        private ItemHandler() {
        }
    }
}
