/*
 * Opens client screens from three server messages; each static method builds one screen from its
 * message and replaces whatever screen Minecraft currently shows.
 */
package com.weldenor.caravansconvoys.client;

import com.weldenor.caravansconvoys.net.OpenEndplateMsg;
import com.weldenor.caravansconvoys.net.OpenMatchmakingMsg;
import com.weldenor.caravansconvoys.net.OpenSettingsMsg;

import net.minecraft.client.Minecraft;

/** Client-only receivers for server→client settings/matchmaking/endplate packets. */
public final class ClientPacketHandler {

    private ClientPacketHandler() {}

    public static void openSettings(OpenSettingsMsg m) {
        Minecraft.getInstance().setScreen(new DockSettingsScreen(m));
    }

    public static void openMatchmaking(OpenMatchmakingMsg m) {
        // Passes only the dock and lines, while the other two screens take the whole message.
        Minecraft.getInstance().setScreen(new MatchmakingScreen(m.dock(), m.lines()));
    }

    public static void openEndplate(OpenEndplateMsg m) {
        Minecraft.getInstance().setScreen(new EndplateScreen(m));
    }
}
