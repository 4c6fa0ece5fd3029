// Stand-in for Minecraft's MenuType (caravansconvoys test host): makes a menu of one kind; NeoForge's IContainerFactory also gets the open buffer.
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    /** Client side: builds the twin menu from the buffer the server wrote when opening. */
    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        if (constructor instanceof IContainerFactory<T> factory) return factory.create(containerId, inventory, buf);
        return constructor.create(containerId, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
