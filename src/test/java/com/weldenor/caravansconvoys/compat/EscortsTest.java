/*
 * Drives caravan runs between two docks, HOME and AWAY, which lie 60 blocks apart along x, to
 * check how escorts from other mods join, follow, fight and are released. The static helpers build
 * each scene in order: docks places both docks with stocked chests and a vehicle, start deploys
 * the coach through DockRegistry.startOperation, sendNow forces a trade and ticks, and loseWagon
 * destroys the wagon to end the run. Assertions read the owner's chat through said and chest
 * contents through count. The last test registers a recording EscortCombat and passes null again
 * in a finally block, even when an assertion fails.
 */
package com.weldenor.caravansconvoys.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talhanation.recruits.Main;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.smallships.SmallShips;
import com.talhanation.smallships.world.entity.ship.Galley;
import com.weldenor.caravansconvoys.CaravansConvoys;
import com.weldenor.caravansconvoys.api.CaravansApi;
import com.weldenor.caravansconvoys.api.EscortCombat;
import com.weldenor.caravansconvoys.block.CaravanDockBlockEntity;
import com.weldenor.caravansconvoys.entity.WagonCoachEntity;
import com.weldenor.caravansconvoys.trade.DockRegistry;

import java.util.List;
import java.util.UUID;

import net.conczin.mca.MCA;
import net.conczin.mca.entity.VillagerEntityMCA;
import net.conczin.mca.entity.ai.MoveState;
import net.favouriteless.trotting_wagons.TrottingWagons;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import tallestegg.guardvillagers.GuardVillagers;
import tallestegg.guardvillagers.common.entities.Guard;
import ydmsama.hundred_years_war.HundredYearsWar;
import ydmsama.hundred_years_war.main.entity.entities.SwordsmanEntity;

/** Escorts from other mods (HYW guards from scrolls, Recruits, Guard Villagers, MCA guards) and the escort combat API. */
class EscortsTest {
    /**
     * Both docks share y and z, so a caravan moving from HOME toward AWAY shows its progress as a
     * rising x coordinate, which the scout and sailing checks rely on.
     */
    static final BlockPos HOME = new BlockPos(0, 64, 0), AWAY = new BlockPos(60, 64, 0);

    /**
     * The click targets the top face of the block below pos, so the placed item ends up at pos
     * itself; the held stack is left in the main hand.
     */
    static void place(ServerPlayer player, ItemLike item, BlockPos pos) {
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        player.gameMode.useItemOn(pos.below(), Direction.UP, InteractionHand.MAIN_HAND);
    }

    /**
     * If the block at pos has no block entity the cast yields null, and any other kind of block
     * entity makes the cast throw.
     */
    static CaravanDockBlockEntity dock(ServerLevel level, BlockPos pos) {
        return (CaravanDockBlockEntity) level.getBlockEntity(pos);
    }

    /** Alice's two docks trade 8 wheat for 2 emeralds (self-trade on), each with a stocked chest, a wagon (or the given vehicle) at home. */
    static void docks(ServerPlayer alice, ItemStack... homeChest) {
        // Uses a Trotting Wagons supply wagon as the vehicle.
        docks(alice, TrottingWagons.SUPPLY_WAGON_ITEM.get(), homeChest);
    }

    static void docks(ServerPlayer alice, Item vehicle, ItemStack... homeChest) {
        ServerLevel level = alice.serverLevel();
        DockRegistry reg = DockRegistry.get(level);
        // Index 0 is HOME and index 1 is AWAY: HOME exports 8 wheat for 2 emeralds and AWAY
        // exports 2 emeralds for 8 wheat, so the two offers mirror each other.
        Item[][] offers = {{Items.WHEAT, Items.EMERALD}, {Items.EMERALD, Items.WHEAT}};
        int[][] amounts = {{8, 2}, {2, 8}};
        BlockPos[] at = {HOME, AWAY};
        for (int i = 0; i < 2; i++) {
            // The chest goes north of each dock; the test then reaches that chest through
            // neighborInventory.
            place(alice, CaravansConvoys.CARAVAN_DOCK_ITEM.get(), at[i]);
            place(alice, Items.CHEST, at[i].north());
            CaravanDockBlockEntity be = dock(level, at[i]);
            // Slot 0 gets a full stack of 64 of the export item, enough for eight 8-wheat loads at
            // HOME.
            be.neighborInventory().insertItem(0, new ItemStack(offers[i][0], 64), false);
            // Sample slot 0 holds the exported item and slot 1 the wanted one, while the amounts
            // are written straight into the registry record.
            be.offerSamples().setItem(0, new ItemStack(offers[i][0]));
            be.offerSamples().setItem(1, new ItemStack(offers[i][1]));
            reg.record(at[i]).exportAmt = amounts[i][0];
            reg.record(at[i]).wantAmt = amounts[i][1];
            // Self-trade must be on because both docks belong to Alice.
            reg.record(at[i]).selfTrade = true;
        }
        // Extra stacks start at slot 1 so they never overwrite the slot 0 stock; for example, two
        // given stacks land in slots 1 and 2.
        for (int i = 0; i < homeChest.length; i++) dock(level, HOME).neighborInventory().insertItem(1 + i, homeChest[i], false);
        // The test later expects this item's entity to carry the coach, as coach.getVehicle()
        // shows.
        dock(level, HOME).wagonSlot().setItem(0, new ItemStack(vehicle));
    }

