/*
 * Gates the Small Ships integration behind one cached mod check, so the rest of the mod can call
 * these static methods whether or not that mod is loaded. init wires the sea event listeners once.
 * The boolean queries answer false or null, and the tick hooks do nothing, when the check fails;
 * only when it passes do they reach SeaTrade, SeaGuard or SeaRoutes. The check's answer lives in
 * the one static field shared by every method here.
 */
package com.weldenor.caravansconvoys.sea;

import com.weldenor.caravansconvoys.block.CaravanDockBlockEntity;
import com.weldenor.caravansconvoys.entity.WagonCoachEntity;
import com.weldenor.caravansconvoys.trade.DockRegistry;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Entry points for the Small Ships integration. Most of them check {@link #present()}
 * before reaching any of the sea classes.
 */
public final class SeaCompat {
    /** Cached result of the Small Ships mod check; null until the mod list is available. */
    private static Boolean present;

    /**
     * Static holder only; it is never instantiated.
     */
    private SeaCompat() {}

    /**
     * After the first successful lookup the cached field answers. While ModList.get() still
     * returns null, this answers false and caches nothing, so a later call tries again instead of
     * keeping the false.
     */
    public static boolean present() {
        if (present == null) {
            var list = net.neoforged.fml.ModList.get();
            if (list == null) {
                return false;
            }
            // From here on, isLoaded is never consulted again for the life of the class.
            present = list.isLoaded("smallships");
        }
        return present;
    }

    /**
     * Registers the restart listeners always, and the trade, owner and guard listeners only
     * when Small Ships is present.
     */
    public static void init() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(SeaRestart::onServerStopping);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(SeaRestart::onServerStarted);
        // This relies on the mod list being available when init runs: if present() answers false
        // here, the trade, owner and guard listeners are not added by this call.
        if (present()) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(SeaTrade::onServerTick);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(SeaTrade::onServerStarted);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(SeaTrade::onServerStopped);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(SeaOwners::onUse);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(SeaOwners::onJoin);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(SeaOwners::onMount);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(SeaOwners::onLeave);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(SeaGuard::onInteract);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(SeaGuard::onContainerOpen);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(SeaGuard::onDamage);
        }
    }

    /**
     * Whether breaking {@code ship} should be refused for {@code player}.
     */
    public static boolean blocksBreak(Entity ship, Player player) {
        // The && short-circuits, so SeaGuard is only reached when the mod is present; without it,
        // breaking is never refused here.
        return present() && SeaGuard.blocksBreak(ship, player);
    }

    public static boolean isShip(@Nullable Entity entity) {
        // Null is rejected before present(), so a null entity never reaches SeaTrade.
        return entity != null && present() && SeaTrade.isShip(entity);
    }
    public static boolean isShipItem(@Nullable ItemStack stack) {
        // Null and empty stacks answer false without consulting SeaTrade.
        return stack != null && !stack.isEmpty() && present() && SeaTrade.isShipItem(stack);
    }

    /** Is {@code coach} on a ship run? */
    public static boolean isShipRun(@Nullable WagonCoachEntity coach) {
        return coach != null && present() && SeaTrade.isShipRun(coach);
    }

    /** The hold of {@code entity} when it is a ship, otherwise null. */
    @Nullable
    public static IItemHandler shipHold(@Nullable Entity entity) {
        // A null entity and an absent mod both yield null, the same answer as for an entity that
        // is not a ship.
        return entity != null && present() ? SeaTrade.shipHold(entity) : null;
    }

    /** Whether a cargo ship for {@code owner} is found at this dock. */
    public static boolean hasMooredShip(ServerLevel level, BlockPos dock, UUID owner, DockRegistry.Record record) {
        // True only when findCargoShip returns a non-null ship for this owner and record.
        return present() && SeaTrade.findCargoShip(level, dock, owner, record) != null;
    }

    /**
     * The sea-borne half of dispatch from this dock. Null when nothing was deployed.
     */
    @Nullable
    public static WagonCoachEntity deploy(ServerLevel level, BlockPos dock, CaravanDockBlockEntity be,
            DockRegistry.Record record, UUID owner, DockRegistry registry) {
        return SeaTrade.deploy(level, dock, be, record, owner, registry);
    }

    /**
     * Does this dock have a berth for ships?
     */
    public static boolean dockHasBerth(ServerLevel level, BlockPos dock) {
        return present() && SeaTrade.hasBerth(level, dock);
    }

    /**
     * Ship handling run immediately before and after a coach's own tick.
     */
    public static void beforeCoachTick(WagonCoachEntity coach) {
        // Paired with afterCoachTick around the coach's own tick; each does nothing without Small
        // Ships.
        if (present()) SeaTrade.beforeCoachTick(coach);
    }

    public static void afterCoachTick(WagonCoachEntity coach) {
        if (present()) SeaTrade.afterCoachTick(coach);
    }

    /**
     * Drives {@code ship} for {@code coach} toward {@code target}.
     */
    public static void drive(WagonCoachEntity coach, ServerLevel level, Entity ship, BlockPos target) {
        SeaTrade.drive(coach, level, ship, target);
    }

    /**
     * Called when {@code coach} is dispatched.
     */
    public static void onDispatch(WagonCoachEntity coach) {
        if (present()) SeaTrade.onDispatch(coach);
    }

    /** Brings {@code coach} and its {@code ship} back to {@code home}. */
    public static void bringHome(ServerLevel level, WagonCoachEntity coach, Entity ship, BlockPos home) {
        SeaTrade.bringHome(level, coach, ship, home);
    }

    /** Forgets all stored sea routes; 0 when Small Ships is absent. */
    public static int forgetRoutes(MinecraftServer server) {
        // The count is whatever SeaRoutes.forgetAll reports; without the mod, no routes are
        // touched.
        return present() ? SeaRoutes.forgetAll(server) : 0;
    }
}
