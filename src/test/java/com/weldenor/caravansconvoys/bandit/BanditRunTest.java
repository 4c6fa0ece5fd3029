/*
 * Drives a creative dock in bandit mode end to end. post() builds the dock, a chest north of it
 * and an endplate 32 blocks along x, sets the export sample and chest contents through the
 * terminal, saves the settings, optionally pairs the plate to the dock's code and presses Start.
 * The tests then tick the host and follow the run through rec, the dock's registry record, whose
 * wagonId, sendTimer, otp and operating fields change as the server runs. They cover the escort
 * keeping close until the run vanishes at the plate, cancelled bandit hits, killing the coach, the
 * default escort and a post with no paired plate.
 */
package com.weldenor.caravansconvoys.bandit;

import static org.junit.jupiter.api.Assertions.*;

import com.weldenor.caravansconvoys.CaravansConvoys;
import com.weldenor.caravansconvoys.Config;
import com.weldenor.caravansconvoys.entity.WagonCoachEntity;
import com.weldenor.caravansconvoys.menu.CaravanDockMenu;
import com.weldenor.caravansconvoys.net.Network;
import com.weldenor.caravansconvoys.net.SaveEndplateMsg;
import com.weldenor.caravansconvoys.net.SaveSettingsMsg;
import com.weldenor.caravansconvoys.net.SetAmountMsg;
import com.weldenor.caravansconvoys.trade.DockRegistry;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** A creative dock in bandit mode sends escorted pay runs to the Creative Endplate sharing its code. */
class BanditRunTest {
    /**
     * The plate sits 32 blocks from the dock along x, so a run has to travel before it can reach
     * it.
     */
    static final BlockPos DOCK = new BlockPos(0, 64, 0), PLATE = new BlockPos(32, 64, 0);

    Launcher host;
    ServerPlayer alice;
    /**
     * Held by reference: later reads of wagonId and sendTimer show the server's changes without a
     * fresh lookup.
     */
    DockRegistry.Record rec;

