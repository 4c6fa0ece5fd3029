/*
 * Drives the dock terminal's client screens against the server: a player uses a dock, clicks a
 * side tab, and waits a tick for the server's payload to open the panel. Helpers find widgets by
 * their label, type into the first edit box, and render the screen into strings, so assertions can
 * compare what a panel echoes back with the DockRegistry or EndplateRegistry records. Other steps
 * send RequestPanelMsg, SaveSettingsMsg or SaveEndplateMsg directly through Network, to check the
 * refusals for non-owners, far docks and survival players.
 */
package com.weldenor.caravansconvoys.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldenor.caravansconvoys.CaravansConvoys;
import com.weldenor.caravansconvoys.client.CaravanDockScreen;
import com.weldenor.caravansconvoys.client.DockSettingsScreen;
import com.weldenor.caravansconvoys.client.EndplateScreen;
import com.weldenor.caravansconvoys.client.MatchmakingScreen;
import com.weldenor.caravansconvoys.trade.DockRegistry;
import com.weldenor.caravansconvoys.trade.EndplateRegistry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.Launcher;

/** The settings, matchmaking and endplate panels, opened and saved through their payloads. */
class PanelsTest {

    /**
     * Returns the client's open screen, or null when none is open; several tests assert null to
     * show that a panel was refused.
     */
    static Screen screen() { return Minecraft.getInstance().screen; }

    static void place(ServerPlayer p, ItemLike item, BlockPos pos) {
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        p.gameMode.useItemOn(pos.below(), Direction.UP, InteractionHand.MAIN_HAND);
        // Empties the main hand so that a later useItemOn on the dock is made bare-handed.
        p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
    }

    /** Uses the dock to open its terminal, clicks the side tab and waits a tick for the server's answer. */
    static void openTab(Launcher host, ServerPlayer p, BlockPos dock, String tab) {
        // The click is on the dock block itself, not on the block below it, so it uses the dock
        // rather than placing anything.
        p.gameMode.useItemOn(dock, Direction.UP, InteractionHand.MAIN_HAND);
        assertInstanceOf(CaravanDockScreen.class, screen());
        // The terminal must be open before its tab can be clicked, and the server's answer arrives
        // only after the tick.
        click(tab);
        host.tick(1);
    }

