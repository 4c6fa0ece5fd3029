/*
 * Tests sea trade runs end to end: the constructor floods a lake between the two docks, dock()
 * places a dock and chest as Alice and sets the offer through client slot clicks and network
 * messages, and each test presses dock menu buttons and ticks the host until the coach's phase or
 * another condition holds. Results are read back through the chests' item handlers, A's dock
 * record and the chat lines a player has received. The fields host, level and alice are taken
 * again after each host.restart(), because later helpers read the world and player through them.
 */
package com.weldenor.caravansconvoys.sea;

import static org.junit.jupiter.api.Assertions.*;

import com.talhanation.smallships.SmallShips;
import com.talhanation.smallships.api.ShipBridge;
import com.talhanation.smallships.world.entity.ship.ContainerShip;
import com.talhanation.smallships.world.entity.ship.Ship;
import com.weldenor.caravansconvoys.CaravansConvoys;
import com.weldenor.caravansconvoys.Config;
import com.weldenor.caravansconvoys.api.CargoShips;
import com.weldenor.caravansconvoys.entity.CoachAccess;
import com.weldenor.caravansconvoys.entity.WagonCoachEntity;
import com.weldenor.caravansconvoys.menu.CaravanDockMenu;
import com.weldenor.caravansconvoys.net.Network;
import com.weldenor.caravansconvoys.net.SaveSettingsMsg;
import com.weldenor.caravansconvoys.net.SetAmountMsg;
import com.weldenor.caravansconvoys.trade.DockRegistry;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import ydmsama.hundred_years_war.HundredYearsWar;
import ydmsama.hundred_years_war.main.entity.entities.SiegeEngineerEntity;

/** Sea runs between dock A on the west shore and dock B on the east shore of a small lake. */
class SeaTradeTest {
    /**
     * A sits at x 2, two blocks west of the water that starts at x 4, and B sits at x 50, two
     * blocks east of where the water ends at x 48; both lie on z 0.
     */
    static final BlockPos A = new BlockPos(2, 64, 0), B = new BlockPos(50, 64, 0);
    /**
     * JUnit makes a new instance for each test method, so every test boots its own host and world.
     */
    Launcher host = Launcher.boot();
    ServerLevel level = host.overworld();
    ServerPlayer alice = host.join("Alice");

    SeaTradeTest() {
        // Floods x 4..48, z -8..8 and y 62..63, two layers just under the docks' height of 64: 45
        // × 17 × 2 = 1530 water blocks. Flag 3 updates neighbours and sends the change to clients.
        for (int x = 4; x <= 48; x++) for (int z = -8; z <= 8; z++) for (int y = 62; y <= 63; y++)
            level.setBlock(new BlockPos(x, y, z), Blocks.WATER.defaultBlockState(), 3);
    }