    /**
     * Uses the held item on the top face of the block below, the path a player's right-click
     * takes, so the block lands at the given position and its placement hooks run.
     */
    static void place(ServerPlayer p, BlockPos at, Item item) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        p.gameMode.useItemOn(at.below(), Direction.UP, InteractionHand.MAIN_HAND);
    }

    /** A creative player builds a bandit post shipping 5 bread every 40 ticks (chest holding {@code eggs}),
     *  pairs an endplate to its code when {@code pair}, and presses Start. */
    void post(boolean pair, Item... eggs) {
        // Every test calls post first, so each one starts from a freshly booted host and a new
        // player.
        host = Launcher.boot();
        alice = host.join("Alice");
        alice.setGameMode(GameType.CREATIVE);
        place(alice, DOCK, CaravansConvoys.CREATIVE_DOCK_ITEM.get());
        place(alice, DOCK.north(), Items.CHEST);
        place(alice, PLATE, CaravansConvoys.CREATIVE_ENDPLATE_ITEM.get());
        // One tick lets the new dock's ticker service it before the terminal is opened with an
        // empty hand.
        host.tick(1);
        alice.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        alice.gameMode.useItemOn(DOCK, Direction.UP, InteractionHand.MAIN_HAND);
        CaravanDockMenu menu = (CaravanDockMenu) alice.containerMenu;
        // Slot 0 is the export sample; slots from 3 onward are the stock grid of the chest beside
        // the dock, so each egg is placed into the chest.
        click(menu, 0, new ItemStack(Items.BREAD));
        for (int i = 0; i < eggs.length; i++) click(menu, 3 + i, new ItemStack(eggs[i]));
        // Clears the cursor so no stack is left carried in the menu after the clicks.
        menu.setCarried(ItemStack.EMPTY);
        // Row 0 with amount 5 makes every run ship 5 bread, the count the kill test later finds in
        // the spill.
        Network.toServer(new SetAmountMsg(DOCK, 0, 5));
        // The record's otp is the code the plate is given below when pair is set.
        rec = DockRegistry.get(level()).record(DOCK);
        Network.toServer(new SaveSettingsMsg(DOCK, "", false, true, 40, ""));
        // Without this message no plate carries the dock's code, the case the unpaired test
        // checks.
        if (pair) Network.toServer(new SaveEndplateMsg(PLATE, rec.otp));
        // Start is pressed as a menu button click through the client game mode, the same route the
        // terminal's button takes.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, CaravanDockMenu.BUTTON_START);
    }

    static void click(CaravanDockMenu menu, int slot, ItemStack carried) {
        menu.setCarried(carried);
        Minecraft.getInstance().gameMode.handleInventoryMouseClick(menu.containerId, slot, 0, ClickType.PICKUP, null);
    }

    ServerLevel level() {
        return host.overworld();
    }

    WagonCoachEntity coach() {
        // Null until the record holds a running wagon id; otherwise the id is resolved against the
        // level on every call.
        return rec.wagonId == null ? null : (WagonCoachEntity) level().getEntity(rec.wagonId);
    }

    List<Mob> bandits() {
        // Finds only mobs that the Bandits predicate accepts within 80 blocks of the dock, a box
        // that also contains the plate 32 blocks away.
        return level().getEntitiesOfClass(Mob.class, new AABB(DOCK).inflate(80), Bandits::isBandit);
    }

    @Test
    void pairedPostSendsEggEscortedRunThatVanishesAtEndplate() {
        post(true, Items.VINDICATOR_SPAWN_EGG);
        Config.ANNOUNCE_SHIPMENT_ESCAPED.set(true);
        // Nothing has left after 19 ticks, and the next tick sends the first run, 20 ticks after
        // Start.
        host.tick(19);
        assertNull(coach());
        host.tick(1);
        WagonCoachEntity coach = coach();
        Entity wagon = coach.getVehicle();
        List<Mob> escort = bandits();
        // The escort size must equal the configured bandit slot count even though the chest holds
        // a single egg, and every member must be a persistent, armed vindicator.
        assertEquals(Config.BANDIT_SLOTS.get(), escort.size());
        assertTrue(escort.stream().allMatch(m -> m.getType() == EntityType.VINDICATOR && m.isPersistenceRequired()
                && !m.getMainHandItem().isEmpty()));
        // For up to 400 ticks, every escort member not yet removed must stay within 12 blocks of
        // the wagon, compared as a squared distance against 144.
        for (int t = 0; t < 400 && coach.isAlive(); t++) {
            host.tick(1);
            assertTrue(escort.stream().allMatch(m -> m.isRemoved() || m.distanceToSqr(wagon) < 12 * 12));
        }
        // Arrival must remove the coach, its wagon and the whole escort, leave no rig entity
        // within 40 blocks of the plate, clear wagonId and set sendTimer back to the 40-tick
        // interval.
        assertTrue(coach.isRemoved() && wagon.isRemoved() && escort.stream().allMatch(Entity::isRemoved));
        assertTrue(level().getEntitiesOfClass(Entity.class, new AABB(PLATE).inflate(40), Bandits::isRig).isEmpty());
        assertNull(rec.wagonId);
        assertEquals(40, rec.sendTimer);
        // With the escaped announcement turned on above, the owner must receive a message about
        // it.
        assertTrue(alice.messages.stream().anyMatch(m -> m.getString().contains("escaped")));
    }

    @Test
    void banditHitOnTheCoachIsCancelled() {
        post(true);
        host.tick(20);
        WagonCoachEntity coach = coach();
        Mob bandit = bandits().get(0);
        // hurt returns false for a 50-point attack sourced from a bandit, and the coach's health
        // stays at its maximum.
        assertFalse(coach.hurt(bandit.damageSources().mobAttack(bandit), 50));
        assertEquals(coach.getMaxHealth(), coach.getHealth());
    }

    @Test
    void killingTheCoachSpillsCargoReleasesEscortAndNextRunGoesOut() {
        post(true);
        host.tick(40);
        WagonCoachEntity coach = coach();
        List<Mob> escort = bandits();
        while (coach.isAlive()) alice.gameMode.attack(coach);
        // The spill is counted as the bread summed over item entities within 3 blocks of the dead
        // coach, and it must equal the 5 set for each run.
        int bread = level().getEntitiesOfClass(ItemEntity.class, coach.getBoundingBox().inflate(3)).stream()
                .mapToInt(i -> i.getItem().is(Items.BREAD) ? i.getItem().getCount() : 0).sum();
        assertEquals(5, bread);
        // The escort survives the coach's death but is released: no longer marked as bandits and
        // no longer persistent.
        assertTrue(escort.stream().allMatch(m -> m.isAlive() && !Bandits.isBandit(m) && !m.isPersistenceRequired()));
        assertNull(rec.wagonId);
        // wagonId is cleared at once, and within the next 40 ticks a new coach is out.
        host.tick(40);
        assertNotNull(coach());
    }

    @Test
    void postWithNoEggsUsesTheConfiguredDefaultMobs() {
        post(true);
        host.tick(20);
        // With no eggs in the chest, the escort must come from the configured defaults, expected
        // here as three pillagers and three vindicators.
        assertEquals(Map.of(EntityType.PILLAGER, 3L, EntityType.VINDICATOR, 3L),
                bandits().stream().collect(Collectors.groupingBy(Mob::getType, Collectors.counting())));
    }

    @Test
    void unpairedPostArmsButSendsNothingAndWarnsOwner() {
        post(false);
        // Start still puts the dock into operation without a paired plate; only the send fails.
        assertTrue(rec.operating);
        host.tick(20);
        assertNull(coach());
        String last = alice.messages.get(alice.messages.size() - 1).getString();
        // Once the send time passes, the owner's latest message must name the dock's unpaired
        // code.
        assertTrue(last.contains("No Creative Endplate carries the code " + rec.otp), last);
    }
}