    /** Clicks the middle of the widget labelled {@code label} (a tab by its tooltip). */
    static void click(String label) {
        // Takes the first child whose message text equals the label exactly; orElseThrow fails the
        // test if none does, for example when a toggle already reads "Self-trade: On" instead of
        // "Off".
        AbstractWidget w = screen().children().stream().filter(c -> c instanceof AbstractWidget a
                && a.getMessage().getString().equals(label)).map(AbstractWidget.class::cast).findFirst().orElseThrow();
        // Button 0 is the left mouse button.
        screen().mouseClicked(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
    }

    static EditBox box() {
        // Only ever the first edit box in child order, so on panels with several boxes, that one
        // is the only box typed into.
        return (EditBox) screen().children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
    }

    /** Clicks at the end of the screen's first edit box, erases what it holds and types the text. */
    static void type(String text) {
        // Clicking 2 pixels inside the right edge focuses the box with the cursor at its end, so
        // the backspaces that follow remove the whole value; a box holding "ABC" takes three.
        screen().mouseClicked(box().getX() + box().getWidth() - 2, box().getY() + 2, 0);
        for (int i = box().getValue().length(); i > 0; i--) screen().keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        // Characters go through charTyped one at a time; an empty text leaves the box focused and
        // empty.
        for (char ch : text.toCharArray()) screen().charTyped(ch, 0);
    }

    static String drawn() {
        // Renders the screen with the mouse at 0,0 and joins the recorded strings with "|", so
        // assertions can match neighbours such as "|Bob|".
        GuiGraphics g = new GuiGraphics();
        screen().render(g, 0, 0, 0f);
        return String.join("|", g.strings);
    }

    static List<String> said(ServerPlayer p) {
        return p.messages.stream().map(m -> m.getString()).toList();
    }

    /**
     * Bob is known to the server only from having joined before, and adding him by name succeeds,
     * while "Zed", never seen, is reported unknown. The saved whitelist and self-trade flag must
     * then be echoed back in the redrawn panel.
     */
    @Test
    void settingsSaveWhitelistAndSelfTradeAndEchoThem() {
        Launcher host = Launcher.boot();
        ServerPlayer bob = host.join("Bob");
        host.server().getPlayerList().remove(bob);   // offline: known only to the profile cache
        ServerPlayer alice = host.join("Alice");
        BlockPos dock = new BlockPos(3, 64, 3);
        place(alice, CaravansConvoys.CARAVAN_DOCK_ITEM.get(), dock);

        openTab(host, alice, dock, "Dock settings");
        assertInstanceOf(DockSettingsScreen.class, screen());
        type("Bob");
        click("+");
        // Zed is typed but not added with "+"; the save is still expected to try him and report
        // him as unknown.
        type("Zed");
        click("Self-trade: Off");
        click("Save");
        host.tick(1);

        assertEquals(List.of("Unknown players not added: Zed", "Dock settings saved. Self-trade is on."), said(alice));
        DockRegistry.Record r = DockRegistry.get(host.overworld()).record(dock);
        assertEquals(List.of(bob.getUUID()), r.whitelist);
        assertTrue(r.selfTrade);
        String echoed = drawn();
        assertTrue(echoed.contains("Self-trade: On|") && echoed.contains("|Bob|"), echoed);
    }

    /**
     * Bob, who joined after Alice placed the dock, is expected to get one refusal each for the
     * panel request and for the save, and no screen opens.
     */
    @Test
    void nonOwnerIsRefusedThePanelAndTheSave() {
        Launcher host = Launcher.boot();
        ServerPlayer alice = host.join("Alice");
        BlockPos dock = new BlockPos(3, 64, 3);
        place(alice, CaravansConvoys.CARAVAN_DOCK_ITEM.get(), dock);
        ServerPlayer bob = host.join("Bob");

        Network.toServer(new RequestPanelMsg(dock, RequestPanelMsg.SETTINGS));
        Network.toServer(new SaveSettingsMsg(dock, "Bob", true, false, 20, ""));
        host.tick(1);
        assertNull(screen());
        assertEquals(List.of("You do not own this dock.", "You do not own this dock."), said(bob));
        DockRegistry.Record r = DockRegistry.get(host.overworld()).record(dock);
        // The record must keep its defaults: an empty whitelist and self-trade off.
        assertTrue(r.whitelist.isEmpty() && !r.selfTrade);
    }

    @Test
    void aDockOutOfReachOpensNoPanel() {
        Launcher host = Launcher.boot();
        ServerPlayer bob = host.join("Bob");
        BlockPos far = new BlockPos(200, 64, 200);
        // The dock sits 200 blocks out on x and z, and the request for its panel must open
        // nothing.
        host.overworld().setBlock(far, CaravansConvoys.CARAVAN_DOCK.get().defaultBlockState(), 3);
        Network.toServer(new RequestPanelMsg(far, RequestPanelMsg.SETTINGS));
        host.tick(1);
        assertNull(screen());
    }

    /** Sets the dock's offer as the terminal's samples and amounts would. */
    static void offer(Launcher host, BlockPos dock, String export, int n, String want, int m) {
        // Writes the item ids and amounts straight into the registry record, bypassing the
        // terminal.
        DockRegistry.Record r = DockRegistry.get(host.overworld()).record(dock);
        r.exportId = export; r.exportAmt = n; r.wantId = want; r.wantAmt = m;
    }

    /**
     * Alice's dock offers 10 wheat for 2 emeralds, and Bob's mirror dock sends 2 emeralds for 10
     * wheat, so it is listed as a partner who must whitelist her. Four more such docks make the
     * report overflow the view, so scrolling can be checked at both ends, and Back returns to the
     * terminal.
     */
    @Test
    void matchmakingBoardListsPartnersScrollsWithinRangeAndGoesBack() {
        Launcher host = Launcher.boot();
        ServerPlayer bob = host.join("Bob");
        ServerPlayer alice = host.join("Alice");
        BlockPos mine = new BlockPos(3, 64, 3);
        place(alice, CaravansConvoys.CARAVAN_DOCK_ITEM.get(), mine);
        offer(host, mine, "minecraft:wheat", 10, "minecraft:emerald", 2);
        place(bob, CaravansConvoys.CARAVAN_DOCK_ITEM.get(), new BlockPos(8, 64, 3));
        offer(host, new BlockPos(8, 64, 3), "minecraft:emerald", 2, "minecraft:wheat", 10);

        openTab(host, alice, mine, "Matchmaking board");
        assertInstanceOf(MatchmakingScreen.class, screen());
        String board = drawn();
        assertTrue(board.contains("|Your offer: 10 ") && board.contains("|Bob at 8, 64, 3: sends 2 ")
                && board.endsWith("|Bob must whitelist you."), board);

        // z runs 6, 9, 12 and 15, which adds four docks.
        for (int z = 6; z <= 15; z += 3) {   // four more partners make the report taller than the view
            place(bob, CaravansConvoys.CARAVAN_DOCK_ITEM.get(), new BlockPos(8, 64, z));
            offer(host, new BlockPos(8, 64, z), "minecraft:emerald", 2, "minecraft:wheat", 10);
        }
        click("Refresh");
        host.tick(1);
        // Thirty downward scrolls are expected to reach the end, where the "Your offer" header has
        // gone out of view.
        for (int i = 0; i < 30; i++) screen().mouseScrolled(200, 120, 0, -1);
        String end = drawn();
        assertTrue(!end.contains("Your offer") && end.endsWith("|Bob must whitelist you."), end);
        // One more scroll past the end must draw exactly the same strings, so scrolling is
        // clamped.
        screen().mouseScrolled(200, 120, 0, -1);
        assertEquals(end, drawn());
        // Thirty upward scrolls bring the header back, so the top is clamped as well.
        for (int i = 0; i < 30; i++) screen().mouseScrolled(200, 120, 0, 1);
        assertTrue(drawn().contains("|Your offer: 10 "));

        click("Back");
        host.tick(1);
        assertInstanceOf(CaravanDockScreen.class, screen());
    }

    /**
     * Carol, in creative, places a creative dock and an endplate; the dock's settings show its
     * pairing code, and typing that code in lower case links the plate. Dave, a survival player,
     * is refused when saving "NOPE", and the plate keeps its code.
     */
    @Test
    void endplateLinksToTheCreativeDockCodeAndRefusesSurvivalPlayers() {
        Launcher host = Launcher.boot();
        ServerPlayer dave = host.join("Dave");
        ServerPlayer carol = host.join("Carol");
        carol.setGameMode(GameType.CREATIVE);
        BlockPos post = new BlockPos(9, 64, 9), plate = new BlockPos(5, 64, 5);
        place(carol, CaravansConvoys.CREATIVE_DOCK_ITEM.get(), post);
        place(carol, CaravansConvoys.CREATIVE_ENDPLATE_ITEM.get(), plate);
        carol.moveTo(9.5, 64, 7.5, 0, 0);   // within reach of the dock
        openTab(host, carol, post, "Dock settings");
        String code = DockRegistry.get(host.overworld()).record(post).otp;
        assertTrue(drawn().endsWith("|Pairing code|" + code), "the creative layout shows the pairing code");

        carol.gameMode.useItemOn(plate, Direction.UP, InteractionHand.MAIN_HAND);
        // The code is typed in lower case, yet the box and codeAt must afterwards hold the dock's
        // code exactly as the dock stores it.
        type(code.toLowerCase());
        click("Link");
        host.tick(1);
        assertInstanceOf(EndplateScreen.class, screen());
        assertEquals(code, box().getValue());
        assertTrue(drawn().endsWith("|Its pay runs end here.|Pairing code"));
        assertEquals("Endplate linked to the creative dock at 9, 64, 9.", said(carol).get(0));
        EndplateRegistry plates = EndplateRegistry.get(host.overworld());
        assertEquals(code, plates.codeAt(plate));

        host.playAs(dave);
        // The screen is closed by hand, so the later null check shows that the refusal opened
        // nothing.
        Minecraft.getInstance().setScreen(null);
        Network.toServer(new SaveEndplateMsg(plate, "NOPE"));
        host.tick(1);
        assertEquals(List.of("Only creative players or operators may configure this."), said(dave));
        assertEquals(code, plates.codeAt(plate));
        assertNull(screen());
    }

    /**
     * A freight dock's send-to box takes another dock's code pasted from the clipboard and saved
     * with Enter, and typing the dock's own code clears the destination to "". An unknown code
     * "qqq" is still saved as "QQQ", with a warning.
     */
    @Test
    void freightDestinationTakesAPastedCodeButNeverTheDocksOwn() {
        Launcher host = Launcher.boot();
        ServerPlayer alice = host.join("Alice");
        BlockPos a = new BlockPos(3, 64, 3), b = new BlockPos(3, 64, 9);
        place(alice, CaravansConvoys.FREIGHT_DOCK_ITEM.get(), a);
        place(alice, CaravansConvoys.FREIGHT_DOCK_ITEM.get(), b);
        alice.moveTo(3.5, 64, 6.5, 0, 0);   // within reach of both docks
        openTab(host, alice, b, "Dock settings");
        // The test expects this to put dock b's code where the Ctrl+V below can paste it into dock
        // a's panel.
        click("Copy code");
        DockRegistry reg = DockRegistry.get(host.overworld());

        openTab(host, alice, a, "Dock settings");
        type("");   // focus the empty send-to box, then paste
        screen().keyPressed(GLFW.GLFW_KEY_V, 0, GLFW.GLFW_MOD_CONTROL);
        screen().keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);   // Enter in the send-to box saves
        host.tick(1);
        assertEquals(reg.record(b).otp, reg.record(a).destCode);

        // The dock's own code, typed in lower case, must still be recognised as its own and clear
        // the destination.
        type(reg.record(a).otp.toLowerCase());
        click("Save");
        host.tick(1);
        assertEquals("", reg.record(a).destCode);
        assertEquals("", box().getValue(), "the echo shows the cleared code");
        type("qqq");
        click("Save");
        assertEquals("QQQ", reg.record(a).destCode);
        // Expects four messages: the save from Enter, the save that cleared the code, then the
        // warning for QQQ followed by its save.
        assertEquals(List.of("Dock settings saved.", "Dock settings saved.", "No freight dock has the code QQQ.",
                "Dock settings saved."), said(alice));
    }