    /**
     * Uses the held item on the top face of the block at the given position; a block item is
     * placed above it, while Items.AIR leaves the hand empty, which makes a plain right-click on
     * that block.
     */
    void use(ServerPlayer p, BlockPos at, Item item) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        p.gameMode.useItemOn(at, Direction.UP, InteractionHand.MAIN_HAND);
    }

    /** Alice builds a dock with a chest holding {@code stock}, an offer, self-trade on, and {@code vehicle} in its slot. */
    CaravanDockMenu dock(BlockPos at, ItemStack stock, Item want, int wantAmt, ItemStack vehicle) {
        // Puts Alice 2.5 blocks north of the dock, within reach of the dock, its chest and the
        // blocks under them.
        alice.teleportTo(at.getX() + 0.5, at.getY(), at.getZ() - 2.5);
        // Using the block below puts the dock at the given position, and the next line puts the
        // chest at its north side, the spot chest() reads.
        use(alice, at.below(), CaravansConvoys.CARAVAN_DOCK_ITEM.get());
        use(alice, at.north().below(), Items.CHEST);
        // The chest has to exist before stock() can find its item handler, and it is filled before
        // the menu opens.
        stock(at, stock);
        use(alice, at, Items.AIR);
        CaravanDockMenu menu = (CaravanDockMenu) alice.containerMenu;
        // Carried stacks dropped into slots 0, 1 and 2 set a one-item export sample, a one-item
        // wanted sample and the vehicle.
        ItemStack[] clicks = {new ItemStack(stock.getItem()), new ItemStack(want), vehicle};
        for (int slot = 0; slot < 3; slot++) {
            menu.setCarried(clicks[slot]);
            Minecraft.getInstance().gameMode.handleInventoryMouseClick(menu.containerId, slot, 0, ClickType.PICKUP, alice);
        }
        // Amounts are sent apart from the samples: index 0 takes the whole stock count (10 iron at
        // A) and index 1 the wanted amount.
        Network.toServer(new SetAmountMsg(at, 0, stock.getCount()));
        Network.toServer(new SetAmountMsg(at, 1, wantAmt));
        // Saves the dock's settings; as the note above says, self-trade is on here, and both docks
        // belong to Alice.
        Network.toServer(new SaveSettingsMsg(at, "", true, false, 1200, ""));
        return menu;
    }

    /** Both docks set up for 10 iron against 5 gold; A's vehicle slot holds {@code vehicle}. */
    CaravanDockMenu trade(ItemStack vehicle) {
        // B is built first so that A's menu is the one left open in alice.containerMenu, which
        // callers press buttons on. B offers 5 gold for 10 iron, the mirror of A, and its vehicle
        // slot stays empty.
        dock(B, new ItemStack(Items.GOLD_INGOT, 5), Items.IRON_INGOT, 10, ItemStack.EMPTY);
        return dock(A, new ItemStack(Items.IRON_INGOT, 10), Items.GOLD_INGOT, 5, vehicle);
    }

    void press(CaravanDockMenu menu, int button) {
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, button);
    }

    IItemHandler chest(BlockPos dock) {
        // Reads the chest north of the dock, where dock() placed it, through the item handler
        // capability with no side given.
        return level.getCapability(Capabilities.ItemHandler.BLOCK, dock.north(), null);
    }

    void stock(BlockPos dock, ItemStack stack) {
        // insertItem returns what did not fit, so the loop carries the remainder on and stops once
        // it is empty; 10 iron fits in slot 0 and ends the loop at once. Whatever is left after
        // the last slot is dropped.
        for (int i = 0; i < chest(dock).getSlots() && !stack.isEmpty(); i++) stack = chest(dock).insertItem(i, stack, false);
    }

    int count(BlockPos dock, Item item) {
        int n = 0;
        // Sums the item over every slot, so split stacks are counted together.
        for (int i = 0; i < chest(dock).getSlots(); i++) if (chest(dock).getStackInSlot(i).is(item)) n += chest(dock).getStackInSlot(i).getCount();
        return n;
    }

    DockRegistry.Record record(BlockPos dock) {
        return DockRegistry.get(level).peek(dock);
    }

    WagonCoachEntity coach() {
        // The coach is looked up by the wagon id kept in A's dock record.
        return (WagonCoachEntity) level.getEntity(record(A).wagonId);
    }

    boolean told(ServerPlayer p, String text) {
        // Matches a substring of any message the player has received so far, not only the latest
        // one.
        return p.messages.stream().anyMatch(m -> m.getString().contains(text));
    }

    void tickUntil(int max, BooleanSupplier done) {
        // The condition is checked before each tick, so no tick runs when it already holds; the
        // assert fails once max ticks pass without it.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) host.tick(1);
        assertTrue(done.getAsBoolean(), "not reached in " + max + " ticks");
    }

    /** Sends A's ship off and sails the whole run, out and home. */
    void sail(CaravanDockMenu menu) {
        press(menu, CaravanDockMenu.BUTTON_SEND);
        // Phase leaves 0 for 1 once the run is under way and returns to 0 when the ship is home;
        // the crossing is given 2000 ticks.
        tickUntil(100, () -> CoachAccess.phase(coach()) == 1);
        tickUntil(2000, () -> CoachAccess.phase(coach()) == 0);
    }

    @Test
    void launchBuildsTheShipFromTheSlotAndBoardsACaptain() {
        // 34 blocks west of the water at x 4, so the launch fails and the cog stays in the vehicle
        // slot.
        BlockPos dry = new BlockPos(-30, 64, 0);
        press(dock(dry, new ItemStack(Items.IRON_INGOT, 10), Items.GOLD_INGOT, 5, new ItemStack(SmallShips.COG_ITEM.get())), CaravanDockMenu.BUTTON_START);
        assertTrue(told(alice, "There is no water near this dock to launch a ship."));
        assertFalse(((CaravanDockMenu) alice.containerMenu).getSlot(CaravanDockMenu.VEHICLE_SLOT).getItem().isEmpty());
        // After this, A's menu is the open one, which is why alice.containerMenu is cast again.
        trade(new ItemStack(SmallShips.COG_ITEM.get()));
        press((CaravanDockMenu) alice.containerMenu, CaravanDockMenu.BUTTON_START);
        assertTrue(told(alice, "The ship was launched from the dock."));
        // The coach rides the launched ship, and ShipBridge reports it as the helmsman.
        Entity ship = coach().getVehicle();
        assertInstanceOf(Ship.class, ship);
        assertSame(coach(), ShipBridge.getHelmsman(ship));
        assertTrue(ShipBridge.getCondition(ship).getBoolean("InWater"));
        assertTrue(record(A).operating);
        // A successful launch uses up the cog from the slot.
        assertTrue(((CaravanDockMenu) alice.containerMenu).getSlot(CaravanDockMenu.VEHICLE_SLOT).getItem().isEmpty());
    }

    @Test
    void sailTradesWithThePartnerDockAndComesHome() {
        // Stone at x 24..27, z -8..1 cuts the straight line along z 0 from A to B and leaves only
        // z 2..8 open, so the ship has to steer around it.
        for (int x = 24; x <= 27; x++) for (int z = -8; z <= 1; z++) for (int y = 62; y <= 63; y++)
            level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3); // a cape to sail around
        CaravanDockMenu menu = trade(new ItemStack(SmallShips.COG_ITEM.get()));
        press(menu, CaravanDockMenu.BUTTON_START);
        sail(menu);
        // B's chest began with exactly 5 gold, so all of it at A and all 10 iron at B show one
        // full exchange.
        assertEquals(10, count(B, Items.IRON_INGOT));
        assertEquals(0, count(B, Items.GOLD_INGOT));
        assertEquals(5, count(A, Items.GOLD_INGOT));
        assertTrue(coach().isIdle() && record(A).operating);
        // Home means within 16 blocks of the centre of A.
        assertTrue(coach().getVehicle().position().distanceTo(Vec3.atCenterOf(A)) < 16);
    }

    @Test
    void crossingsAreRememberedSavedAndForgotten() {
        CaravanDockMenu menu = trade(new ItemStack(SmallShips.COG_ITEM.get()));
        press(menu, CaravanDockMenu.BUTTON_START);
        sail(menu);
        // The restart saves and reloads the world; level, and below alice, are taken again from
        // the restarted host.
        host.restart();
        level = host.overworld();
        // Finding a route each way after the restart shows both crossings were saved, one per
        // direction.
        assertNotNull(SeaRoutes.find(level, B, Vec3.atCenterOf(A)));
        assertNotNull(SeaRoutes.find(level, A, Vec3.atCenterOf(B)));
        // The first run moved A's iron to B and B's gold to A, so both chests are restocked for a
        // second run.
        stock(A, new ItemStack(Items.IRON_INGOT, 10));
        stock(B, new ItemStack(Items.GOLD_INGOT, 5));
        alice = host.join("Alice");
        host.tick(1);
        use(alice, A, Items.AIR);
        sail((CaravanDockMenu) alice.containerMenu);
        // 20 is 10 iron from each of the two runs.
        assertEquals(20, count(B, Items.IRON_INGOT));
        // Two routes are forgotten, B to A and A to B.
        assertEquals(List.of("Forgot 2 remembered sea route(s)"), host.command("caravans forgetroutes"));
        assertNull(SeaRoutes.find(level, B, Vec3.atCenterOf(A)));
    }

    /** The player, on the west shore at z, launches a ship eastward from the item in hand. */
    Ship launchByHand(ServerPlayer p, Item item, double z) {
        // x 3.5 is on the west shore, half a block from the water at x 4; a yaw of -90 faces east
        // along +x.
        p.teleportTo(3.5, 64, z);
        p.setYRot(-90);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        p.gameMode.useItem(InteractionHand.MAIN_HAND);
        // Takes the first ship in a box from x 3 to 48 within 3 blocks of z; get(0) throws if none
        // was launched there.
        return level.getEntitiesOfClass(Ship.class, new AABB(3, 60, z - 3, 48, 70, z + 3)).get(0);
    }

    /**
     * The cannonballs go in slot 0 of the galley's hold; a count of 0 makes an empty stack, which
     * gives the unarmed galley.
     */
    Ship galley(double z, int cannonBalls) {
        Ship galley = launchByHand(alice, SmallShips.GALLEY_ITEM.get(), z);
        ((ContainerShip) galley).setItem(0, new ItemStack(SmallShips.CANNON_BALL.get(), cannonBalls));
        return galley;
    }

    @Test
    void fitWarshipEscortsTheRunAndSailsBackToHerMooring() {
        CaravanDockMenu menu = trade(new ItemStack(SmallShips.COG_ITEM.get()));
        // The escort at z 6.5 and the unarmed galley at z -6.5 lie on either side of the route
        // along z 0.
        Ship escort = galley(6.5, 16);
        // A siege engineer owned by Alice rides the escort; the unarmed galley gets no crew and no
        // ammunition.
        SiegeEngineerEntity engineer = HundredYearsWar.SIEGE_ENGINEER.get().create(level);
        engineer.setOwnerUUID(alice.getUUID());
        engineer.moveTo(escort.position());
        level.addFreshEntity(engineer);
        engineer.startRiding(escort, true);
        Ship unarmed = galley(-6.5, 0);
        // The mooring is recorded before the run so the return can be measured against it.
        Vec3 mooring = escort.position();
        press(menu, CaravanDockMenu.BUTTON_START);
        press(menu, CaravanDockMenu.BUTTON_SEND);
        assertTrue(told(alice, "1 escort ship(s) joined the convoy."));
        assertTrue(told(alice, "Escort refused: " + unarmed.getName().getString() + " at "
                + unarmed.blockPosition().toShortString() + ": no cannonballs in the hold"));
        assertTrue(CargoShips.isControlled(escort.getUUID()));
        // Moving more than 8 blocks away shows the escort left with the convoy; once the coach is
        // home and control is released, it must be back within 10 blocks.
        tickUntil(2000, () -> escort.position().distanceTo(mooring) > 8);
        tickUntil(2000, () -> CoachAccess.phase(coach()) == 0);
        tickUntil(2000, () -> !CargoShips.isControlled(escort.getUUID()));
        assertTrue(escort.position().distanceTo(mooring) < 10, escort.position().toString());
        assertTrue(SeaTrade.CONVOYS.isEmpty());
    }

    @Test
    void placedShipIsOwnedAndLockedToOthersWhileCargo() {
        // The vehicle slot stays empty, so starting has to crew a moored ship instead.
        trade(ItemStack.EMPTY);
        // Alice places the cog by hand next to A at z 0.5; the restart then checks that its owner
        // was saved.
        UUID placed = launchByHand(alice, SmallShips.COG_ITEM.get(), 0.5).getUUID();
        host.restart();
        level = host.overworld();
        Ship ship = (Ship) level.getEntity(placed);
        assertEquals(alice.getUUID(), SeaOwners.ownerOf(level, ship));
        alice = host.join("Alice");
        use(alice, A, Items.AIR);
        CaravanDockMenu menu = (CaravanDockMenu) alice.containerMenu;
        press(menu, CaravanDockMenu.BUTTON_START);
        assertTrue(told(alice, "A moored ship was crewed for the run."));
        assertSame(ship, coach().getVehicle());
        ServerPlayer bob = host.join("Bob");
        // Before the run is sent, Bob can still board the crewed ship.
        bob.gameMode.interact(ship, InteractionHand.MAIN_HAND);
        assertSame(ship, bob.getVehicle());
        // Menu buttons are pressed through the client, so the host acts as Alice again after Bob
        // joined.
        host.playAs(alice);
        press(menu, CaravanDockMenu.BUTTON_SEND);
        // Two ticks let the sent run take effect before Bob tries the hold.
        host.tick(2);
        ((ContainerShip) ship).openCustomInventoryScreen(bob);
        host.tick(1);
        // Bob is left with his own inventory menu, so the ship's hold did not open for him.
        assertSame(bob.inventoryMenu, bob.containerMenu);
        bob.stopRiding();
        bob.gameMode.interact(ship, InteractionHand.MAIN_HAND);
        // Once off, Bob cannot board again and is told why.
        assertNull(bob.getVehicle());
        assertTrue(told(bob, "This is not your caravan"));
    }

    @Test
    void anotherPlayersMooredHullIsNotCrewed() {
        CaravanDockMenu menu = trade(ItemStack.EMPTY);
        // Bob's cog moored near A belongs to him, so Alice's start finds no vehicle of hers.
        launchByHand(host.join("Bob"), SmallShips.COG_ITEM.get(), 0.5);
        host.playAs(alice);
        press(menu, CaravanDockMenu.BUTTON_START);
        assertTrue(told(alice, "Put a wagon or a ship in the vehicle slot first."));
        assertFalse(record(A).operating);
    }

    @Test
    void stoppingCallsOffTheRunAndStartingCallsOffWhatStoppingMissed() {
        CaravanDockMenu menu = trade(new ItemStack(SmallShips.COG_ITEM.get()));
        press(menu, CaravanDockMenu.BUTTON_START);
        press(menu, CaravanDockMenu.BUTTON_SEND);
        // x 16 is well out on the lake between A at 2 and B at 50.
        tickUntil(400, () -> coach().getX() > 16);
        // With the call-off on, the restart ends the run and puts the ship, A's 10 iron and B's 5
        // gold back.
        host.restart();
        assertTrue(told(alice, "The sea run was called off; the ship is back at 2, 64, 0."));
        level = host.overworld();
        assertTrue(coach().isIdle() && record(A).operating);
        assertTrue(coach().getVehicle().position().distanceTo(Vec3.atCenterOf(A)) < 16);
        assertEquals(10, count(A, Items.IRON_INGOT));
        assertEquals(5, count(B, Items.GOLD_INGOT));

        alice = host.join("Alice");
        host.tick(1);
        use(alice, A, Items.AIR);
        press((CaravanDockMenu) alice.containerMenu, CaravanDockMenu.BUTTON_SEND);
        tickUntil(400, () -> coach().getX() > 16);
        // Stopped with the call-off switched off, the world is saved with the run under way, as after a crash.
        Config.CANCEL_TRADES_ON_RESTART.set(false);
        // The setting is turned back on before the restart, so the run loaded in phase 1 is called
        // off on the first tick, as checked below.
        host.stop();
        Config.CANCEL_TRADES_ON_RESTART.set(true);
        host.restart();
        level = host.overworld();
        alice = host.join("Alice");
        assertEquals(1, CoachAccess.phase(coach()));
        host.tick(1);
        assertTrue(told(alice, "The sea run was called off"));
        assertTrue(coach().isIdle());
        assertEquals(10, count(A, Items.IRON_INGOT));
    }
}
