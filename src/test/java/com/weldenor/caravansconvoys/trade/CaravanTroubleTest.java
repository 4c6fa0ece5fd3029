/*
 * Tests trouble on a land run between Alice's dock at a and Bob's at b, both set up by
 * Rigs.trade(): each test starts Alice's coach, ticks until it is out on the road, then takes
 * goods, attacks, kills the coach or breaks the home dock, and checks chest counts and the last
 * chat line each player received. Each test builds a fresh Rigs world, so no state is carried
 * between them.
 */
package com.weldenor.caravansconvoys.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldenor.caravansconvoys.CaravansConvoys;
import com.weldenor.caravansconvoys.entity.WagonCoachEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** What goes wrong on the way: skimming, theft and attacks, a killed coach and a broken home dock. */
class CaravanTroubleTest {

    /**
     * Throws IndexOutOfBoundsException when the player has received no message.
     */
    private static String last(ServerPlayer p) {
        List<String> said = Rigs.said(p);
        return said.get(said.size() - 1);
    }

    @Test
    void goodsTakenFromTheBedCallTheTradeOffAndNameTheThief() {
        Rigs w = new Rigs().trade();
        WagonCoachEntity coach = w.start(w.alice, w.a);
        w.tickUntil(() -> coach.getX() > 10);
        // Bob right-clicks the wagon first, so he is the one on record when the 5 iron go missing.
        w.bob.gameMode.interact(Rigs.wagon(coach), InteractionHand.MAIN_HAND);
        Rigs.wagon(coach).getItems().extractItem(0, 5, false);
        w.host.tick(10);
        assertEquals("Bob took goods from the wagon on the way; the trade is called off.", last(w.alice));
        // 72 is the floor of 64 plus the 8 gold paid in, handed back.
        assertEquals(72, w.count(w.b, Items.GOLD_INGOT), "the partner's payment is refunded");
        assertEquals("The trade was called off and refunded.", last(w.bob));
        w.tickUntil(coach::isIdle);
        // A kept 64 after loading 16, and the 11 left in the wagon come home: 64 + 11 = 75.
        assertEquals(75, w.count(w.a, Items.IRON_INGOT), "what is left comes home");
        assertEquals(0, w.count(w.b, Items.IRON_INGOT));
    }

