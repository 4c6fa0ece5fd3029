/*
 * Crews merchant ships for dock trade runs. A dock either launches a ship item or crews an empty
 * hull moored nearby, and a coach entity rides aboard at the helm as captain. Each tick,
 * beforeCoachTick and afterCoachTick run around the coach's own update. In between, drive steers
 * toward the destination, using a remembered route or planning one, and heaves to when threatened.
 * Fit warships near the home dock join as escorts in a Convoy, and the server tick spaces them
 * along the cargo's recorded wake, then sails them home when the run ends. CAPTAINS, CONVOYS and
 * BERTHS hold this shared state, which server start reloads and server stop clears.
 */
package com.weldenor.caravansconvoys.sea;

import com.talhanation.smallships.api.ShipBridge;
import com.talhanation.smallships.world.entity.ship.Ship;
import com.talhanation.smallships.world.entity.ship.abilities.Paddleable;
import com.talhanation.smallships.world.item.ShipItem;
import com.weldenor.caravansconvoys.CaravansConvoys;
import com.weldenor.caravansconvoys.Config;
import com.weldenor.caravansconvoys.api.CaravansApi;
import com.weldenor.caravansconvoys.api.CargoShips;
import com.weldenor.caravansconvoys.api.EscortCombat;
import com.weldenor.caravansconvoys.block.CaravanDockBlockEntity;
import com.weldenor.caravansconvoys.entity.CoachAccess;
import com.weldenor.caravansconvoys.entity.WagonCoachEntity;
import com.weldenor.caravansconvoys.hyw.HywGuards;
import com.weldenor.caravansconvoys.trade.DockRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class SeaTrade {

    /** Within this of the dock centre: arrived, berth and unload. */
    private static final double ARRIVE_RANGE = 12.0;
    /** How near its hull a ship must lie to the dock to be picked up as cargo or escort. */
    private static final double ESCORT_RANGE = 16.0;
    /**
     * Search radius handed to SeaRoute.start whenever a route is planned, both for the captain
     * heading to a berth or dock and for an escort heading back to her mooring.
     */
    private static final int ROUTE_RADIUS = 128;
    /**
     * Calls a captain waits before looking again for a remembered or planned route; drive counts
     * captain.replan down from this once per call.
     */
    private static final int REPLAN_TICKS = 200;
    /** Spacing of the points recorded along a run's track. */
    private static final double TRACK_STEP = 6.0;
    /** How far the captain scans for an enemy afloat. */
    private static final double DANGER_RANGE = 48.0;
    /** How recently she must have been shot at to heave to. */
    private static final long UNDER_FIRE_TICKS = 200;

    /** Beyond this from the cargo an escort is not sent after a foe, and breaks off an order it has. */
    private static final double ESCORT_LEASH = 64.0;

    /** Keeps the escorts' chunks loaded while they sail with a convoy. */
    private static final TicketType<ChunkPos> ESCORT_TICKET = TicketType.create("caravansconvoys_escort",
        Comparator.comparingLong(ChunkPos::toLong), 100);

    /** Sailing state per coach. */
    private static final Map<UUID, Captain> CAPTAINS = new HashMap<>();

    /** Convoys by coach. */
    static final Map<UUID, Convoy> CONVOYS = new LinkedHashMap<>();

    /** Cached answers of {@link #hasBerth}: key to {found, expiry game time}. */
    private static final Map<String, long[]> BERTHS = new HashMap<>();

    /**
     * Counts server ticks only while any convoy exists, since onServerTick returns before
     * incrementing when CONVOYS is empty; the 40-tick chunk ticket refresh and the 100-tick
     * homeward replanning key off it.
     */
    private static int tickCounter;

    private SeaTrade() {}

    static boolean isShip(Entity entity) {
        return ShipBridge.isShip(entity);
    }

    /**
     * Is this dock near water a ship could float from? Cached per level and dock for 1200 ticks.
     */
    static boolean hasBerth(ServerLevel level, BlockPos dock) {
        // Joins the dimension id with the packed block position, so equal coordinates in different
        // dimensions are cached apart.
        String key = level.dimension().location() + "|" + dock.asLong();
        long now = level.getGameTime();
        long[] known = BERTHS.get(key);
        // Index 1 holds the expiry game time and index 0 is 1 when water was found; a hit before
        // expiry skips the water search entirely.
        if (known != null && known[1] > now) return known[0] == 1L;
        boolean water = SeaRoute.nearestSailable(level, dock, 16) != null;
        // Both outcomes are cached: a dock checked at game time 5000 with no sailable water within
        // 16 blocks is not searched again until 6200.
        BERTHS.put(key, new long[] {water ? 1L : 0L, now + 1200L});
        return water;
    }

    /** Is this item one of Small Ships' ship items? */
    static boolean isShipItem(ItemStack stack) {
        // Null and empty stacks are never ship items.
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof ShipItem;
    }

    /** Unchecked view of a raw list as item stacks. */
    @SuppressWarnings("unchecked")
    static List<ItemStack> stacks(List<?> list) {
        // Nothing is copied or checked here; an element that is not an ItemStack fails only when
        // it is later read as one.
        return (List<ItemStack>) list;
    }

    /** The ship's hold as an item handler, or {@code null} if the entity is no ship with a container. */
    @Nullable
    @SuppressWarnings("null")
    static IItemHandler shipHold(Entity entity) {
        // Needs both a ship and a Container; the wrapper is built fresh on every call and reads
        // and writes the hold itself.
        return ShipBridge.isShip(entity) && entity instanceof Container hold ? new InvWrapper(hold) : null;
    }

    /**
     * The Small Ships entity a run is sailing, if any. Only answers on the server.
     */
    @Nullable
    static Entity cargoShip(WagonCoachEntity coach) {
        // Null coaches and coaches on the client get null, so every sea-run test is false off the
        // server.
        if (coach == null || !(coach.level() instanceof ServerLevel level)) return null;
        UUID id = CoachAccess.wagonId(coach);
        // The coach's wagon id doubles as the ship's id; a coach with no wagon set cannot be a sea
        // run.
        if (id == null) return null;
        Entity wagon = level.getEntity(id);
        // An id that resolves to a land wagon, or to nothing loaded in this level, gives null,
        // which isShipRun reads as a wheeled run.
        return wagon != null && ShipBridge.isShip(wagon) ? wagon : null;
    }

    /** A sea run: a coach crewing a cargo ship rather than rolling wheels. */
    static boolean isShipRun(WagonCoachEntity coach) {
        return cargoShip(coach) != null;
    }

    /** Whether anything at all lies in the ship's hold. */
    private static boolean holdHasItems(Entity ship) {
        // A hull that is no Container has no hold, so it counts as empty and stays eligible as
        // cargo.
        if (!(ship instanceof Container hold)) return false;
        for (int i = 0; i < hold.getContainerSize(); i++) if (!hold.getItem(i).isEmpty()) return true;
        return false;
    }

    // ---- the dock -----------------------------------------------------------------

    /**
     * Nearest unclaimed merchant hull moored at the dock: afloat, no engineer, no cannons, an empty hold,
     * usable by the owner and with nobody aboard. Hulls with a hold are preferred.
     */
    @Nullable
    static Entity findCargoShip(ServerLevel level, BlockPos dock, UUID owner, @Nullable DockRegistry.Record record) {
        Vec3 centre = Vec3.atCenterOf(dock);
        Entity best = null;
        double bestScore = Double.MAX_VALUE;
        // Candidates come from a box 40 blocks around the dock, then are narrowed to hulls whose
        // nearest hull box lies within ESCORT_RANGE of the dock centre.
        for (Entity ship : level.getEntities((Entity) null, new AABB(dock).inflate(40.0), ShipBridge::isShip)) {
            if (CargoShips.isControlled(ship.getUUID()) || CargoShips.isCargo(ship)) continue; // another run's, or escorting
            double distance = hullDistance(ship, centre);
            if (distance > ESCORT_RANGE) continue;
            CompoundTag condition = ShipBridge.getCondition(ship);
            // Condition flags come from the ship's tag; a hull not in water, or sinking or sunk,
            // is passed over.
            if (!condition.getBoolean("InWater") || condition.getBoolean("Sinking") || condition.getBoolean("Sunken")) continue;
            if (SeaNav.findEngineer(ship) != null) continue;     // a warship is an escort, not cargo
            if (!ShipBridge.getCannons(ship).isEmpty()) continue;
            if (holdHasItems(ship)) continue;
            if (!SeaOwners.mayUse(level, ship, owner, record)) continue;
            boolean manned = false;
            // Only players and coaches count as crew; guards or other mobs aboard do not keep a
            // hull from being chosen.
            for (Entity passenger : ship.getPassengers()) if (passenger instanceof Player || passenger instanceof WagonCoachEntity) manned = true;
            if (manned) continue;
            // A hull with a hold wins over a nearer one without.
            double score = distance - (ship instanceof Container ? 100.0 : 0.0);
            // Worked: a hull with a hold 14 blocks off scores -86 and beats a holdless one 3
            // blocks off, which scores 3. Between hulls of the same kind the nearer wins, and on a
            // tie the first one found stays.
            if (score < bestScore) { bestScore = score; best = ship; }
        }
        return best;
    }

    /**
     * Ship item in the slot: launch it and crew it. No ship item: crew a suitable ship moored at the dock.
     */
    @Nullable
    static WagonCoachEntity deploy(ServerLevel level, BlockPos dock, CaravanDockBlockEntity be,
                                   DockRegistry.Record record, UUID owner, DockRegistry registry) {
        // Slot 0 of the dock's wagon slot picks the branch: a ship item launches a new hull,
        // anything else crews one already moored.
        ItemStack stack = be.wagonSlot().getItem(0);
        if (!isShipItem(stack)) {
            Entity moored = findCargoShip(level, dock, owner, record);
            if (moored == null) {
                tell(level, owner, Component.translatable("message.caravansconvoys.dock_no_ship"));
                return null;
            }
            // Boarded where she floats.
            WagonCoachEntity coach = boardCaptain(level, dock, moored, owner);
            // The claim, guards and dock record follow only once a coach exists, so a failed spawn
            // leaves the hull unclaimed and the record untouched.
            if (coach == null) return null;
            SeaOwners.claim(level, moored, owner);
            postGuards(level, dock, be, coach, owner);
            // Marks the dock as running this coach; setDirty has the registry saved with the new
            // state.
            record.operating = true;
            record.wagonId = coach.getUUID();
            registry.setDirty();
            SeaLog.log(moored, "sea trade: crewed at dock %s", dock.toShortString());
            tell(level, owner, Component.translatable("message.caravansconvoys.ship_crewed"));
            return coach;
        }
        // The hull is made a block above the dock centre and then handed to SeaLaunch.place to be
        // put on water; if placing fails she was never added to the level and is simply dropped.
        Ship ship = SeaShips.create(level, stack, dock.getX() + 0.5, dock.getY() + 1.0, dock.getZ() + 0.5);
        if (ship == null) return null;
        if (!SeaLaunch.place(level, dock, ship)) {
            tell(level, owner, Component.translatable("message.caravansconvoys.dock_no_water"));
            return null;
        }
        // If the level refuses the entity, the item stays in the slot and nothing is recorded.
        if (!level.addFreshEntity(ship)) return null;
        // The ship leaves the slot only once a captain is actually aboard.
        WagonCoachEntity coach = boardCaptain(level, dock, ship, owner);
        // A launch whose captain cannot be made discards the new hull, so the failed attempt
        // consumes nothing.
        if (coach == null) {
            ship.discard();
            return null;
        }
        // A launched ship has her owner set outright, whereas a moored hull in the other branch is
        // only claimed.
        SeaOwners.set(level, ship, owner);
        postGuards(level, dock, be, coach, owner);
        be.wagonSlot().setItem(0, ItemStack.EMPTY);
        record.operating = true;
        record.wagonId = coach.getUUID();
        registry.setDirty();
        SeaLog.log(ship, "sea trade: launched from dock %s", dock.toShortString());
        tell(level, owner, Component.translatable("message.caravansconvoys.ship_launched"));
        return coach;
    }

    /** Posts guards from the scrolls in the dock's neighbouring chest and hands them to the coach. */
    private static void postGuards(ServerLevel level, BlockPos dock, CaravanDockBlockEntity be,
                                   WagonCoachEntity coach, UUID owner) {
        // Without the guards integration, or without a chest beside the dock, the run sets out
        // unguarded.
        if (!HywGuards.present()) return;
        IItemHandler chest = be.neighborInventory();
        if (chest == null) return;
        // Each guard returned is recorded on the coach with its scroll, so boardGuards and
        // scanDanger can find him later by id.
        for (HywGuards.Posted posted : HywGuards.postGuardsFromChest(level, chest, dock, owner, 10, true)) {
            coach.addGuard(posted.id(), posted.scroll());
        }
    }

    /**
     * Puts a coach's guards aboard. A siege engineer takes the helm of an idle warship at the home dock
     * and joins the convoy as her escort; every other guard, or an engineer without a boat, rides the cargo.
     */
    private static void boardGuards(ServerLevel level, WagonCoachEntity coach, Entity cargo) {
        BlockPos home = coach.home();
        // Loops over a copy of the guard ids, so the coach's own list may change while guards are
        // boarded without disturbing the loop.
        for (UUID id : List.copyOf(CoachAccess.guardIds(coach))) {
            Entity entity = level.getEntity(id);
            // Guards that are not loaded in this level, dead, or not mobs are skipped until the
            // next check a second later.
            if (!(entity instanceof Mob guard) || !guard.isAlive()) continue;
            // Checked against the hull, not the seat: a guard aboard the cargo or an escort is already placed.
            Entity ride = guard.getVehicle();
            Entity aboard = ride == null ? null : ShipBridge.getShipOf(ride);
            if (aboard != null && (aboard == cargo || isEscort(aboard.getUUID()))) continue;

            // Only an engineer whose coach has a home dock looks for a boat there; if none is
            // found, or he cannot mount her, he falls through and rides the cargo like any guard.
            if (HywGuards.isSiegeEngineer(guard) && home != null) {
                Entity boat = findEscortBoat(level, home, coach.getOwner(), DockRegistry.get(level).peek(home));
                // Mounting is forced, and the claim, cast-off, helm and convoy entry follow only
                // if it succeeds.
                if (boat != null && guard.startRiding(boat, true)) {
                    if (coach.getOwner() != null) SeaOwners.claim(level, boat, coach.getOwner());
                    castOff(boat);
                    SeaNav.takeHelm(boat, guard);
                    addEscort(level, coach, boat);
                    continue;
                }
            }
            // The outcome is not checked; a guard who failed to board is still not aboard, so the
            // next check tries him again.
            guard.startRiding(cargo, true);
        }
    }

    /**
     * The dock's nearest idle warship for an engineer to take: afloat, cannons fitted and loaded, no
     * engineer aboard, usable by the owner and with nobody aboard.
     */
    @Nullable
    private static Entity findEscortBoat(ServerLevel level, BlockPos dock, @Nullable UUID owner,
                                         @Nullable DockRegistry.Record record) {
        Vec3 centre = Vec3.atCenterOf(dock);
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity ship : level.getEntities((Entity) null, new AABB(dock).inflate(40.0), ShipBridge::isShip)) {
            // Unlike findCargoShip, hulls flagged as cargo are not skipped here, only those
            // already controlled or escorting.
            if (CargoShips.isControlled(ship.getUUID())) continue;
            // Already escorting one convoy.
            if (isEscort(ship.getUUID())) continue;
            double distance = hullDistance(ship, centre);
            // Comparing against the best so far early on keeps the nearest qualifying hull; equal
            // distances keep the first found.
            if (distance > ESCORT_RANGE || distance >= bestDistance) continue;
            CompoundTag condition = ShipBridge.getCondition(ship);
            if (!condition.getBoolean("InWater") || condition.getBoolean("Sinking") || condition.getBoolean("Sunken")) continue;
            if (ShipBridge.getCannons(ship).isEmpty()) continue;
            // A warship needs at least one cannonball counted in her condition tag.
            if (condition.getInt("CannonBalls") <= 0) continue;
            if (SeaNav.findEngineer(ship) != null) continue;   // already has an engineer of her own
            if (!SeaOwners.mayUse(level, ship, owner, record)) continue;
            boolean manned = false;
            for (Entity passenger : ship.getPassengers()) if (passenger instanceof Player || passenger instanceof WagonCoachEntity) manned = true;
            if (manned) continue;
            best = ship; bestDistance = distance;
        }
        return best;
    }

    /** Adds a boat to the coach's convoy as an escort and puts her under its control. */
    private static void addEscort(ServerLevel level, WagonCoachEntity coach, Entity boat) {
        // The convoy is made on the first escort, keyed by the coach's id and pinned to this
        // level's dimension.
        Convoy convoy = CONVOYS.computeIfAbsent(coach.getUUID(), id -> new Convoy(id, level.dimension()));
        // Her position and yaw at this moment become the mooring she sails or is moved back to
        // when the run ends.
        convoy.escorts.add(new Escort(boat.getUUID(), boat.position(), boat.getYRot()));
        SeaLog.log(boat, "sea trade: engineer took her as escort %d", convoy.escorts.size());
        // Old combat orders are cleared before the coach takes control, so she does not keep
        // chasing an earlier target.
        CaravansApi.escortCombat().clearOrders(boat.getUUID());
        CargoShips.control(boat.getUUID(), coach.getUUID());
        // Convoys are saved through SeaData, so a change here marks that data for saving.
        SeaData.markDirty(level.getServer());
    }

    /**
     * Spawns a coach for the run, seats it aboard the ship and gives it the helm.
     */
    @Nullable
    private static WagonCoachEntity boardCaptain(ServerLevel level, BlockPos dock, Entity ship, UUID owner) {
        // If the coach cannot be created nothing has been done to the ship yet, and the caller
        // gives up.
        WagonCoachEntity coach = CaravansConvoys.WAGON_COACH.get().create(level);
        if (coach == null) return null;
        coach.moveTo(ship.getX(), ship.getY(), ship.getZ(), ship.getYRot(), 0);
        coach.assign(owner, dock, level.random.nextInt(5));
        // Setting the wagon to the ship's id is what makes cargoShip, and so isShipRun, treat this
        // coach as a sea run.
        coach.setWagon(ship.getUUID());
        coach.setBanditRun(false);
        // The coach has to be in the level before it can ride; the ship's leash is dropped first
        // so she can move once steered.
        level.addFreshEntity(coach);
        castOff(ship);
        // Riding is forced, and the coach then holds the helm as captain.
        coach.startRiding(ship, true);
        SeaNav.takeHelm(ship, coach);
        return coach;
    }

    // ---- the tick, on the coach ---------------------------------------------------

    /**
     * Runs before the coach's own tick: marks the cargo, pauses the trip clock while holding, and every
     * second boards guards and retakes the helm.
     */
    static void beforeCoachTick(WagonCoachEntity coach) {
        // Wheeled runs return at once, so nothing below touches land coaches.
        Entity ship = cargoShip(coach);
        if (ship == null) return;
        // A captain is created lazily on the first sea tick of a run.
        Captain captain = CAPTAINS.computeIfAbsent(coach.getUUID(), id -> new Captain());
        // Cleared here and set again by drive; afterCoachTick stops the hull while it is still
        // false, so a tick without a drive call leaves her idle.
        captain.drove = false;
        // Phase 0 leaves the ship unmarked; in any other phase she is flagged as this coach's
        // cargo, which findCargoShip then skips.
        if (CoachAccess.phase(coach) != WagonCoachEntity.IDLE) CargoShips.markCargo(ship, coach.getUUID());
        // Heaving to does not count against the trip.
        if (captain.holding) {
            // Each held tick lowers the trip ticks by one, never below 0, and zeroes the stuck
            // ticks, so time spent hove to does not look like being stuck.
            CoachAccess.setTripTicks(coach, Math.max(0, CoachAccess.tripTicks(coach) - 1));
            CoachAccess.setStuckTicks(coach, 0);
        }
        // helmCheck starts at 0, so the very first tick runs this block; after that it runs once
        // every 20 ticks.
        if (--captain.helmCheck <= 0) {
            captain.helmCheck = 20;
            if (coach.level() instanceof ServerLevel serverLevel) boardGuards(serverLevel, coach, ship);
            // A player at the helm keeps it.
            Entity helm = ShipBridge.getHelmsman(ship);
            // The helm is retaken only while the coach still rides this very ship and no player
            // holds it.
            if (helm != coach && !(helm instanceof Player) && coach.getVehicle() == ship) SeaNav.takeHelm(ship, coach);
        }
    }

    /**
     * Runs after the coach's own tick: turns the coach with the hull, and stops the ship if nothing
     * drove her this tick.
     */
    static void afterCoachTick(WagonCoachEntity coach) {
        // No captain means no sea tick has run for this coach, so there is nothing to steer or
        // clean up.
        Captain captain = CAPTAINS.get(coach.getUUID());
        if (captain == null) return;
        // A removed coach drops its captain here; besides this, CAPTAINS loses entries only on
        // sinking, on calling the run off, and at server start or stop.
        if (coach.isRemoved()) { CAPTAINS.remove(coach.getUUID()); return; }

        Entity ship = cargoShip(coach);
        if (ship == null) return;

        // Facing follows the hull.
        float yaw = ship.getYRot();
        // Body, head and entity yaw all copy the hull so the seated coach faces her bow.
        coach.setYRot(yaw); coach.yBodyRot = yaw; coach.setYHeadRot(yaw);

        // A player at the helm sails her himself.
        if (captain.drove || ShipBridge.getHelmsman(ship) instanceof Player) return;
        // Nothing steered her this tick, so the captain's helm brings her to a stop.
        captain.helm.stop(ship);
    }

    /**
     * Steers toward the dock, heaves to under threat, and calls the run arrived once the ship is there.
     */
    static void drive(WagonCoachEntity coach, ServerLevel level, Entity ship, BlockPos target) {
        // drove is set before any early return, so afterCoachTick leaves the hull alone even when
        // a player is at the helm.
        Captain captain = CAPTAINS.computeIfAbsent(coach.getUUID(), id -> new Captain());
        captain.drove = true;
        if (ShipBridge.getHelmsman(ship) instanceof Player) return;
        CompoundTag condition = ShipBridge.getCondition(ship);
        // A sinking or sunk ship strands the run; the captain is dropped so that any later call
        // starts from fresh state.
        if (condition.getBoolean("Sinking") || condition.getBoolean("Sunken")) {
            CAPTAINS.remove(coach.getUUID());
            SeaLog.log(ship, "sea trade: sinking, run stranded");
            CoachAccess.stranded(coach, level);
            return;
        }

        LivingEntity foe = danger(level, coach, ship, captain);
        boolean shot = CargoShips.underFire(ship, UNDER_FIRE_TICKS);

        // Either a foe or recent fire makes her heave to; escorts are sent only when a foe is
        // known, as fire alone gives them no target.
        if (foe != null || shot) {
            // Logged only on the change into holding, not on every held tick.
            if (!captain.holding) SeaLog.log(ship, "sea trade: heaving to, %s",
                foe != null ? String.format("enemy %s %.0f away", foe.getName().getString(), foe.distanceTo(ship)) : "under fire");
            captain.holding = true;
            captain.helm.stop(ship);
            if (foe != null) sendEscorts(level, coach, ship, foe);
            return; // do not move while somebody is shooting
        }

        // Leaving the hold resets the helm once, so steering starts again from a clean state.
        if (captain.holding) {
            SeaLog.log(ship, "sea trade: all clear, under way again");
            captain.holding = false;
            captain.helm.reset();
        }

        // A new destination: start a fresh track and drop the old route.
        if (!target.equals(captain.trackFor)) {
            captain.trackFor = target.immutable();
            captain.track.clear();
            captain.trackRefloats = captain.helm.refloats;
            captain.following = null;
            captain.route.clear();
            captain.search = null;
            captain.replan = 0;
        }
        // A track point is added only after she has moved at least TRACK_STEP horizontally from
        // the last one: 4 blocks adds none, 6.5 adds one.
        if (captain.track.isEmpty() || flat(captain.track.get(captain.track.size() - 1), ship.position()) >= TRACK_STEP) {
            captain.track.add(ship.position());
        }

        double distance = flat(ship.position(), Vec3.atCenterOf(target));
        Vec3 berth = berth(captain, level, target);
        // Coming within 6 blocks of the berth counts as arrival even when the dock centre is
        // farther than ARRIVE_RANGE, as for a dock set back from the water.
        boolean alongside = berth != null && flat(ship.position(), berth) <= 6.0;
        if (distance <= ARRIVE_RANGE || alongside) {
            SeaLog.log(ship, "sea trade: arrived at %s (%.1f from dock, alongside %s)", target.toShortString(), distance, alongside);
            // The track is remembered only if she was never refloated on the way.
            if (captain.helm.refloats == captain.trackRefloats && captain.track.size() >= 2) {
                // Her final position closes the track before SeaRoutes.remember stores it.
                captain.track.add(ship.position());
                SeaRoutes.remember(level, target, captain.track);
                SeaLog.log(ship, "sea trade: route to %s remembered (%d points)", target.toShortString(), captain.track.size());
            }
            // All route and track state is cleared for the next destination; the berth cache is
            // kept, since it is keyed to the target.
            captain.helm.stop(ship);
            captain.route.clear();
            captain.search = null;
            captain.following = null;
            captain.trackFor = null;
            captain.track.clear();
            CoachAccess.arrived(coach, level, ship, target);
            return;
        }

        // A stalled helm throws away the current route and search and makes planning due at once.
        if (captain.helm.stalled) {
            // A remembered route she got stuck on is reported.
            if (captain.following != null) {
                SeaLog.log(ship, "sea trade: stuck on a remembered route, planning her own way");
                SeaRoutes.stalledOn(level, target, captain.following);
                captain.following = null;
            }
            // Back to the planner.
            captain.route.clear();
            captain.search = null;
            captain.helm.stalled = false;
            captain.replan = 0;
        }
        // A remembered route that has run out is no longer followed.
        if (captain.route.isEmpty() && captain.following != null) { captain.following = null; captain.replan = 0; }
        // replan counts down on every call; once it reaches zero or below, planning is due.
        boolean due = --captain.replan <= 0;

        boolean stale = captain.following == null && due;
        // A route followed from memory is replaced only after it runs out, while a planned one is
        // redone each time replan falls due, about every REPLAN_TICKS calls; a search already
        // running is never restarted here.
        if (captain.search == null && (stale || (captain.route.isEmpty() && due))) {
            // Memory is consulted only when she has no route left; a stale planned route goes
            // straight back to the planner.
            SeaRoutes.Pick pick = captain.route.isEmpty() ? SeaRoutes.find(level, target, ship.position()) : null;
            // A pick with nothing left in its rest is treated as no pick, and planning takes over.
            if (pick != null && !pick.rest().isEmpty()) {
                captain.route = pick.rest();
                captain.following = pick.route();
                SeaLog.log(ship, "sea trade: following a remembered route to %s, %d points",
                    target.toShortString(), captain.route.size());
            } else {
                // Plan to the berth if there is one, else to the dock itself with a wider tolerance.
                BlockPos goal = berth != null ? BlockPos.containing(berth) : target;
                // The search runs across several ticks, with a tolerance of 4 blocks for a berth
                // and 10 for the dock block, and avoids what the helm has marked to avoid.
                captain.search = SeaRoute.start(level, ship.position(), goal, ROUTE_RADIUS,
                    berth != null ? 4.0 : 10.0, SeaHelm.clearance(ship), captain.helm.avoid);
            }
            // Whichever branch ran, the next lookup waits a full REPLAN_TICKS.
            captain.replan = REPLAN_TICKS;
        }
        // Each call moves the search on within a per-level budget; once step reports it finished,
        // its result replaces the route.
        if (captain.search != null && captain.search.step(SeaRoute.budget(level, SeaRoute.SHIP_BUDGET))) {
            captain.route = new ArrayList<>(captain.search.result());
            captain.following = null;
            captain.search = null;
            // An empty plan is retried after 40 calls rather than REPLAN_TICKS, so a failed search
            // is tried again sooner.
            if (captain.route.isEmpty()) captain.replan = 40;
            SeaLog.log(ship, "sea trade: route to %s planned, %d legs", target.toShortString(), captain.route.size());
        }

        // Points already close by are passed, not aimed at.
        while (!captain.route.isEmpty() && flat(ship.position(), captain.route.get(0)) < 5.0) captain.route.remove(0);
        // Route exhausted with the planner still running: hold, rather than steer at the dock.
        if (captain.route.isEmpty() && captain.search != null) { captain.helm.stop(ship); return; }

        // With no route points left she steers straight at the berth, or at the dock's bottom
        // centre when no water lies within 16 blocks.
        Vec3 fallback = berth != null ? berth : Vec3.atBottomCenterOf(target);
        Vec3 aim = captain.route.isEmpty() ? fallback : captain.route.get(0);
        // The helm gets the point to aim at and the remaining distance to the dock, not to that
        // point.
        captain.helm.steer(ship, aim, distance);
    }

    /**
     * A water-level point near {@code target} the ship can moor at, or {@code null}; found once per
     * destination and cached on the captain.
     */
    @Nullable
    private static Vec3 berth(Captain captain, ServerLevel level, BlockPos target) {
        // berthFor starts null, so the first call for any target runs the water search.
        if (!target.equals(captain.berthFor)) {
            captain.berthFor = target.immutable();
            BlockPos water = SeaRoute.nearestSailable(level, target, 16);
            // The berth is the bottom centre of the block above the nearest sailable water; a null
            // result is cached too, so a target without water is not searched again.
            captain.berth = water == null ? null : Vec3.atBottomCenterOf(water.above());
        }
        return captain.berth;
    }

    /**
     * Who is shooting at her, or an enemy afloat close enough to matter; rescanned every ten ticks.
     */
    @Nullable
    private static LivingEntity danger(ServerLevel level, WagonCoachEntity coach, Entity ship, Captain captain) {
        // A living shooter within 96 blocks who fired in the last UNDER_FIRE_TICKS wins at once,
        // ahead of any scan and regardless of DANGER_RANGE.
        UUID shooter = CargoShips.lastShooter(ship);
        if (shooter != null && CargoShips.underFire(ship, UNDER_FIRE_TICKS)
                && level.getEntity(shooter) instanceof LivingEntity living && living.isAlive()
                && living.distanceTo(ship) <= 96.0) return living;
        // The scan runs on the first call and then every 10 calls; in between the cached foe is
        // reused.
        if (--captain.dangerScan <= 0) {
            captain.dangerScan = 10;
            captain.foe = scanDanger(level, coach, ship);
        }
        LivingEntity foe = captain.foe;
        // The cached foe is dropped once dead or beyond 60 blocks, DANGER_RANGE plus 12, so a foe
        // drifting just past scan range is still watched.
        return foe != null && foe.isAlive() && foe.distanceTo(ship) <= DANGER_RANGE + 12.0 ? foe : null;
    }

    /** Nearest enemy afloat as seen from the first living guard; none without a guard. */
    @Nullable
    private static LivingEntity scanDanger(ServerLevel level, WagonCoachEntity coach, Entity ship) {
        LivingEntity reference = null;
        for (UUID id : CoachAccess.guardIds(coach)) {
            if (level.getEntity(id) instanceof LivingEntity guard && guard.isAlive()) { reference = guard; break; }
        }
        // Without a living guard there is nobody to look from, so only shooters can make her heave
        // to.
        if (reference == null) return null;
        // The combat API is asked first, and SeaEnemies searches the same range only if it finds
        // nobody.
        LivingEntity enemy = CaravansApi.escortCombat().nearestEnemyAfloat(level, ship, reference, DANGER_RANGE);
        if (enemy != null) return enemy;
        return SeaEnemies.nearestAfloat(level, ship, reference, DANGER_RANGE);
    }

    /**
     * Orders the convoy's escorts without an order, and within the leash of the cargo, to attack the foe.
     */
    private static void sendEscorts(ServerLevel level, WagonCoachEntity coach, Entity cargo, LivingEntity foe) {
        Convoy convoy = CONVOYS.get(coach.getUUID());
        // A run without a convoy has no escorts to send.
        if (convoy == null) return;
        EscortCombat combat = CaravansApi.escortCombat();
        for (Escort escort : convoy.escorts) {
            Entity boat = level.getEntity(escort.ship);
            // Escorts not loaded, or already under an order, are left alone.
            if (boat == null || combat.hasOrder(boat)) continue;
            // Only escorts within ESCORT_LEASH of the cargo are sent; those farther off go on
            // keeping station.
            if (flat(boat.position(), cargo.position()) > ESCORT_LEASH) continue;
            combat.attack(boat, foe);
        }
    }

    // ---- setting out --------------------------------------------------------------

    /**
     * Musters fit warships moored at the home dock as escorts for the run that is setting out, up to the
     * configured guard slots, and tells the owner who joined and why warships were refused.
     */
    static void onDispatch(WagonCoachEntity coach) {
        if (!(coach.level() instanceof ServerLevel level)) return;
        Entity cargo = cargoShip(coach);
        if (cargo == null) return;
        BlockPos home = coach.home();
        if (home == null) return;
        // Reuses a convoy an engineer may already have started, and clears its wake so stations
        // are measured along this trip only.
        Convoy convoy = CONVOYS.computeIfAbsent(coach.getUUID(), id -> new Convoy(id, level.dimension()));
        convoy.wake.clear();
        DockRegistry.Record record = DockRegistry.get(level).peek(home);
        UUID owner = coach.getOwner();
        int slots = Config.GUARD_SLOTS.get();
        Vec3 dock = Vec3.atCenterOf(home);
        List<Entity> nearby = level.getEntities((Entity) null, new AABB(home).inflate(40.0), ShipBridge::isShip);
        // Sorted by squared distance from the dock centre, so the slots go to the nearest fit
        // warships.
        nearby.sort(Comparator.comparingDouble(e -> e.distanceToSqr(dock)));
        int joined = 0;
        List<String> refused = new ArrayList<>();
        for (Entity ship : nearby) {
            // Escorts already in the convoy count against the slots: with 3 slots and one
            // engineer's boat aboard, at most 2 more join.
            if (convoy.escorts.size() >= slots) break;
            if (ship == cargo || isEscort(ship.getUUID()) || hullDistance(ship, dock) > ESCORT_RANGE) continue;
            // Cannons or an engineer make a ship a warship; only her refusal reasons are reported.
            boolean warship = !ShipBridge.getCannons(ship).isEmpty() || SeaNav.findEngineer(ship) != null;
            String why = unfit(ship, owner, record);
            if (why != null) {
                // Only warships are worth explaining; a merchant was never a candidate.
                if (warship) {
                    SeaLog.log(ship, "sea trade: not escorting, %s", why);
                    refused.add(ship.getName().getString() + " at " + ship.blockPosition().toShortString() + ": " + why);
                }
                continue;
            }
            // Cast off before she is taken, and her present spot is stored as the mooring she
            // returns to.
            castOff(ship);
            convoy.escorts.add(new Escort(ship.getUUID(), ship.position(), ship.getYRot()));
            SeaLog.log(ship, "sea trade: joined as escort %d", convoy.escorts.size());
            CaravansApi.escortCombat().clearOrders(ship.getUUID());
            CargoShips.control(ship.getUUID(), coach.getUUID());
            joined++;
        }
        if (joined > 0) {
            tell(level, owner, Component.translatable("message.caravansconvoys.escorts_joined", joined));
        }
        // Only the first three refusals, nearest first, are told to the owner; the rest are only
        // logged.
        for (String line : refused.subList(0, Math.min(3, refused.size()))) {
            tell(level, owner, Component.translatable("message.caravansconvoys.escort_refused", line));
        }
        // An empty convoy is removed again, so onServerTick has nothing to run for this run.
        if (convoy.escorts.isEmpty()) CONVOYS.remove(coach.getUUID());
        SeaData.markDirty(level.getServer());
    }

    /** Why a ship cannot escort for this owner at this dock, or {@code null} if she can. */
    @Nullable
    private static String unfit(Entity ship, UUID owner, @Nullable DockRegistry.Record record) {
        CompoundTag condition = ShipBridge.getCondition(ship);
        // Checks run in order and the first failure is the answer, so a hull with neither cannons
        // nor engineer is reported as having no cannons.
        if (!condition.getBoolean("InWater")) return "not afloat";
        if (condition.getBoolean("Sinking") || condition.getBoolean("Sunken")) return "sinking";
        if (ShipBridge.getHelmsman(ship) instanceof Player) return "a player is at the helm";
        if (ship.level() instanceof ServerLevel shipLevel
                && !SeaOwners.mayUse(shipLevel, ship, owner, record)) return "the ship belongs to someone not on this dock's whitelist";
        if (ShipBridge.getCannons(ship).isEmpty()) return "no cannons fitted";
        if (condition.getInt("CannonBalls") <= 0) return "no cannonballs in the hold";
        Entity engineer = SeaNav.findEngineer(ship);
        // An engineer standing on deck but not seated is put back in his seat.
        if (engineer == null) engineer = seatEngineerOnDeck(ship);
        if (engineer == null) return "no siege engineer aboard";
        // An engineer who is not an OwnableEntity counts as having no owner.
        UUID crewOwner = engineer instanceof OwnableEntity ownable ? ownable.getOwnerUUID() : null;
        if (crewOwner == null) return "her engineer has no owner";
        // His owner must be the run's owner or on the dock's whitelist; with no dock record only
        // the run's owner passes.
        return crewOwner.equals(owner) || (record != null && record.whitelist.contains(crewOwner))
            ? null : "her engineer belongs to someone not on this dock's whitelist";
    }

    /**
     * Seats an unmounted siege engineer standing on the ship's deck aboard her; returns him, or
     * {@code null} if there is none or none would board.
     */
    @Nullable
    private static Entity seatEngineerOnDeck(Entity ship) {
        // Each hull box is widened by 0.5 across and 2 up and down, so an engineer standing on
        // deck above the box is caught.
        for (AABB box : ShipBridge.getHullBoxes(ship)) {
            for (Entity e : ship.level().getEntities(ship, box.inflate(0.5, 2.0, 0.5),
                    ex -> HywGuards.isSiegeEngineer(ex) && ex.isAlive() && ex.getVehicle() == null)) {
                // The first engineer who actually mounts is returned; one who refuses is passed
                // over for the next.
                if (e.startRiding(ship, true)) return e;
            }
        }
        return null;
    }

    /** Drops the ship's leash, if she is tied up, before she sails. */
    private static void castOff(Entity ship) {
        // Only a leashable ship that is leashed is touched; others are left as they are.
        if (ship instanceof Leashable leashable && leashable.isLeashed())
            leashable.dropLeash(true, true);
    }

    /** Whether the ship already escorts any convoy. */
    private static boolean isEscort(UUID ship) {
        // Scans every escort of every convoy, so it is called per candidate and its cost grows
        // with the number of escorts.
        for (Convoy convoy : CONVOYS.values()) {
            for (Escort escort : convoy.escorts) if (escort.ship.equals(ship)) return true;
        }
        return false;
    }

    /** Distance from a point to the nearest of the ship's hull boxes, or to her position if nearer. */
    private static double hullDistance(Entity ship, Vec3 point) {
        // Starts from the distance to her position, so a ship that reports no hull boxes is
        // measured from her position alone.
        double best = ship.position().distanceTo(point);
        for (AABB box : ShipBridge.getHullBoxes(ship)) {
            // Clamping the point into the box gives the box's nearest point; a point inside the
            // box measures 0.
            double x = Math.max(box.minX, Math.min(point.x, box.maxX));
            double y = Math.max(box.minY, Math.min(point.y, box.maxY));
            double z = Math.max(box.minZ, Math.min(point.z, box.maxZ));
            best = Math.min(best, point.distanceTo(new Vec3(x, y, z)));
        }
        return best;
    }

    /**
     * The convoy tick: keeps escorts on station in the cargo's wake while the run is under way, and
     * sails them back to their moorings once it is not.
     */
    static void onServerTick(ServerTickEvent.Post event) {
        // SeaGuard is drained every tick, even when no convoy exists.
        SeaGuard.drain();
        if (CONVOYS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        tickCounter++;
        boolean changed = false;
        EscortCombat combat = CaravansApi.escortCombat();
        Iterator<Convoy> convoys = CONVOYS.values().iterator();
        while (convoys.hasNext()) {
            Convoy convoy = convoys.next();
            ServerLevel level = server.getLevel(convoy.dimension);
            // A convoy whose dimension is not loaded is skipped but kept.
            if (level == null) continue;
            WagonCoachEntity coach = level.getEntity(convoy.coach) instanceof WagonCoachEntity w ? w : null;
            Entity cargo = coach == null ? null : cargoShip(coach);
            // Under way needs a living coach that is not derelict, a loaded cargo ship, and a
            // phase other than 0; otherwise escorts head home.
            boolean underway = coach != null && coach.isAlive() && !coach.isDerelict()
                && cargo != null && CoachAccess.phase(coach) != WagonCoachEntity.IDLE;

            if (cargo != null) {
                Vec3 last = convoy.wake.peekLast();
                // A wake point is added only when the cargo is more than 3 blocks from the last
                // one, and at most 80 are kept, so the wake spans over 240 blocks of her track.
                if (last == null || flat(last, cargo.position()) > 3.0) {
                    convoy.wake.addLast(cargo.position());
                    if (convoy.wake.size() > 80) convoy.wake.removeFirst();
                }
            }

            // lag sums how far behind the cargo each escort's station lies; aheadRadius is the
            // radius of the hull in front, 4 until the cargo's is known.
            double lag = 0.0;
            double aheadRadius = 4.0;
            if (cargo != null) {
                // The hull radius is recomputed only every 40 ticks.
                if (--convoy.radiusAge <= 0) { convoy.radiusAge = 40; convoy.cargoRadius = SeaNav.hullRadius(cargo); }
                aheadRadius = convoy.cargoRadius;
            }

            Iterator<Escort> escorts = convoy.escorts.iterator();
            while (escorts.hasNext()) {
                Escort escort = escorts.next();
                // An escort whose control was released elsewhere is dropped from the convoy.
                if (!CargoShips.isControlled(escort.ship)) { escorts.remove(); changed = true; continue; }
                Entity ship = level.getEntity(escort.ship);
                // An unloaded escort still keeps her slot, counted with a 4-block radius and a
                // 10-block gap, so the escorts behind her keep their places.
                if (ship == null) { lag += aheadRadius + 10.0 + 4.0; aheadRadius = 4.0; continue; } // not loaded: keep her place in line
                // Keeps the escort's chunks loaded, refreshed every 40 ticks.
                if (tickCounter % 40 == 0) {
                    ChunkPos chunk = ship.chunkPosition();
                    // A radius-2 region ticket around her chunk; its 100-tick lifetime outlasts
                    // the 40-tick refresh, so the chunks stay loaded between refreshes.
                    level.getChunkSource().addRegionTicket(ESCORT_TICKET, chunk, 2, chunk);
                }
                CompoundTag condition = ShipBridge.getCondition(ship);
                Entity engineer = SeaNav.findEngineer(ship);
                // A dead, sinking or sunk escort, one without an engineer, or one a player steers
                // leaves the convoy and is released.
                if (!ship.isAlive() || condition.getBoolean("Sinking") || condition.getBoolean("Sunken")
                        || engineer == null || ShipBridge.getHelmsman(ship) instanceof Player) {
                    SeaLog.log(ship, "sea trade: left the convoy (%s)",
                        !ship.isAlive() ? "gone" : engineer == null ? "no engineer"
                            : ShipBridge.getHelmsman(ship) instanceof Player ? "player at helm" : "sinking");
                    CargoShips.release(escort.ship);
                    escorts.remove(); changed = true;
                    continue;
                }
                // The engineer takes the helm back from anyone who is not a player holding it.
                if (ShipBridge.getHelmsman(ship) != engineer) SeaNav.takeHelm(ship, engineer);

                // Hull geometry, recomputed every 40 ticks.
                if (--escort.statAge <= 0) {
                    escort.statAge = 40;
                    escort.radius = SeaNav.hullRadius(ship);
                    escort.gap = minGap(ship);
                }
                double reach = escort.radius;
                double gap = escort.gap;

                // Each station lies behind the one ahead by both hulls and the gap between them.
                lag += aheadRadius + gap + reach;
                aheadRadius = reach;

                // A combat order holds while the run is under way and she is within the leash.
                if (combat.hasOrder(ship)) {
                    // Leaving the leash, or the run ending, clears the order; otherwise the order
                    // keeps her and station-keeping is skipped this tick.
                    if (!underway || cargo == null
                        || flat(ship.position(), cargo.position()) > ESCORT_LEASH) {
                        SeaLog.log(ship, "sea trade: escort breaking off, back to the convoy");
                        combat.clearOrders(escort.ship);
                    } else {
                        continue;
                    }
                }

                if (underway) {
                    // Her station is the wake point lag blocks back along the cargo's track.
                    Vec3 target = station(convoy, cargo, lag);
                    double distance = flat(ship.position(), target);
                    // Crowding is rechecked on the first tick and then every 5 ticks, with the
                    // cached hull reused in between.
                    if (--escort.crowdScan <= 0) {
                        escort.crowdScan = 5;
                        escort.crowding = crowding(level, convoy, cargo, ship, gap);
                    }
                    Entity crowding = escort.crowding != null && escort.crowding.isAlive() ? escort.crowding : null;

                    // Crowding comes first and stops her even far from station; within 3 blocks
                    // plus her radius of the station she also stops; otherwise she steers for it.
                    if (crowding != null) {
                        if (!escort.holding) SeaLog.log(ship, "sea trade: holding, within %.0f of %s", gap, crowding.getName().getString());
                        escort.holding = true;
                        escort.helm.stop(ship);
                    } else if (distance < 3.0 + reach) {
                        if (escort.holding) SeaLog.log(ship, "sea trade: clear, on station");
                        escort.holding = false;
                        escort.helm.stop(ship);
                    } else {
                        if (escort.holding) SeaLog.log(ship, "sea trade: clear, rejoining station %.1f away", distance);
                        escort.holding = false;
                        escort.helm.steer(ship, target, distance);
                    }
                } else {
                    // The run is over: sail back to her mooring and be released there.
                    double distance = flat(ship.position(), escort.moor);
                    // She is released once within 2 blocks plus her radius of the mooring, and
                    // leaves the convoy.
                    if (distance < 2.0 + reach) {
                        SeaLog.log(ship, "sea trade: back at her mooring, released");
                        escort.helm.stop(ship);
                        CargoShips.release(escort.ship);
                        escorts.remove();
                        changed = true;
                        continue;
                    }
                    // A homeward search starts when her helm has stalled, or every 100 ticks while
                    // she has no route.
                    if (escort.search == null && (escort.helm.stalled || (escort.route.isEmpty() && tickCounter % 100 == 0))) {
                        escort.search = SeaRoute.start(level, ship.position(), BlockPos.containing(escort.moor),
                            ROUTE_RADIUS, 2.0, SeaHelm.clearance(ship), escort.helm.avoid);
                        escort.helm.stalled = false;
                        // No search could be started: head for the mooring directly.
                        if (escort.search == null) escort.route.clear();
                    }
                    if (escort.search != null && escort.search.step(SeaRoute.budget(level, SeaRoute.SHIP_BUDGET))) {
                        escort.route = new ArrayList<>(escort.search.result());
                        escort.search = null;
                    }
                    while (!escort.route.isEmpty() && flat(ship.position(), escort.route.get(0)) < 5.0) escort.route.remove(0);
                    // If route points run out while the search is still going, she holds rather
                    // than aiming at the mooring.
                    if (escort.route.isEmpty() && escort.search != null) { escort.helm.stop(ship); continue; }
                    Vec3 aim = escort.route.isEmpty() ? escort.moor : escort.route.get(0);
                    escort.helm.steer(ship, aim, distance);
                }
            }

            // A convoy is removed only when it has no escorts left and the run is not under way,
            // so a convoy whose escorts have all left keeps recording its wake while the run
            // continues.
            if (convoy.escorts.isEmpty() && !underway) {
                convoys.remove();
                changed = true;
            }
        }
        // Any change in escorts or convoys marks SeaData for saving once per tick.
        if (changed) SeaData.markDirty(server);
    }

    /** The wake point this far back along the cargo's track, or the oldest point if the wake is shorter. */
    private static Vec3 station(Convoy convoy, Entity cargo, double lag) {
        // Walks the wake from newest to oldest, summing horizontal distance from the cargo: with
        // points 3, 3 and 4 blocks apart and a lag of 8, the third point is returned, since
        // 3+3+4=10 is at least 8. An empty wake gives the cargo's own position.
        Vec3 previous = cargo.position();
        double travelled = 0.0;
        var wake = convoy.wake.descendingIterator();
        while (wake.hasNext()) {
            Vec3 point = wake.next();
            travelled += flat(previous, point);
            if (travelled >= lag) return point;
            previous = point;
        }
        return previous;
    }

    /**
     * How close a boat may come to a hull ahead before she holds: 5 blocks for a boat with oars,
     * 10 otherwise.
     */
    private static double minGap(Entity ship) {
        // A hull counts as having oars if it is Paddleable or her profile tag says so.
        boolean oars = ship instanceof Paddleable || ShipBridge.getProfile(ship).getBoolean("HasOars");
        return oars ? 5.0 : 10.0;
    }

    /** The first convoy hull ahead of this boat that lies closer than the gap, or {@code null}. */
    @Nullable
    private static Entity crowding(ServerLevel level, Convoy convoy, Entity cargo, Entity ship, double gap) {
        List<Entity> others = new ArrayList<>();
        // The cargo is checked first, then every other loaded escort, so a hull ahead too close is
        // found in that order.
        if (cargo != null) others.add(cargo);
        for (Escort other : convoy.escorts) if (!other.ship.equals(ship.getUUID())) {
            Entity e = level.getEntity(other.ship);
            if (e != null) others.add(e);
        }
        for (Entity other : others) {
            double dx = other.getX() - ship.getX(), dz = other.getZ() - ship.getZ();
            // Bearing is the direction to the other hull measured from her heading and wrapped
            // into -180 to 180; beyond 90 either way the hull is behind her.
            float bearing = Mth.wrapDegrees(SeaNav.yawTowards(dx, dz) - ship.getYRot());
            if (Math.abs(bearing) > 90) continue; // only hulls ahead count
            if (hullGap(ship, other) < gap) return other;
        }
        return null;
    }

    /** Horizontal clearance between two hulls, falling back to bounding boxes. */
    private static double hullGap(Entity a, Entity b) {
        List<AABB> boxesA = ShipBridge.getHullBoxes(a), boxesB = ShipBridge.getHullBoxes(b);
        // A ship that reports no hull boxes is measured by her bounding box instead.
        if (boxesA.isEmpty()) boxesA = List.of(a.getBoundingBox());
        if (boxesB.isEmpty()) boxesB = List.of(b.getBoundingBox());
        double best = Double.MAX_VALUE;
        for (AABB boxA : boxesA) for (AABB boxB : boxesB) {
            // On each axis the gap is 0 where the boxes overlap, and height is ignored; x and z
            // gaps of 3 and 4 give 5.
            double gx = Math.max(0, Math.max(boxA.minX - boxB.maxX, boxB.minX - boxA.maxX));
            double gz = Math.max(0, Math.max(boxA.minZ - boxB.maxZ, boxB.minZ - boxA.maxZ));
            best = Math.min(best, Math.sqrt(gx * gx + gz * gz));
        }
        return best;
    }

    /**
     * Calls the run off: the ship is put back at a berth by the home dock, and the escorts are released
     * and put back at their moorings.
     */
    static void bringHome(ServerLevel level, WagonCoachEntity coach, Entity ship, BlockPos home) {
        // The berth must have room for her hull radius within 16 blocks of home; with none she
        // stays where she is.
        BlockPos water = SeaRoute.nearestBerth(level, home, 16, SeaNav.hullRadius(ship));
        if (water != null) {
            // Keeps her current draught relative to the water surface.
            int surface = SeaRoute.surfaceY(level, ship.position());
            // Draught is her height above the top of the surface block: surface 62 and ship Y 62.6
            // give -0.4, so she lands at berth Y plus 0.6. With no surface found it is 0.
            double draught = surface == Integer.MIN_VALUE ? 0 : ship.getY() - (surface + 1.0);
            ship.teleportTo(water.getX() + 0.5, water.getY() + 1.0 + draught, water.getZ() + 0.5);
        }
        // Removing the convoy first means onServerTick no longer steers these escorts home; they
        // are moved straight back instead.
        Convoy convoy = CONVOYS.remove(coach.getUUID());
        if (convoy != null) {
            EscortCombat combat = CaravansApi.escortCombat();
            for (Escort escort : convoy.escorts) {
                combat.clearOrders(escort.ship);
                CargoShips.release(escort.ship);
                Entity boat = level.getEntity(escort.ship);
                if (boat != null) {
                    // Escorts are moved back to their stored mooring and yaw at once, rather than
                    // sailing there.
                    boat.teleportTo(escort.moor.x, escort.moor.y, escort.moor.z);
                    boat.setYRot(escort.moorYaw);
                    SeaLog.log(boat, "sea trade: run called off, back at her mooring");
                }
            }
        }
        // The captain is dropped so a later run with this coach starts with fresh sailing state.
        CAPTAINS.remove(coach.getUUID());
        SeaLog.log(ship, "sea trade: run called off, back at %s", home.toShortString());
        SeaData.markDirty(level.getServer());
    }

    /**
     * Clears leftovers, then SeaData.load refills CONVOYS; each loaded escort is put back under
     * her coach's control, since CargoShips is cleared at every stop.
     */
    static void onServerStarted(ServerStartedEvent event) {
        CONVOYS.clear();
        CAPTAINS.clear();
        SeaRoutes.clear();
        SeaData.load(event.getServer());
        for (Convoy convoy : CONVOYS.values()) {
            for (Escort escort : convoy.escorts) CargoShips.control(escort.ship, convoy.coach);
        }
    }

    /**
     * Drops every in-memory table of this feature, including the berth cache and all ship control
     * and ownership state.
     */
    static void onServerStopped(ServerStoppedEvent event) {
        CONVOYS.clear();
        CAPTAINS.clear();
        SeaRoutes.clear();
        BERTHS.clear();
        CargoShips.clear();
        SeaNav.clear();
        SeaLog.clear();
        SeaOwners.clear();
    }

    /**
     * Horizontal distance only; height plays no part in steering, arrival or spacing.
     */
    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Owners who are offline, or unknown, get no message.
     */
    private static void tell(ServerLevel level, @Nullable UUID player, Component message) {
        if (player == null) return;
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(player);
        if (online != null) online.displayClientMessage(message, false);
    }

    /** Per-coach sailing state. */
    private static final class Captain {
        final SeaHelm helm = new SeaHelm();
        List<Vec3> route = new ArrayList<>();
        /**
         * Calls left before the next route lookup; at zero or below planning is due.
         */
        int replan;
        SeaRoute.Search search;
        /**
         * The remembered route being followed, kept so a stall on it can be reported; null while
         * following a planned route.
         */
        SeaRoutes.Route following;
        BlockPos trackFor;
        final List<Vec3> track = new ArrayList<>();
        /**
         * Helm refloat count when the current track began; a different count at arrival means the
         * track is not remembered.
         */
        int trackRefloats;
        /**
         * Set by drive and cleared before each coach tick; false after the tick means the hull is
         * stopped.
         */
        boolean drove;
        boolean holding;
        int helmCheck;
        /**
         * Countdown to the next enemy scan; foe holds the result between scans.
         */
        int dangerScan;
        LivingEntity foe;
        BlockPos berthFor;
        Vec3 berth;
    }

    /** One run's escorts, and the wake of its cargo they keep station in. */
    static final class Convoy {
        final UUID coach;
        final ResourceKey<Level> dimension;
        final List<Escort> escorts = new ArrayList<>();
        /**
         * Cargo positions, oldest first and newest last, more than 3 blocks apart and at most 80
         * long.
         */
        final Deque<Vec3> wake = new ArrayDeque<>();
        double cargoRadius;
        /**
         * Countdown to recomputing cargoRadius, every 40 ticks.
         */
        int radiusAge;

        Convoy(UUID coach, ResourceKey<Level> dimension) {
            this.coach = coach;
            this.dimension = dimension;
        }
    }

    /** One warship held against a run: where she moors, and her own shape, counted once. */
    static final class Escort {
        final UUID ship;
        /**
         * Where she lay when she joined; she sails back here, or is moved here when the run is
         * called off.
         */
        final Vec3 moor;
        final float moorYaw;
        final SeaHelm helm = new SeaHelm();
        List<Vec3> route = new ArrayList<>();
        SeaRoute.Search search;
        boolean holding;
        /**
         * Countdown to recomputing radius and gap from her hull, every 40 ticks.
         */
        int statAge;
        double radius;
        double gap;
        /**
         * Countdown to the next crowding check, every 5 ticks; crowding holds the hull found.
         */
        int crowdScan;
        Entity crowding;

        Escort(UUID ship, Vec3 moor, float moorYaw) {
            this.ship = ship;
            this.moor = moor;
            this.moorYaw = moorYaw;
        }
    }
}