    /** Start as the terminal's button does; returns the deployed coach. */
    static WagonCoachEntity start(ServerPlayer alice) {
        ServerLevel level = alice.serverLevel();
        DockRegistry reg = DockRegistry.get(level);
        // The test fails if startOperation refuses; otherwise the coach is looked up by the wagon
        // id the registry stored for HOME.
        assertTrue(reg.startOperation(level, HOME, dock(level, HOME), alice));
        return (WagonCoachEntity) level.getEntity(reg.record(HOME).wagonId);
    }

    /** Send now, then let the caravan roll for a while. */
    static void sendNow(Launcher host, ServerPlayer alice, int ticks) {
        // forceTrade must accept, and the ticks that follow let the caravan move toward AWAY and
        // the escorts react.
        assertTrue(DockRegistry.get(alice.serverLevel()).forceTrade(alice.serverLevel(), HOME, dock(alice.serverLevel(), HOME), alice));
        host.tick(ticks);
    }

    /** Alice, now in creative, smashes her own wagon: the caravan is lost and its escort let go. */
    static void loseWagon(Launcher host, ServerPlayer alice, WagonCoachEntity coach) {
        alice.setGameMode(GameType.CREATIVE);
        Entity wagon = coach.getVehicle();
        // Hits are capped at 100, so a wagon that never breaks fails the assertion below instead
        // of looping forever.
        for (int i = 0; i < 100 && !wagon.isRemoved(); i++) alice.gameMode.attack(wagon);
        assertTrue(wagon.isRemoved());
        // The coach is expected to be gone one tick after its wagon, not within the same hit.
        host.tick(1);
        assertTrue(coach.isRemoved());
    }

    static <T extends Entity> List<T> around(ServerLevel level, Class<T> type) {
        // A 200-block margin around HOME covers AWAY at x = 60 and anything spawned along the
        // route.
        return level.getEntitiesOfClass(type, new AABB(HOME).inflate(200));
    }

    /**
     * Spawns at y = 64, the docks' height, facing yaw 0 and pitch 0.
     */
    static <T extends Entity> T spawn(ServerLevel level, EntityType<T> type, double x, double z) {
        T mob = type.create(level);
        mob.moveTo(x, 64, z, 0, 0);
        level.addFreshEntity(mob);
        return mob;
    }

    static List<String> said(ServerPlayer p) {
        // Flattens each chat component the player received into plain text, so tests can use
        // contains and equality.
        return p.messages.stream().map(c -> c.getString()).toList();
    }

    static int count(IItemHandler chest, Item item) {
        int n = 0;
        // Sums counts over every slot holding the item, so stacks split across slots add up; for
        // example, 3 scrolls in one slot and none elsewhere give 3.
        for (int i = 0; i < chest.getSlots(); i++) if (chest.getStackInSlot(i).is(item)) n += chest.getStackInSlot(i).getCount();
        return n;
    }

