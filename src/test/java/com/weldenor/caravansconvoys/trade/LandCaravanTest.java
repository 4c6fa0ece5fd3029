/*
 * Tests land runs in a fresh Rigs world: each test sets up docks, presses Start through
 * Rigs.start(), ticks until the coach goes idle or a chest count is reached, and checks chest
 * contents, the dock record and the chat lines each player got. Most use Rigs.trade(): 16 iron for
 * 8 gold, with 80 iron at A and 72 gold at B, a floor of 64 plus one load.
 */
package com.weldenor.caravansconvoys.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldenor.caravansconvoys.CaravansConvoys;
import com.weldenor.caravansconvoys.entity.WagonCoachEntity;
import com.weldenor.caravansconvoys.menu.CaravanDockMenu;

import java.util.List;
import java.util.Map;

import net.favouriteless.trotting_wagons.common.entities.base.AbstractWagon;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Land caravan runs started from a player's dock terminal and driven by ticks. */
class LandCaravanTest {

    @Test
    void tradeRunDeliversTheGoodsAndBringsThePaymentHome() {
        Rigs w = new Rigs().trade();
        WagonCoachEntity coach = w.start(w.alice, w.a);
        var wagon = Rigs.wagon(coach);
        // Every side of the wagon has a horse carrying the draft tag.
        for (AbstractWagon.Side side : AbstractWagon.Side.values()) {
            Mob horse = wagon.getHorse(side);
            assertSame(EntityType.HORSE, horse.getType());
            assertTrue(horse.getTags().contains("caravansconvoys_draft"));
        }
        assertEquals(w.alice.getUUID(), wagon.owner);
        assertTrue(w.reg.record(w.a).operating);
        // Damaged to 10 so the repair at B shows, as health 40 when the iron arrives.
        wagon.setHealth(10);

        w.tickUntil(() -> w.count(w.b, Items.IRON_INGOT) == 16);
        // 64 = 72 - 8, Bob's payment taken into the wagon.
        assertEquals(64, w.count(w.b, Items.GOLD_INGOT), "the payment is loaded");
        assertEquals(40.0F, wagon.getHealth(), "repaired at the service stop");
        // 49 is 7 squared, so the wagon stands within 7 blocks of B, measured at y 64.
        assertTrue(wagon.distanceToSqr(w.b.getX(), 64, w.b.getZ()) < 49);
        w.tickUntil(coach::isIdle);
        // 80 - 16 = 64 iron stays at A.
        assertEquals(64, w.count(w.a, Items.IRON_INGOT));
        assertEquals(8, w.count(w.a, Items.GOLD_INGOT), "the payment is unloaded at home");
        assertTrue(wagon.getItems().getStackInSlot(0).isEmpty());
        // The same coach stays assigned to A after the run.
        assertEquals(coach.getUUID(), w.reg.record(w.a).wagonId);
        assertTrue(Rigs.said(w.alice).get(0).startsWith("Operation started."));
    }

