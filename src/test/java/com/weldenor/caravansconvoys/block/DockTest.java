/*
 * Exercises the dock blocks and their terminal through player actions. placer() joins a player and
 * places a dock at DOCK, and use() opens it empty-handed and then sets the held stack. The static
 * helpers click slots, buttons and amount boxes on the client CaravanDockScreen by screen
 * coordinates. Results are read back from the DockRegistry record for DOCK, the dock's block
 * entity and a chest east of the dock, so each test checks that a screen action reached the server
 * state. Tests cover ownership, creative gating, samples and amounts, the stock grid, the vehicle
 * slot, breaking and a restart.
 */
package com.weldenor.caravansconvoys.block;

import static org.junit.jupiter.api.Assertions.*;

import com.talhanation.smallships.SmallShips;
import com.weldenor.caravansconvoys.CaravansConvoys;
import com.weldenor.caravansconvoys.client.CaravanDockScreen;
import com.weldenor.caravansconvoys.menu.CaravanDockMenu;
import com.weldenor.caravansconvoys.trade.DockRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.Launcher;

/** Docks and the dock terminal, used by players through the launcher. */
class DockTest {
    /**
     * Every helper addresses this one position; the stock chest is expected directly east of it.
     */
    static final BlockPos DOCK = new BlockPos(2, 64, 0);
    /**
     * JUnit creates one instance per test method, so these initialisers give each test its own
     * booted host and overworld.
     */
    Launcher host = Launcher.boot();
    ServerLevel level = host.overworld();
    /**
     * Looked up by id from another mod's item registry; the shift-click, vehicle slot, breaking
     * and restart tests use it as the wagon.
     */
    final Item wagon = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("trotting_wagons", "supply_wagon"));

    ServerPlayer placer(String name, Item dock) {
        ServerPlayer p = host.join(name);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(dock));
        // Placing on the top face of the block below puts the dock exactly at DOCK.
        p.gameMode.useItemOn(DOCK.below(), Direction.UP, InteractionHand.MAIN_HAND);
        return p;
    }

    /** The player right-clicks the dock with an empty hand, then holds {@code held}. */
    static void use(ServerPlayer p, ItemStack held) {
        // The terminal is always opened empty-handed; held is set only after the menu is open, so
        // it appears as hotbar slot 0 of that menu.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.gameMode.useItemOn(DOCK, Direction.UP, InteractionHand.MAIN_HAND);
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
    }

    static String last(ServerPlayer p) {
        // Returns an empty string when nothing was said, so an assertion reports a mismatch
        // instead of failing with an index error.
        return p.messages.isEmpty() ? "" : p.messages.get(p.messages.size() - 1).getString();
    }

    DockRegistry.Record record() {
        return DockRegistry.get(level).record(DOCK);
    }

    CaravanDockBlockEntity be() {
        return (CaravanDockBlockEntity) level.getBlockEntity(DOCK);
    }

    ChestBlockEntity chest() {
        return (ChestBlockEntity) level.getBlockEntity(DOCK.east());
    }

    static CaravanDockScreen screen() {
        // Fails the test unless the client's current screen is the dock terminal, then returns it
        // cast.
        return assertInstanceOf(CaravanDockScreen.class, Minecraft.getInstance().screen);
    }

    /** Left-clicks menu slot {@code index} on the open terminal screen. */
    static void clickSlot(int index) {
        CaravanDockScreen s = screen();
        var slot = s.getMenu().slots.get(index);
        // The panel is centred, so its left edge is half the spare width, and its height grows
        // with the stock count, which means a slot's screen position shifts when a chest is
        // present. The offset of 8 clicks the middle of the 16-pixel slot.
        int left = (s.width - CaravanDockMenu.PANEL_W) / 2;
        int top = (s.height - CaravanDockMenu.panelHeight(s.getMenu().stockCount())) / 2;
        s.mouseClicked(left + slot.x + 8, top + slot.y + 8, 0);
    }

    /** The terminal slot of the player's hotbar slot 0 (what the main hand holds). */
    static int hand() {
        // Terminal slots are 3 leading slots, then the stock grid, then 27 main inventory slots,
        // then the hotbar. With no chest, stockCount is 0 and this gives 30; with a 27-slot chest
        // it gives 57.
        return 3 + screen().getMenu().stockCount() + 27;
    }

    /** Clicks the button labelled {@code label}. */
    static void click(String label) {
        // Finds the first widget whose label text matches exactly and clicks 2 pixels inside its
        // top-left corner; orElseThrow fails the test if no such button exists.
        AbstractWidget w = screen().children().stream().filter(c -> c instanceof AbstractWidget a
                && a.getMessage().getString().equals(label)).map(AbstractWidget.class::cast).findFirst().orElseThrow();
        screen().mouseClicked(w.getX() + 2, w.getY() + 2, 0);
    }

    /** Types {@code digits} into amount box {@code row} (0 export, 1 payment) and presses Enter. */
    static void type(int row, String digits) {
        // skip(row) picks the box by its order among the screen's EditBox children, so row 0 is
        // the first box.
        EditBox box = screen().children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .skip(row).findFirst().orElseThrow();
        screen().mouseClicked(box.getX() + 1, box.getY() + 1, 0);
        // End and then four backspaces clear up to four characters, so the digits replace the old
        // value rather than extend it; Enter then commits the value.
        screen().keyPressed(GLFW.GLFW_KEY_END, 0, 0);
        for (int i = 0; i < 4; i++) screen().keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        for (char c : digits.toCharArray()) screen().charTyped(c, 0);
        screen().keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
    }

    @Test
    void placingEachDockClaimsItForThePlacer() {
        for (Item dock : new Item[] {CaravansConvoys.CARAVAN_DOCK_ITEM.get(), CaravansConvoys.FREIGHT_DOCK_ITEM.get(),
                CaravansConvoys.CREATIVE_DOCK_ITEM.get()}) {
            host = Launcher.boot();
            level = host.overworld();
            ServerPlayer alice = placer("Alice", dock);
            // Placing with the item must put that item's own block at DOCK, taken from the
            // BlockItem.
            assertEquals(((BlockItem) dock).getBlock(), level.getBlockState(DOCK).getBlock());
            assertEquals(alice.getUUID(), be().getOwner());
            assertEquals(alice.getUUID(), record().owner);
            assertEquals("Alice", record().ownerName);
            host.tick(1); // the dock's ticker services it: its kind follows the block
            // The record's freight and creative flags must each be true only for the matching dock
            // item.
            assertEquals(dock == CaravansConvoys.FREIGHT_DOCK_ITEM.get(), record().freight);
            assertEquals(dock == CaravansConvoys.CREATIVE_DOCK_ITEM.get(), record().creative);
        }
    }

    @Test
    void ownerGetsTheTerminalAndOthersAreToldWhoOwnsIt() {
        ServerPlayer alice = placer("Alice", CaravansConvoys.CARAVAN_DOCK_ITEM.get());
        use(alice, ItemStack.EMPTY);
        assertInstanceOf(CaravanDockMenu.class, alice.containerMenu);
        assertEquals(DOCK, screen().getMenu().dockPos());
        GuiGraphics g = new GuiGraphics();
        screen().render(g, 0, 0, 0f);
        assertTrue(g.strings.contains("Caravan Dock"), "the terminal renders headless under its dock's name");
        // A second player using the same dock gets the owner's name back and no terminal opens.
        ServerPlayer bob = host.join("Bob");
        use(bob, ItemStack.EMPTY);
        assertEquals("This dock belongs to Alice.", last(bob));
        assertFalse(bob.containerMenu instanceof CaravanDockMenu);
    }

    @Test
    void anUnownedDockIsClaimedByItsFirstUser() {
        // setBlock with flag 3 places the state without going through setPlacedBy, so the dock
        // starts with no owner and the first player to use it claims it.
        level.setBlock(DOCK, CaravansConvoys.CARAVAN_DOCK.get().defaultBlockState(), 3);
        ServerPlayer bob = host.join("Bob");
        use(bob, ItemStack.EMPTY);
        assertEquals("Bob", record().ownerName);
        assertEquals(bob.getUUID(), be().getOwner());
        assertInstanceOf(CaravanDockMenu.class, bob.containerMenu);
    }

    @Test
    void creativeDockRefusesSurvivalPlayersButOpensForOperators() {
        ServerPlayer alice = placer("Alice", CaravansConvoys.CREATIVE_DOCK_ITEM.get());
        use(alice, ItemStack.EMPTY);
        // The survival player who placed the creative dock is still refused, and no screen opens
        // on the client.
        assertEquals("Only creative players or operators may configure this.", last(alice));
        assertNull(Minecraft.getInstance().screen);
        alice.setGameMode(GameType.CREATIVE);
        use(alice, ItemStack.EMPTY);
        assertInstanceOf(CaravanDockMenu.class, alice.containerMenu);
        alice.closeContainer();
        alice.setGameMode(GameType.SURVIVAL);
        // Operator level 2 opens the terminal even in survival mode.
        host.op(alice, 2);
        use(alice, ItemStack.EMPTY);
        assertInstanceOf(CaravanDockMenu.class, alice.containerMenu);
    }

    @Test
    void sampleClickAndTypedAmountReachTheRegistryRecord() {
        ServerPlayer alice = placer("Alice", CaravansConvoys.CARAVAN_DOCK_ITEM.get());
        use(alice, new ItemStack(Items.WHEAT, 5));
        // Picking up the hand stack and then clicking slots 0 and 1 sets the export and payment
        // samples from the cursor. The sample slot holds a count of 1 while the cursor keeps all
        // 5.
        clickSlot(hand());
        clickSlot(0);
        clickSlot(1);
        assertEquals(1, be().offerSamples().getItem(0).getCount());
        assertEquals("minecraft:wheat", record().exportId);
        assertEquals("minecraft:wheat", record().wantId);
        assertEquals(5, alice.containerMenu.getCarried().getCount(), "the cursor keeps its stack");
        // Amounts go in as typed text committed with Enter and are then checked in the server-side
        // record.
        type(0, "12");
        type(1, "3");
        assertEquals(12, record().exportAmt);
        assertEquals(3, record().wantAmt);
        host.tick(1);
        assertEquals(12, screen().getMenu().exportAmt(), "synced back through the data slots");
        // Clicking the now-empty hand slot puts the 5 wheat back, leaving the cursor empty for the
        // next click.
        clickSlot(hand());
        clickSlot(0); // an empty cursor clears the sample
        assertEquals("", record().exportId);
        assertEquals("minecraft:wheat", record().wantId);
        // shiftDown is set directly on the client keyboard handler, so the next slot click is sent
        // as a shift-click.
        Minecraft.getInstance().keyboardHandler.shiftDown = true;
        clickSlot(1); // so does a shift-click
        Minecraft.getInstance().keyboardHandler.shiftDown = false;
        assertEquals("", record().wantId);
    }

    @Test
    void anAmountTypedAndLeftByAClickElsewhereIsKept() {
        ServerPlayer alice = placer("Alice", CaravansConvoys.CARAVAN_DOCK_ITEM.get());
        use(alice, ItemStack.EMPTY);
        // The first EditBox is the export amount box; clicking inside it gives it focus.
        EditBox box = screen().children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow();
        screen().mouseClicked(box.getX() + 1, box.getY() + 1, 0);
        screen().render(new GuiGraphics(), 0, 0, 0f);
        // Backspace and Delete remove the characters on both sides of the caret before 7 is typed.
        screen().keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        screen().keyPressed(GLFW.GLFW_KEY_DELETE, 0, 0);
        screen().charTyped('7', 0);
        // This click lands inside the panel, 2 pixels from its left edge and 20 pixels above the
        // box, taking focus away without any Enter press.
        screen().mouseClicked((screen().width - CaravanDockMenu.PANEL_W) / 2 + 2, box.getY() - 20, 0);
        host.tick(1); // a client tick comes before the next frame
        screen().render(new GuiGraphics(), 0, 0, 0f);
        assertEquals(7, record().exportAmt);
    }

    @Test
    void freightDockTerminalHasNoAmountFields() {
        ServerPlayer alice = placer("Alice", CaravansConvoys.FREIGHT_DOCK_ITEM.get());
        use(alice, ItemStack.EMPTY);
        // A freight dock's terminal has no EditBox at all, so type() would fail on it.
        assertTrue(screen().children().stream().noneMatch(EditBox.class::isInstance));
    }

    @Test
    void stockGridShowsTheChestBesideTheDock() {
        ServerPlayer alice = placer("Alice", CaravansConvoys.CARAVAN_DOCK_ITEM.get());
        // The chest is set east of the dock after placement, and the terminal opened afterwards
        // shows its 27 slots as stock.
        level.setBlock(DOCK.east(), Blocks.CHEST.defaultBlockState(), 3);
        chest().setItem(4, new ItemStack(Items.EMERALD, 7));
        use(alice, ItemStack.EMPTY);
        assertEquals(27, screen().getMenu().stockCount());
        // Chest slot 4 appears at terminal slot 3 + 4; the stacks are compared by their string
        // form.
        assertEquals(new ItemStack(Items.EMERALD, 7).toString(), screen().getMenu().slots.get(3 + 4).getItem().toString());
        clickSlot(3 + 4);
        assertEquals(7, alice.containerMenu.getCarried().getCount());
        assertTrue(chest().getItem(4).isEmpty(), "taking from the grid takes from the chest");
    }

    @Test
    void shiftClickSendsAWagonToTheVehicleSlotAndOtherGoodsToTheStock() {
        ServerPlayer alice = placer("Alice", CaravansConvoys.CARAVAN_DOCK_ITEM.get());
        level.setBlock(DOCK.east(), Blocks.CHEST.defaultBlockState(), 3);
        use(alice, new ItemStack(Items.WHEAT, 5));
        // With shift held, the 5 wheat moves from the hand slot into the chest's first slot, and
        // the wagon put in the hand afterwards moves into the vehicle slot.
        Minecraft.getInstance().keyboardHandler.shiftDown = true;
        clickSlot(hand());
        alice.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(wagon));
        clickSlot(hand());
        Minecraft.getInstance().keyboardHandler.shiftDown = false;
        assertEquals(5, chest().getItem(0).getCount());
        assertTrue(be().wagonSlot().getItem(0).is(wagon));
    }

    @Test
    void startWithoutAWagonAndSendNowAnswerWithTheirMessages() {
        ServerPlayer alice = placer("Alice", CaravansConvoys.CARAVAN_DOCK_ITEM.get());
        use(alice, ItemStack.EMPTY);
        click("Start");
        assertEquals("Put a wagon or a ship in the vehicle slot first.", last(alice));
        click("Send now");
        assertEquals("This dock is not operating.", last(alice));
        assertFalse(record().operating);
    }

    @Test
    void vehicleSlotTakesWagonsAndShipsOnly() {
        ServerPlayer alice = placer("Alice", CaravansConvoys.CARAVAN_DOCK_ITEM.get());
        use(alice, new ItemStack(Items.WHEAT));
        // Wheat clicked onto the vehicle slot is refused, so the slot stays empty, and the next
        // hand click puts the wheat back before the hand is given a wagon.
        clickSlot(hand());
        clickSlot(CaravanDockMenu.VEHICLE_SLOT);
        assertTrue(be().wagonSlot().isEmpty());
        clickSlot(hand());
        alice.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(wagon));
        clickSlot(hand());
        clickSlot(CaravanDockMenu.VEHICLE_SLOT);
        assertEquals(wagon, be().wagonSlot().getItem(0).getItem());
        alice.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SmallShips.COG_ITEM.get()));
        clickSlot(hand());
        clickSlot(CaravanDockMenu.VEHICLE_SLOT); // a ship swaps in for the wagon
        assertTrue(be().wagonSlot().getItem(0).is(SmallShips.COG_ITEM.get()));
        // The wagon displaced by the ship ends up on the cursor.
        assertTrue(alice.containerMenu.getCarried().is(wagon));
    }

    @Test
    void breakingTheDockDropsTheWagonAndForgetsTheRecord() {
        ServerPlayer alice = placer("Alice", CaravansConvoys.CARAVAN_DOCK_ITEM.get());
        use(alice, new ItemStack(wagon));
        clickSlot(hand());
        clickSlot(CaravanDockMenu.VEHICLE_SLOT);
        // Breaking through the player's game mode runs the block's removal: the wagon in the
        // vehicle slot must drop within a block of DOCK, and peek must then return null.
        alice.gameMode.destroyBlock(DOCK);
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(DOCK).inflate(1))
                .stream().anyMatch(e -> e.getItem().is(wagon)));
        assertNull(DockRegistry.get(level).peek(DOCK));
    }

    @Test
    void saveAndReloadKeepTheRecordAndTheBlockEntity() {
        ServerPlayer alice = placer("Alice", CaravansConvoys.CARAVAN_DOCK_ITEM.get());
        use(alice, new ItemStack(wagon));
        clickSlot(hand());
        clickSlot(CaravanDockMenu.VEHICLE_SLOT);
        alice.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT));
        clickSlot(hand());
        clickSlot(1);
        type(1, "12");
        // After the restart everything is read back from saved data, and level must be fetched
        // again from the restarted host.
        host.restart();
        level = host.overworld();
        assertEquals("Alice", record().ownerName);
        assertEquals("minecraft:wheat", record().wantId);
        assertEquals(12, record().wantAmt);
        assertEquals(alice.getUUID(), be().getOwner());
        // Only the payment sample was set before the restart, so slot 0 stays empty while slot 1
        // keeps the wheat.
        assertTrue(be().offerSamples().getItem(0).isEmpty());
        assertTrue(be().offerSamples().getItem(1).is(Items.WHEAT), "the payment sample stays in its own slot");
        assertTrue(be().wagonSlot().getItem(0).is(wagon));
    }
}