    /**
     * Three swordsman scrolls in the home chest become three named guards owned by Alice. After
     * the send, one guard stays on the coach and two follow armour-stand points more than 14
     * blocks ahead. A stranger using the wagon is attacked by all three guards, and damage between
     * the owner's guards and the coach is refused. Losing the wagon removes the guards and returns
     * the scrolls.
     */
    @Test
    void scrollGuardsEscortTurnOnAThiefAndComeBackAsScrolls() {
        Launcher host = Launcher.boot();
        ServerPlayer alice = host.join("Alice");
        ServerLevel level = host.overworld();
        Item scroll = HundredYearsWar.SWORDSMAN_SCROLL.get();
        docks(alice, new ItemStack(scroll, 3));

        WagonCoachEntity coach = start(alice);
        assertTrue(said(alice).contains("Operation started. 3 guard(s) posted from 3 scroll(s)."), said(alice).toString());
        IItemHandler chest = dock(level, HOME).neighborInventory();
        // All three scrolls must leave the chest once the guards are posted.
        assertEquals(0, count(chest, scroll));
        List<SwordsmanEntity> guards = around(level, SwordsmanEntity.class);
        assertEquals(3, guards.size());
        for (SwordsmanEntity g : guards) {
            assertEquals(alice.getUUID(), g.getOwnerUUID());
            assertEquals("Caravan Guard", g.getCustomName().getString());
        }

        sendNow(host, alice, 100);
        // With three guards, "a quarter, at least one" comes to one guard following the coach, so
        // the other two must be scouts.
        long close = guards.stream().filter(g -> g.getActiveFollowTargetEntity() == coach).count();
        List<Entity> scouted = guards.stream().map(g -> g.getActiveFollowTargetEntity()).filter(e -> e != coach).toList();
        assertEquals(1, close, "a quarter (at least one) stays with the coach");
        assertEquals(2, scouted.size());
        for (Entity point : scouted) {
            assertTrue(point instanceof ArmorStand && point.getX() > coach.getX() + 14, "scouts ride ahead at " + point);
        }

        ServerPlayer bob = host.join("Bob");
        // Bob using the wagon is the trigger, and every guard is expected to target him
        // afterwards.
        bob.gameMode.interact(coach.getVehicle(), InteractionHand.MAIN_HAND);
        assertTrue(said(bob).contains("This is not your caravan! The guards turn on you."));
        for (SwordsmanEntity g : guards) assertSame(bob, g.getTarget());

        float health = coach.getHealth();
        // hurt returns false when the damage is refused. Both an attack on the coach and a
        // guard-on-guard attack are checked, and the coach's health must not change.
        assertFalse(coach.hurt(coach.damageSources().mobAttack(guards.get(0)), 4), "one owner's guard never hurts its coach");
        assertFalse(guards.get(1).hurt(coach.damageSources().mobAttack(guards.get(2)), 4));
        assertEquals(health, coach.getHealth());

        loseWagon(host, alice, coach);
        assertTrue(guards.stream().allMatch(Entity::isRemoved));
        // The three consumed scrolls reappear in the same home chest.
        assertEquals(3, count(chest, scroll), "the scrolls go back to the home dock");
    }

    /**
     * Thirteen scrolls (one veteran carrying entity data with a foreign owner, plus twelve plain
     * ones) yield only ten guards and leave three in the chest. The veteran is re-owned by Alice
     * but keeps EquipmentLevel 3, and a soldier of the foreign owner can hurt the coach and draws
     * every guard.
     */
    @Test
    void scrollDataIsRestoredUnderTheCaravanOwnerTenGuardsAtMostAndStrangersAreFought() {
        Launcher host = Launcher.boot();
        ServerPlayer alice = host.join("Alice");
        ServerLevel level = host.overworld();
        UUID bob = UUID.randomUUID();
        ItemStack veteran = new ItemStack(HundredYearsWar.SWORDSMAN_SCROLL.get());
        CompoundTag data = new CompoundTag();
        data.putUUID("Owner", bob);
        data.putInt("EquipmentLevel", 3);
        // The scroll's entity data carries a foreign owner and an equipment level; the test
        // expects the owner to be overwritten and the level kept.
        veteran.set(HundredYearsWar.ENTITY_DATA.get(), data);
        docks(alice, veteran, new ItemStack(HundredYearsWar.SWORDSMAN_SCROLL.get(), 12));

        WagonCoachEntity coach = start(alice);
        assertTrue(said(alice).contains("Operation started. 10 guard(s) posted from 13 scroll(s)."), said(alice).toString());
        // 13 scrolls minus 10 posted leaves 3.
        assertEquals(3, count(dock(level, HOME).neighborInventory(), HundredYearsWar.SWORDSMAN_SCROLL.get()));
        List<SwordsmanEntity> guards = around(level, SwordsmanEntity.class);
        assertEquals(10, guards.size());
        assertTrue(guards.stream().allMatch(g -> alice.getUUID().equals(g.getOwnerUUID())));
        assertEquals(1, guards.stream().filter(g -> g.getEquipmentLevel() == 3).count(), "the veteran keeps his data");

        // A swordsman spawned near HOME and owned by the veteran's former owner counts as another
        // owner's soldier, so its hit lands and every guard turns on it.
        SwordsmanEntity stranger = spawn(level, HundredYearsWar.SWORDSMAN.get(), 3, -6);
        stranger.setOwnerUUID(bob);
        assertTrue(coach.hurt(coach.damageSources().mobAttack(stranger), 2), "another owner's soldier does hurt the coach");
        assertTrue(guards.stream().allMatch(g -> g.getTarget() == stranger));
    }