    @Test
    void startAgainWhileTheCoachIsInAnUnloadedChunkDeploysNoSecondRig() {
        Rigs w = new Rigs().trade();
        WagonCoachEntity coach = w.start(w.alice, w.a);
        w.tickUntil(() -> coach.getX() > 20);
        // The coach leaves the level as if its chunk unloaded, while A's record still names it.
        coach.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);   // as the host does far from players
        w.start(w.alice, w.a);
        assertEquals(coach.getUUID(), w.reg.record(w.a).wagonId);
        // The second start found the existing coach, so the supply wagon put in the vehicle slot
        // was not used.
        assertFalse(w.alice.containerMenu.getSlot(CaravanDockMenu.VEHICLE_SLOT).getItem().isEmpty(), "no wagon spent");
    }

    @Test
    void startWarnsWhenStockIsBelowTheFloorAndSendsNothing() {
        Rigs w = new Rigs().trade();
        // 70 iron is below 80, the floor of 64 plus the 16 to send.
        w.chest(w.a).setItem(0, new ItemStack(Items.IRON_INGOT, 70));
        WagonCoachEntity coach = w.start(w.alice, w.a);
        String warning = Rigs.said(w.alice).get(1);
        // The warning is the second message, after the start confirmation.
        assertTrue(warning.startsWith("Low stock: 70 ") && warning.endsWith(" 80 needed to keep a floor of 64."), warning);
        w.host.tick(200);
        assertTrue(coach.isIdle());
        assertEquals(70, w.count(w.a, Items.IRON_INGOT));
        // Nothing moved: A keeps 70 iron and B its 72 gold.
        assertEquals(72, w.count(w.b, Items.GOLD_INGOT));
    }

    @Test
    void idleCoachesMeetHalfwayAndSwapCargo() {
        Rigs w = new Rigs().trade();
        WagonCoachEntity ca = w.start(w.alice, w.a);
        WagonCoachEntity cb = w.start(w.bob, w.b);
        // Both coaches leave; after Alice's comes home Bob's is waited for, and each dock ends
        // with one load of the other's goods.
        w.runTrip(ca);
        w.tickUntil(cb::isIdle);
        assertEquals(8, w.count(w.a, Items.GOLD_INGOT));
        assertEquals(16, w.count(w.b, Items.IRON_INGOT));
        for (var p : List.of(w.alice, w.bob)) {
            // Messages 1 and 2 follow the start confirmation at index 0, the same for both
            // players.
            assertEquals(List.of("A caravan has been dispatched.", "The caravans met and swapped their cargo."), Rigs.said(p).subList(1, 3));
        }
    }

    @Test
    void withNoPartnerAtTheMeetTheCoachGoesHomeWithItsOwnGoods() {
        Rigs w = new Rigs().trade();
        WagonCoachEntity ca = w.start(w.alice, w.a);
        WagonCoachEntity cb = w.start(w.bob, w.b);
        // Once Bob's coach has set off, Alice kills it, so her coach finds no partner at the
        // meeting point.
        w.tickUntil(() -> !cb.isIdle());
        while (cb.isAlive()) w.alice.gameMode.attack(cb);
        w.tickUntil(ca::isIdle);
        // All 80 iron is back at A and no gold came.
        assertEquals(80, w.count(w.a, Items.IRON_INGOT));
        assertEquals(0, w.count(w.a, Items.GOLD_INGOT));
        assertEquals("Your caravan was destroyed.", Rigs.said(w.bob).get(Rigs.said(w.bob).size() - 1));
    }

    @Test
    void freightHaulDeliversOneWayToTheCodedDock() {
        Rigs w = new Rigs();
        // Without an export, dock() only places the chest and dock, so A's chest holds 64 wheat
        // and the dock has no offer set.
        w.dock(w.alice, CaravansConvoys.FREIGHT_DOCK.get(), w.a, null, 0, null, 0, new ItemStack(Items.WHEAT, 64));
        w.dock(w.bob, CaravansConvoys.FREIGHT_DOCK.get(), w.b, null, 0, null, 0, ItemStack.EMPTY);
        w.reg.refreshKind(w.level, w.b);
        // After refreshKind on B, A's destination code is set to B's code, which is how the haul
        // is sent to B.
        w.reg.record(w.a).destCode = w.reg.record(w.b).otp;
        WagonCoachEntity coach = w.start(w.alice, w.a);
        w.runTrip(coach);
        assertEquals(0, w.count(w.a, Items.WHEAT));
        assertEquals(64, w.count(w.b, Items.WHEAT));
        // B's record tallies what it received by item id.
        assertEquals(Map.of("minecraft:wheat", 64), w.reg.record(w.b).received);
        assertTrue(Rigs.wagon(coach).getItems().getStackInSlot(0).isEmpty(), "returns empty");
        assertEquals("Freight caravan dispatched.", Rigs.said(w.alice).get(1));
    }

    @Test
    void theRouteRunsThroughACheckpointNearTheLine() {
        Rigs w = new Rigs().trade();
        // The checkpoint sits 12 blocks off the straight line along z 0 from a at x 0 to b at x
        // 40, level with its midpoint at x 20.
        BlockPos cp = new BlockPos(20, 64, 12);
        Rigs.place(w.alice, CaravansConvoys.CHECKPOINT_ITEM.get(), cp);
        AbstractWagon wagon = Rigs.wagon(w.start(w.alice, w.a));
        double[] nearest = {Double.MAX_VALUE};
        w.tickUntil(() -> {
            // Distance is taken at the wagon's own height, so only the horizontal gap counts; the
            // smallest value is kept over every tick until iron reaches B, and 16 is 4 squared.
            nearest[0] = Math.min(nearest[0], wagon.distanceToSqr(cp.getX() + 0.5, wagon.getY(), cp.getZ() + 0.5));
            return w.count(w.b, Items.IRON_INGOT) > 0;
        });
        assertTrue(nearest[0] <= 16, "passed within the arrive radius of 4");
    }
}
