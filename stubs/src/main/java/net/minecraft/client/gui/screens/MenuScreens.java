// Stand-in for Minecraft's MenuScreens (caravansconvoys test host): menu type -> screen constructor, and opening a menu on the client.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuScreens {
    private static final Logger LOGGER = LoggerFactory.getLogger(MenuScreens.class);
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        SCREENS.put(type, factory);
    }

    /**
     * Client side of opening a menu: builds the client menu from the open buffer with the type's
     * factory, builds the bound screen and shows it. Returns the client menu, or null when no
     * screen is bound to the type.
     */
    @Nullable
    public static AbstractContainerMenu create(MenuType<?> type, Minecraft minecraft, int containerId,
            Component title, RegistryFriendlyByteBuf buf) {
        ScreenConstructor<?, ?> factory = SCREENS.get(type);
        if (factory == null) {
            LOGGER.warn("Failed to create screen for menu type: {}", type);
            return null;
        }
        return open(factory, type, minecraft, containerId, title, buf);
    }

    @SuppressWarnings("unchecked")
    private static <M extends AbstractContainerMenu> M open(ScreenConstructor<?, ?> factory, MenuType<?> type,
            Minecraft minecraft, int containerId, Component title, RegistryFriendlyByteBuf buf) {
        Inventory inventory = minecraft.player.getInventory();
        M menu = (M) type.create(containerId, inventory, buf);
        Screen screen = ((ScreenConstructor<M, ?>) factory).create(menu, inventory, title);
        minecraft.setScreen(screen);
        return menu;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);
    }
}