    /**
     * Two of Alice's recruits in FOLLOW switch to PROTECT the coach, while Bob's recruit stays in
     * FOLLOW with no protect target. The protecting recruits keep up and target a raider, and
     * after a restart they are released.
     */
    @Test
    void ownersFreeRecruitsProtectTheCoachUntilTheRunIsCalledOff() {
        Launcher host = Launcher.boot();
        ServerPlayer alice = host.join("Alice");
        ServerPlayer bob = host.join("Bob");
        host.playAs(alice);
        ServerLevel level = host.overworld();
        docks(alice);
        RecruitEntity[] recruits = new RecruitEntity[3];
        for (int i = 0; i < 3; i++) {
            recruits[i] = spawn(level, Main.RECRUIT.get(), 3 + i, 3);
            // Recruits 0 and 1 belong to Alice, and recruit 2 belongs to Bob.
            recruits[i].setOwnerUUID((i < 2 ? alice : bob).getUUID());
            recruits[i].setFollowState(AbstractRecruitEntity.FOLLOW);
        }

        WagonCoachEntity coach = start(alice);
        assertTrue(said(alice).contains("2 recruit(s) joined; 2 now escort the caravan."), said(alice).toString());
        for (int i = 0; i < 2; i++) {
            assertEquals(AbstractRecruitEntity.PROTECT, recruits[i].getFollowState());
            assertEquals(coach.getUUID(), recruits[i].getProtectUUID());
        }
        assertEquals(AbstractRecruitEntity.FOLLOW, recruits[2].getFollowState(), "Bob's recruit stays his");
        assertNull(recruits[2].getProtectUUID());

        sendNow(host, alice, 100);
        // After 100 ticks of travel, both recruits must be within 8 blocks of the coach.
        for (int i = 0; i < 2; i++) assertTrue(recruits[i].distanceTo(coach) < 8, "kept up: " + recruits[i].distanceTo(coach));
        // A vindicator 6 blocks from the coach along x gives the protecting recruits a hostile to
        // target within 10 ticks.
        Vindicator raider = spawn(level, EntityType.VINDICATOR, coach.getX() + 6, coach.getZ());
        host.tick(10);
        for (int i = 0; i < 2; i++) assertSame(raider, recruits[i].getTarget());
        assertFalse(coach.hurt(coach.damageSources().mobAttack(recruits[0]), 4), "one owner's recruit never hurts its coach");

        List<UUID> ids = List.of(recruits[0].getUUID(), recruits[1].getUUID());
        // After a restart the recruits are expected to be released to HOLD_HERE with protection
        // off, even though no wagon was lost.
        host.restart();
        for (UUID id : ids) {
            AbstractRecruitEntity r = (AbstractRecruitEntity) host.overworld().getEntity(id);
            assertEquals(AbstractRecruitEntity.HOLD_HERE, r.getFollowState());
            assertFalse(r.getShouldProtect());
        }
    }

    /**
     * A Guard Villagers guard following Alice and an MCA villager marked as a guard are enlisted,
     * while an MCA farmer who also follows her is not. When the wagon is lost, the GV guard
     * patrols where it stands and the MCA guard stays.
     */
    @Test
    void villageGuardsFollowingTheOwnerEscortAndAreLetGoAfter() {
        Launcher host = Launcher.boot();
        ServerPlayer alice = host.join("Alice");
        ServerLevel level = host.overworld();
        docks(alice);
        Guard guard = spawn(level, GuardVillagers.GUARD.get(), 3, 3);
        guard.setOwnerId(alice.getUUID());
        guard.setFollowing(true);
        VillagerEntityMCA mcaGuard = spawn(level, MCA.MALE_VILLAGER.get(), 4, 3);
        VillagerEntityMCA farmer = spawn(level, MCA.MALE_VILLAGER.get(), 5, 3);
        mcaGuard.setGuard(true);
        for (VillagerEntityMCA v : List.of(mcaGuard, farmer)) v.getVillagerBrain().setMoveState(MoveState.FOLLOW, alice);

        WagonCoachEntity coach = start(alice);
        assertTrue(said(alice).contains("2 recruit(s) joined; 2 now escort the caravan."), said(alice).toString());
        // Enlisting takes the GV guard out of both its following and its patrolling mode.
        assertFalse(guard.isFollowing() || guard.isPatrolling());
        // The MCA guard moves from FOLLOW to MOVE, while the farmer keeps FOLLOW.
        assertEquals(MoveState.MOVE, mcaGuard.getVillagerBrain().getMoveState());
        assertEquals(MoveState.FOLLOW, farmer.getVillagerBrain().getMoveState(), "only guards are enlisted");

        sendNow(host, alice, 100);
        assertTrue(guard.distanceTo(coach) < 8, "GV guard kept up: " + guard.distanceTo(coach));
        assertTrue(mcaGuard.distanceTo(coach) < 8, "MCA guard kept up: " + mcaGuard.distanceTo(coach));

        loseWagon(host, alice, coach);
        assertTrue(guard.isPatrolling());
        // The patrol point is the guard's own position at the moment it is released.
        assertEquals(guard.blockPosition(), guard.getPatrolPos());
        assertEquals(MoveState.STAY, mcaGuard.getVillagerBrain().getMoveState());
    }