    /**
     * Carol, in creative, turns bandit mode on and types an interval of 0, which is raised to 20
     * ticks and shown as 1. Back in survival, her next save changes neither field.
     */
    @Test
    void creativeFieldsApplyOnlyForPlayersAllowedToConfigure() {
        Launcher host = Launcher.boot();
        ServerPlayer carol = host.join("Carol");
        carol.setGameMode(GameType.CREATIVE);
        BlockPos post = new BlockPos(9, 64, 9);
        place(carol, CaravansConvoys.CREATIVE_DOCK_ITEM.get(), post);
        carol.moveTo(9.5, 64, 7.5, 0, 0);   // within reach of the dock
        openTab(host, carol, post, "Dock settings");
        click("Bandit mode: Off");
        type("0");
        click("Save");
        host.tick(1);
        DockRegistry.Record r = DockRegistry.get(host.overworld()).record(post);
        assertTrue(r.banditMode);
        // Typed 0 becomes 20 ticks, one second, and the next line expects the box to echo it as 1.
        assertEquals(20, r.sendInterval, "never below one second");
        assertTrue(drawn().contains("|Bandit mode: On|1|"));

        carol.setGameMode(GameType.SURVIVAL);
        // From survival, switching bandit mode off and typing 90 must leave both stored values as
        // they were.
        click("Bandit mode: On");
        type("90");
        click("Save");
        assertTrue(r.banditMode);
        assertEquals(20, r.sendInterval);
    }
}
