/*
 * Enforces ship locks through four event hooks and one break check. Each resolves the ship to its
 * coach with coachOf and does nothing when the coach is missing or derelict. A refused entity
 * interaction is cancelled on the spot. A refused container is only queued in TO_CLOSE and shut
 * when drain runs. Permitted touches by the owner stamp the coach with the current game time.
 */
package com.weldenor.caravansconvoys.sea;

import com.weldenor.caravansconvoys.api.CargoShips;
import com.weldenor.caravansconvoys.entity.CoachAccess;
import com.weldenor.caravansconvoys.entity.WagonCoachEntity;
import com.weldenor.caravansconvoys.trade.DockRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Guards locked ships of live coaches: only the owner, or a whitelisted player on a
 * non-cargo ship, may use or open them; anyone else is refused and reported as a thief.
 * Riders of a cargo ship are shielded from explosions and Small Ships projectiles, which
 * are reported to the ship instead.
 */
final class SeaGuard {
    /**
     * Players whose menus must be closed; it is filled and emptied only inside synchronized blocks
     * on the list itself.
     */
    private static final List<ServerPlayer> TO_CLOSE = new ArrayList<>();

    private SeaGuard() {}

    @Nullable
    private static WagonCoachEntity coachOf(ServerLevel level, Entity ship) {
        // The coach id comes from the ship. An id whose entity is not loaded in this level, or is
        // not a coach, gives null.
        UUID id = CargoShips.coachOf(ship);
        return id != null && level.getEntity(id) instanceof WagonCoachEntity coach ? coach : null;
    }

    static boolean blocksBreak(Entity ship, Player player) {
        // Client-side ships and unlocked ships never block breaking.
        if (!(ship.level() instanceof ServerLevel level) || !CargoShips.isLocked(ship)) return false;
        WagonCoachEntity coach = coachOf(level, ship);
        if (coach == null || coach.isDerelict()) return false;
        boolean owner = player.getUUID().equals(coach.getOwner());
        // A non-owner is always refused. The owner is refused unless CoachAccess.phase is 0: an
        // owner in phase 2 is refused, in phase 0 allowed.
        return !owner || CoachAccess.phase(coach) != WagonCoachEntity.IDLE;
    }

    private static boolean mayOpen(ServerLevel level, WagonCoachEntity coach, Entity ship, Player player) {
        UUID owner = coach.getOwner();
        // The owner test runs before the cargo test, so owners may open cargo ships too. Everyone
        // else is shut out of cargo ships whatever the whitelist says.
        if (owner != null && owner.equals(player.getUUID())) return true;
        if (CargoShips.isCargo(ship)) return false;
        BlockPos home = coach.home();
        // A coach without a home, or a home with no registry record, gives no whitelist and so
        // refuses.
        DockRegistry.Record record = home == null ? null : DockRegistry.get(level).peek(home);
        return record != null && record.whitelist.contains(player.getUUID());
    }

    static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // The instanceof test both rejects the client side and binds the server level for the
        // calls below.
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)) return;
        Entity ship = event.getTarget();
        if (!CargoShips.isLocked(ship)) return;
        WagonCoachEntity coach = coachOf(level, ship);
        if (coach == null || coach.isDerelict()) return;
        if (!mayOpen(level, coach, ship, event.getEntity())) {
            // Cancelling stops the interaction, and then coach.onThief is told who tried.
            event.setCanceled(true);
            coach.onThief(level, event.getEntity());
        } else if (event.getEntity().getUUID().equals(coach.getOwner())) {
            coach.noteOwnerTouch(level.getGameTime());
        }
    }

    static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)) return;
        AbstractContainerMenu menu = event.getContainer();
        // Every slot is checked, because a menu can mix containers. The first locked ship that
        // refuses the player ends the scan.
        for (Slot slot : menu.slots) {
            if (!(slot.container instanceof Entity ship) || !CargoShips.isLocked(ship)) continue;
            WagonCoachEntity coach = coachOf(level, ship);
            if (coach == null || coach.isDerelict()) continue;
            if (!mayOpen(level, coach, ship, player)) {
                // The menu is closed later by drain().
                synchronized (TO_CLOSE) { TO_CLOSE.add(player); }
                coach.onThief(level, player);
                return;
            }
            // This runs once per slot of the ship, so a menu with many ship slots calls
            // noteOwnerTouch repeatedly with the same time.
            if (player.getUUID().equals(coach.getOwner())) coach.noteOwnerTouch(level.getGameTime());
        }
    }

    /** Closes the menus of players refused in {@link #onContainerOpen}. */
    static void drain() {
        if (TO_CLOSE.isEmpty()) return;
        List<ServerPlayer> now;
        synchronized (TO_CLOSE) {
            // Copies and clears under the lock, then closes outside it; players added meanwhile
            // wait for the next call.
            now = new ArrayList<>(TO_CLOSE);
            TO_CLOSE.clear();
        }
        for (ServerPlayer player : now) player.closeContainer();
    }

    static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        Entity root = victim.getRootVehicle();
        // Only riders count: the victim's root vehicle must be something other than itself, and it
        // must be a cargo ship.
        if (root == victim || !CargoShips.isCargo(root)) return;
        DamageSource source = event.getSource();
        Entity direct = source.getDirectEntity();
        // Small Ships projectiles are recognised by class name only.
        boolean shipOwned = direct != null
                && direct.getClass().getName().startsWith("com.talhanation.smallships.");
        // Any other damage passes through untouched, for example a plain melee hit.
        if (!source.is(DamageTypeTags.IS_EXPLOSION) && !shipOwned) return;
        // The ship is given the causing entity, which can be null when the source names none.
        CargoShips.shotAt(root, source.getEntity());
        event.setCanceled(true);
    }
}