    /**
     * Floods a channel so a cog can serve as the caravan's vehicle, spawns a galley with cannon
     * balls and a vindicator, and registers an EscortCombat that records each call. The galley's
     * old orders must be cleared first, and the cargo ship must hold position while an enemy is
     * named. Once the combat is unregistered, no more calls arrive and the ship sails on.
     */
    @Test
    void anAddonsEscortCombatNamesTheConvoysEnemyAndOrdersItsEscort() {
        Launcher host = Launcher.boot();
        ServerPlayer alice = host.join("Alice");
        ServerLevel level = host.overworld();
        // Two water layers at y = 62 and 63 span x from 4 to 56 and z from -12 to 12, covering the
        // route from HOME toward AWAY; flag 3 notifies neighbours and clients.
        for (int x = 4; x <= 56; x++) for (int z = -12; z <= 12; z++) for (int y = 62; y <= 63; y++)
            level.setBlock(new BlockPos(x, y, z), Blocks.WATER.defaultBlockState(), 3);
        docks(alice, SmallShips.COG_ITEM.get(), new ItemStack(HundredYearsWar.SIEGE_ENGINEER_SCROLL.get()));
        // The galley at (8, 8) sits inside the channel, and slot 0 gets 16 cannon balls.
        Galley galley = spawn(level, SmallShips.GALLEY.get(), 8, 8);
        galley.setItem(0, new ItemStack(SmallShips.CANNON_BALL.get(), 16));
        Vindicator pirate = spawn(level, EntityType.VINDICATOR, 30, 30);
        List<String> calls = new java.util.ArrayList<>();
        CaravansApi.registerEscortCombat(new EscortCombat() {
            // Names the pirate vindicator on every query, whatever the range or reference, so the
            // escort always has a target.
            @Override public LivingEntity nearestEnemyAfloat(ServerLevel l, Entity ship, LivingEntity reference, double range) {
                calls.add("enemy?"); return pirate; }
            @Override public void attack(Entity ship, LivingEntity target) { calls.add("attack " + ship.getType() + " " + target.getType()); }
            @Override public void clearOrders(UUID ship) { calls.add("clear " + ship); }
        });
        try {
            WagonCoachEntity coach = start(alice);
            sendNow(host, alice, 100);
            // The first recorded call must be clearOrders for the galley.
            assertEquals("clear " + galley.getUUID(), calls.get(0), "the galley joins the convoy with no old orders");
            assertTrue(calls.contains("enemy?"));
            assertTrue(calls.contains("attack smallships:galley minecraft:vindicator"));
            Entity cargo = coach.getVehicle();
            double x = cargo.getX();
            host.tick(40);
            // Within a tolerance of 0.01 blocks over 40 ticks, the cargo ship must not move while
            // the addon keeps naming an enemy.
            assertEquals(x, cargo.getX(), 0.01, "the cargo ship heaves to while the addon names an enemy");

            // Passing null is expected to restore the no-op combat, so the recording instance
            // receives no further calls.
            CaravansApi.registerEscortCombat(null);
            int asked = calls.size();
            host.tick(100);
            assertEquals(asked, calls.size());
            // Over 100 ticks, the ship must gain more than 10 blocks along x.
            assertTrue(cargo.getX() > x + 10, "back to the no-op, she sails on");
        } finally {
            // Runs even when an assertion fails, so the recorder does not stay registered.
            CaravansApi.registerEscortCombat(null);
        }
    }
}