    @Test
    void strangersAreStoppedAndHitsOnTheCoachAlarmItsGuards() {
        Rigs w = new Rigs().trade();
        // With a swordsman scroll in A's chest, a guard is found below as a mob within 8 blocks of
        // A that the coach escorts; get(0) throws if there is none.
        w.chest(w.a).setItem(1, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("hundred_years_war:swordsman_scroll"))));
        WagonCoachEntity coach = w.start(w.alice, w.a);
        Mob guard = w.level.getEntitiesOfClass(Mob.class, new AABB(w.a).inflate(8), m -> coach.escorts(m.getUUID())).get(0);
        w.tickUntil(() -> coach.getX() > 10);
        Entity wagon = Rigs.wagon(coach);

        assertNull(guard.getTarget());
        assertTrue(w.bob.gameMode.attack(coach));
        // The hit lands, leaving the coach at 19 health, and turns the guard on Bob.
        assertEquals(19.0F, coach.getHealth());
        assertSame(w.bob, guard.getTarget(), "the hit alarms the convoy");

        // touch posts the same right-click event the host would, so a cancelled result means Bob
        // was stopped and Alice was not.
        assertTrue(touch(w.bob, wagon), "a stranger's click is cancelled");
        assertEquals("This is not your caravan! The guards turn on you.", last(w.bob));
        assertFalse(touch(w.alice, wagon));
        Rigs.wagon(coach).getItems().extractItem(0, 1, false);
        w.host.tick(10);
        assertEquals("Goods were taken from the wagon on the way; the trade is called off.", last(w.alice),
                "the owner's touch was recorded, so no one else is blamed");
    }

    /** Posts the right-click the host posts; true when the mod cancelled it. */
    private static boolean touch(ServerPlayer p, Entity wagon) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, wagon)).isCanceled();
    }

    @Test
    void aCoachKilledOnTheWaySpillsCargoAndPayment() {
        Rigs w = new Rigs().trade();
        WagonCoachEntity coach = w.start(w.alice, w.a);
        Entity wagon = Rigs.wagon(coach);
        w.tickUntil(() -> coach.getX() > 20);
        while (coach.isAlive()) w.bob.gameMode.attack(coach);
        int iron = 0, gold = 0;
        for (ItemEntity drop : w.level.getEntitiesOfClass(ItemEntity.class, new AABB(coach.blockPosition()).inflate(2))) {
            if (drop.getItem().is(Items.IRON_INGOT)) iron += drop.getItem().getCount();
            if (drop.getItem().is(Items.GOLD_INGOT)) gold += drop.getItem().getCount();
        }
        // 16 iron is the whole load and 8 gold the partner's payment, both spilled on the ground.
        assertEquals(16, iron);
        assertEquals(8, gold);
        assertTrue(wagon.isRemoved());
        assertEquals("Your caravan was destroyed.", last(w.alice));
        // The coach's death stops the dock's operation.
        assertFalse(w.reg.record(w.a).operating);
    }

    @Test
    void aBrokenHomeDockHoldsTheCaravanForANewDock() {
        Rigs w = new Rigs().trade();
        WagonCoachEntity coach = w.start(w.alice, w.a);
        w.tickUntil(() -> coach.getX() > 20);
        // Breaking the home dock while the coach is out starts a countdown of 600 ticks; 20 have
        // passed by the check, so 580 ticks, 29 seconds, remain.
        w.alice.gameMode.destroyBlock(w.a);
        w.host.tick(20);
        assertEquals("Your dock was destroyed while its caravan is out. Place a new dock within 29 seconds to re-home it.", last(w.alice));
        w.reg.claim(w.level, w.b, w.alice.getUUID(), "Alice");   // Bob's dock is no new home for it
        // B's record gets no wagon id, so the caravan is still without a home.
        assertNull(w.reg.record(w.b).wagonId);
        BlockPos c = new BlockPos(0, 64, 10);
        // With no export given, dock() stops after placing the chest and dock, so the new dock's
        // export comes from the caravan, as the next check shows.
        w.dock(w.alice, CaravansConvoys.CARAVAN_DOCK.get(), c, null, 0, null, 0, ItemStack.EMPTY);
        assertEquals("Your caravan has a new home dock.", last(w.alice));
        assertEquals(coach.getUUID(), w.reg.record(c).wagonId);
        assertEquals(Items.IRON_INGOT, BuiltInRegistries.ITEM.get(ResourceLocation.parse(w.reg.record(c).exportId)));
        w.tickUntil(coach::isIdle);
        // The 8 gold reaches the new dock's chest, which started empty.
        assertEquals(8, w.count(c, Items.GOLD_INGOT), "the payment goes to the new home");
    }

    @Test
    void anUnclaimedCaravanTurnsDerelictWhenTheCountdownEnds() {
        Rigs w = new Rigs().trade();
        WagonCoachEntity coach = w.start(w.alice, w.a);
        var wagon = Rigs.wagon(coach);
        // Once the 16 iron are delivered, the coach is on its way back when the dock is broken.
        w.tickUntil(() -> w.count(w.b, Items.IRON_INGOT) == 16);
        w.alice.gameMode.destroyBlock(w.a);
        // After 599 ticks the coach is still there; the 600th tick ends the countdown and removes
        // it.
        w.host.tick(599);
        assertFalse(coach.isRemoved());
        w.host.tick(1);
        assertEquals("Your caravan found no dock to return to and was abandoned.", last(w.alice));
        assertTrue(coach.isRemoved());
        assertNull(wagon.owner, "the wagon is left ownerless");
        assertFalse(wagon.isRemoved());
    }
}
