package com.weldenor.caravansconvoys.trade;

import com.weldenor.caravansconvoys.CaravansConvoys;
import com.weldenor.caravansconvoys.entity.WagonCoachEntity;
import com.weldenor.caravansconvoys.menu.CaravanDockMenu;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.favouriteless.trotting_wagons.TrottingWagons;
import net.favouriteless.trotting_wagons.common.entities.base.AbstractInventoryWagon;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import standin.Launcher;

/** A fresh world with Alice and Bob; docks get a chest west of them and their offer set in the terminal. */
final class Rigs {
    final Launcher host = Launcher.boot();
    final ServerLevel level = host.overworld();
    final ServerPlayer alice = host.join("Alice"), bob = host.join("Bob");
    final BlockPos a = new BlockPos(0, 64, 0), b = new BlockPos(40, 64, 0);
    final DockRegistry reg = DockRegistry.get(level);

    static void place(ServerPlayer p, ItemLike item, BlockPos pos) {
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        p.gameMode.useItemOn(pos.below(), Direction.UP, InteractionHand.MAIN_HAND);
    }

    /** Alice at A ships 16 iron for Bob's 8 gold at B (each chest: the floor of 64 plus one load); they whitelist each other. */
    Rigs trade() {
        dock(alice, CaravansConvoys.CARAVAN_DOCK.get(), a, Items.IRON_INGOT, 16, Items.GOLD_INGOT, 8, new ItemStack(Items.IRON_INGOT, 80));
        dock(bob, CaravansConvoys.CARAVAN_DOCK.get(), b, Items.GOLD_INGOT, 8, Items.IRON_INGOT, 16, new ItemStack(Items.GOLD_INGOT, 72));
        reg.record(a).whitelist.add(bob.getUUID());
        reg.record(b).whitelist.add(alice.getUUID());
        return this;
    }

    /** Places a chest holding {@code stock} and the dock, then (given an export) sets samples and amounts through the dock's menu. */
    void dock(ServerPlayer p, ItemLike block, BlockPos pos, Item export, int exportAmt, Item want, int wantAmt, ItemStack stock) {
        place(p, Items.CHEST, pos.west());
        chest(pos).setItem(0, stock);
        place(p, block, pos);
        if (export == null) return;
        p.gameMode.useItemOn(pos, Direction.UP, InteractionHand.MAIN_HAND);
        CaravanDockMenu menu = (CaravanDockMenu) p.containerMenu;
        menu.getSlot(0).set(new ItemStack(export));
        menu.getSlot(1).set(new ItemStack(want));
        menu.setAmount(0, exportAmt);
        menu.setAmount(1, wantAmt);
    }

    /** Opens the terminal, puts a supply wagon in the vehicle slot and presses Start; returns the coach (or null). */
    WagonCoachEntity start(ServerPlayer p, BlockPos pos) {
        p.gameMode.useItemOn(pos, Direction.UP, InteractionHand.MAIN_HAND);
        p.containerMenu.getSlot(CaravanDockMenu.VEHICLE_SLOT).set(new ItemStack(TrottingWagons.SUPPLY_WAGON_ITEM.get()));
        p.containerMenu.clickMenuButton(p, CaravanDockMenu.BUTTON_START);
        return reg.record(pos).wagonId == null ? null : (WagonCoachEntity) level.getEntity(reg.record(pos).wagonId);
    }

    ChestBlockEntity chest(BlockPos dock) { return (ChestBlockEntity) level.getBlockEntity(dock.west()); }

    int count(BlockPos dock, Item item) {
        int n = 0;
        for (int i = 0; i < chest(dock).getContainerSize(); i++) if (chest(dock).getItem(i).is(item)) n += chest(dock).getItem(i).getCount();
        return n;
    }

    static AbstractInventoryWagon wagon(WagonCoachEntity coach) { return (AbstractInventoryWagon) coach.getVehicle(); }

    static List<String> said(ServerPlayer p) { return p.messages.stream().map(c -> c.getString()).toList(); }

    /** Ticks until the condition holds, failing after 6000 ticks. */
    void tickUntil(BooleanSupplier done) {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) host.tick(1);
        if (!done.getAsBoolean()) throw new AssertionError("not reached in 6000 ticks");
    }

    /** Ticks until the coach has set off and come back idle. */
    void runTrip(WagonCoachEntity coach) {
        tickUntil(() -> !coach.isIdle());
        tickUntil(coach::isIdle);
    }
}
