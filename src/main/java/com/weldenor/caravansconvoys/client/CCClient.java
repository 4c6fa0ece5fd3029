/*
 * Registers client-only bindings on the mod event bus: the caravan dock menu type opens
 * CaravanDockScreen, and the wagon coach entity type is drawn by WagonCoachRenderer.
 */
package com.weldenor.caravansconvoys.client;

import com.weldenor.caravansconvoys.CaravansConvoys;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client-side glue: binds screens to their menus and entities to their renderers.
 */
@EventBusSubscriber(modid = "caravansconvoys", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CCClient {

    private CCClient() {
    }

    @SubscribeEvent
    public static void onRegisterScreens(RegisterMenuScreensEvent event) {
        // Whenever this menu type opens on the client, a CaravanDockScreen is built from the menu,
        // the player inventory and the title.
        event.register(CaravansConvoys.CARAVAN_DOCK_MENU.get(), CaravanDockScreen::new);
    }

    /** Binds the wagon coach entity to its renderer. */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(CaravansConvoys.WAGON_COACH.get(), WagonCoachRenderer::new);
    }
}
