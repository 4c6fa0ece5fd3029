/*
 * Drives a trade caravan: the coach is a server-run mob that rides a separate wagon entity and
 * moves it along legs toward a dock, a meet point or home. Each tick, runTick re-seats the driver,
 * keeps the draft horses hitched, runs the escorts and moves loose sealed cargo into the wagon
 * bed. It then compares the cargo against a manifest and steers the wagon directly, using a
 * navigation path only to pick aim points. Reaching a goal leads through onArrival and arrive into
 * a service stop (serviceTick, completeArrival) that unloads and then either starts the return leg
 * or goes idle. Failures such as short cargo, no progress, a lost wagon or death go through
 * callOffTrade, giveUpOnLeg, abandonCaravan or makeDerelict, which hand goods back and release
 * escorts. Everything that must survive a reload is written by addAdditionalSaveData and read back
 * by readAdditionalSaveData.
 */
package com.weldenor.caravansconvoys.entity;

import com.mojang.logging.LogUtils;
import com.weldenor.caravansconvoys.Config;
import com.weldenor.caravansconvoys.bandit.Bandits;
import com.weldenor.caravansconvoys.block.CaravanDockBlockEntity;
import com.weldenor.caravansconvoys.block.CreativeDockBlock;
import com.weldenor.caravansconvoys.block.CreativeEndplateBlock;
import com.weldenor.caravansconvoys.compat.RecruitsCompat;
import com.weldenor.caravansconvoys.compat.VillageGuardsCompat;
import com.weldenor.caravansconvoys.compat.Waters;
import com.weldenor.caravansconvoys.hyw.HywGuards;
import com.weldenor.caravansconvoys.sea.SeaCompat;
import com.weldenor.caravansconvoys.sea.SeaRestart;
import com.weldenor.caravansconvoys.trade.CheckpointRegistry;
import com.weldenor.caravansconvoys.trade.DockRegistry;
import com.weldenor.caravansconvoys.wagon.WagonRig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;

/**
 * The coach never despawns and cannot be pushed. The phase field holds one of the six leg
 * constants below, and most of the per-leg fields are reset together by resetLeg whenever a new
 * leg begins.
 */
public class WagonCoachEntity extends PathfinderMob {
   private static final Logger LOGGER = LogUtils.getLogger();
   /**
    * Flags synced to clients through entity data. A derelict coach skips all caravan logic in
    * runTick, SKIN holds the value passed to assign, and SUBMERGED is set while a land wagon
    * crosses deep water with its escort stashed.
    */
   private static final EntityDataAccessor<Boolean> DERELICT = SynchedEntityData.defineId(WagonCoachEntity.class, EntityDataSerializers.BOOLEAN);
   private static final EntityDataAccessor<Integer> SKIN = SynchedEntityData.defineId(WagonCoachEntity.class, EntityDataSerializers.INT);
   private static final EntityDataAccessor<Boolean> SUBMERGED = SynchedEntityData.defineId(WagonCoachEntity.class, EntityDataSerializers.BOOLEAN);
   /**
    * Consecutive ticks of deep water needed before the coach counts as submerged, and of non-deep
    * water before it surfaces, as updateSeaCrossing counts them.
    */
   private static final int DIVE_CONFIRM = 20;
   private static final int SURFACE_CONFIRM = 30;
   private static final Vec3 SHIP_SEAT_OFFSET = new Vec3(0.0, 0.6, 0.0);
   /**
    * Values of phase. OUTBOUND drives to destPos, RETURNING to homePos, TO_MEET to a meet point
    * shared with partnerCoachId, WAIT_MEET holds there, and SERVICING runs serviceTick at a dock.
    */
   public static final int IDLE = 0;
   public static final int OUTBOUND = 1;
   public static final int RETURNING = 2;
   public static final int TO_MEET = 3;
   public static final int WAIT_MEET = 4;
   public static final int SERVICING = 5;
   /**
    * Tuning for scouting, driving, meeting and escorts.
    */
   private static final double SCOUT_LEAD = 42.0;
   private static final double SCOUT_REBOUND = 22.0;
   private static final double CRUISE_SPEED = 0.14;
   private static final double ACCEL = 0.01;
   private static final float TURN_RATE = 7.0F;
   private static final double ARRIVE_SQ = 9.0;
   private static final double NEAR_SQ = 36.0;
   private static final int STUCK_LIMIT = 60;
   private static final int TRIP_BASE = 3600;
   private static final double TRIP_SLACK = 3.0;
   private static final int NO_PROGRESS_LIMIT = 3600;
   private static final double GIVE_UP_SQ = 256.0;
   private static final double NODE_SQ = 1.6;
   private static final double LOOKAHEAD_SQ = 9.0;
   private static final float TURN_DEADZONE = 3.0F;
   private static final int ROAD_MERGE_REACH = 3;
   private static final double ROAD_MERGE_PULL = 1.2;
   private static final int MEET_GRACE = 200;
   private static final int MEET_TIMEOUT = 1200;
   private static final double MEET_JOIN_SQ = 64.0;
   private static final double MEET_OVERLAP_SQ = 9.0;
   private static final int STUCK_KICK = 50;
   private static final double THREAT_RADIUS = 20.0;
   private static final double THREAT_HEIGHT = 6.0;
   private static final double HOLD_RADIUS = 14.0;
   private static final int COMBAT_HOLD_MAX = 1200;
   private static final int AGGRESSOR_TICKS = 600;
   private static final int AVOID_ENGAGE = 2;
   private static final int AVOID_COMMIT = 14;
   private static final int AVOID_RELEASE = 6;
   private static final double RECRUIT_CATCHUP_SQ = 1600.0;
   private static final double VILLAGE_GUARD_KEEP_SQ = 36.0;
   private static final double VILLAGE_GUARD_LEASH_SQ = 576.0;
   /**
    * Region ticket keyed by chunk position with a 60-tick lifetime. keepLoaded renews it every 20
    * ticks, so the wagon's chunks and the scout point's chunks stay loaded while the caravan
    * travels, and lapse soon after renewals stop.
    */
   private static final TicketType<ChunkPos> CARAVAN_TICKET = TicketType.create(
      "caravansconvoys_caravan", Comparator.comparingLong(ChunkPos::toLong), 60
   );
   private static final int TICKET_RADIUS = 3;
   /**
    * Player who owns the caravan. Checkpoint access, escort friendliness, recruit enlisting and
    * owner messages are all keyed on this id, and a null owner disables the owner-based checks.
    */
   @Nullable
   private UUID owner;
   /**
    * Home dock. The return leg (phase 2) drives here, guard scrolls are returned here, and its
    * chest refills guards after a completed round trip.
    */
   @Nullable
   private BlockPos homePos;
   /**
    * Goal of an outbound or meet leg. It is cleared when the coach turns for home, which is why
    * the goal is chosen by phase everywhere.
    */
   @Nullable
   BlockPos destPos;
   int phase = IDLE;
   private final SimpleContainer cargo = new SimpleContainer(9);
   private final List<ItemStack> pendingReturn = new ArrayList<>();
   /**
    * Ids of the wagon and its two draft horses. The entities are looked up by id each tick, and a
    * wagon that cannot be found strands the whole caravan.
    */
   @Nullable
   UUID wagonId;
   @Nullable
   UUID horseLeftId;
   @Nullable
   UUID horseRightId;
   /**
    * Coach met on a meet leg. Set only by dispatchMeet and cleared when the swap, a refund or a
    * call-off ends the meeting.
    */
   @Nullable
   private UUID partnerCoachId;
   /**
    * meetTicks counts ticks spent together with the partner; waitTicks counts all ticks spent at
    * the meet point and drives the timeouts in holdAtMeet.
    */
   private int meetTicks = 0;
   private int waitTicks = 0;
   /**
    * Escort guards, at most ten as enforced by addGuard. The order matters: escortGuards keeps the
    * first quarter of the list near the coach.
    */
   final List<UUID> guardIds = new ArrayList<>();
   /**
    * Item to give back for each guard when it is recalled, and the non-wagon vehicle each guard
    * was last seen riding, so that vehicle can be removed along with the guard.
    */
   private final Map<UUID, ItemStack> guardScrolls = new HashMap<>();
   private final Map<UUID, UUID> guardMount = new HashMap<>();
   /**
    * Ground point ahead of the moving wagon where scouting guards gather. An invisible marker
    * armor stand with id scoutAnchorId is kept at this point to serve as their follow target.
    */
   @Nullable
   private Vec3 scoutRally;
   @Nullable
   private UUID scoutAnchorId;
   /**
    * Guards currently sent to fight. Keeping this set lets stopFollowing and engage, or disengage,
    * be sent once per change instead of every tick.
    */
   private final Set<UUID> guardEngaged = new HashSet<>();
   /**
    * Tally of the cargo taken on the first check of a leg. It is null until then, cleared by
    * resetLeg, and saved so tamper checks continue after a reload.
    */
   @Nullable
   private List<ItemStack> manifest;
   /**
    * Progress through the service stop, whether the leg that ended was outbound, and the dock
    * being serviced; all three are saved.
    */
   private int serviceTicks = 0;
   @Nullable
   private BlockPos serviceDockPos;
   private boolean serviceOutbound = false;
   /**
    * Navigation path used only for choosing aim points. pathCooldown counts down to the next
    * replan, and lastPlanTick keeps plans at least 5 ticks apart.
    */
   @Nullable
   private Path path;
   private int pathCooldown = 0;
   private int lastPlanTick = -1000;
   /**
    * Forward speed applied by steer and coast, ramped gradually rather than set outright.
    */
   private double currentSpeed = 0.0;
   /**
    * Closest squared distance reached so far to the current checkpoint or goal. stuckTicks counts
    * the ticks that have not improved on it by more than 0.02.
    */
   private double bestDist2 = Double.MAX_VALUE;
   int stuckTicks = 0;
   /**
    * Last non-owner who took cargo, when that happened, and when the owner last touched the
    * caravan. abortForTamper uses these within 1200 ticks to decide whom to name, then clears
    * them.
    */
   private String lastThiefName;
   private long lastThiefTick = -1L;
   private long lastOwnerTick = -1L;
   /**
    * Ticks spent driving on this leg; these stop counting while the wagon holds for a fight, and
    * are compared against tripBudget().
    */
   int tripTicks = 0;
   /**
    * Countdown to the next ticket renewal, plus the chunks ticketed last time, so keepLoaded can
    * remove a ticket when the wagon or the scout point moves to a new chunk.
    */
   private int ticketCooldown = 0;
   @Nullable
   private ChunkPos lastTicketChunk;
   @Nullable
   private ChunkPos lastRallyChunk;
   /**
    * Stall detection for unstickIfWedged: the wagon position on the previous tick and the number
    * of consecutive ticks it moved less than 0.03 blocks.
    */
   @Nullable
   private Vec3 lastWagonPos;
   private int noMoveTicks = 0;
   /**
    * Cached tick budget for the leg, where 0 means it has not been computed yet.
    */
   private int tripBudget = 0;
   /**
    * Consecutive ticks the wagon has stopped for a nearby fight; once past 1200 it drives on even
    * though the threat remains.
    */
   private int combatHold = 0;
   /**
    * Hostiles near the wagon, rebuilt every 5 ticks. aggressors maps the id of something that hurt
    * the caravan to the game time at which it stops counting as a threat.
    */
   private final List<LivingEntity> threats = new ArrayList<>();
   private final Map<UUID, Long> aggressors = new HashMap<>();
   private int threatScan = 0;
   /**
    * Escort lists besides the guards: bandit escorts on a bandit run, and recruits and village
    * guards from optional integrations enlisted at a dock.
    */
   private final List<UUID> banditIds = new ArrayList<>();
   private final List<UUID> recruitIds = new ArrayList<>();
   private final List<UUID> villageGuardIds = new ArrayList<>();
   private boolean banditRun = false;
   /**
    * Saved type and data for escorts removed while the wagon is under water; they are respawned
    * when it surfaces.
    */
   private final List<CompoundTag> stashedEscort = new ArrayList<>();
   private int diveTicks = 0;
   private int riseTicks = 0;
   /**
    * Checkpoints to pass, in order, before heading to the leg goal. routeIdx points to the next
    * one and only ever increases during a leg.
    */
   private final List<BlockPos> legRoute = new ArrayList<>();
   private int routeIdx = 0;
   /**
    * Obstacle avoidance state for steer: the detour heading, the ticks left to hold it, and the
    * counts of consecutive blocked and clear ticks on the direct heading.
    */
   private float avoidYaw = 0.0F;
   private int avoidHold = 0;
   private int blockedTicks = 0;
   private int clearTicks = 0;
   // Directions tried, relative to the escape heading, when hopping a wedged wagon free
   private static final float[] ESCAPE_ANGLES = new float[]{0.0F, 35.0F, -35.0F, 70.0F, -70.0F, 110.0F, -110.0F, 150.0F, -150.0F, 180.0F};
   /**
    * Consecutive ticks for which each horse id failed to resolve. reclaimHorse acts on every 5th
    * such tick and may spawn a new horse from 60 onward.
    */
   private int missingLeft;
   private int missingRight;

   public WagonCoachEntity(EntityType<? extends WagonCoachEntity> t, Level level) {
      super(t, level);
      // Marks the coach as persistent, so it is not removed like an ordinary despawning mob.
      this.setPersistenceRequired();
   }

   public static AttributeSupplier.Builder createAttributes() {
      // FOLLOW_RANGE limits how far the navigation will search when driveToward asks for a path to
      // a checkpoint or goal.
      return Mob.createMobAttributes()
         .add(Attributes.MAX_HEALTH, 20.0)
         .add(Attributes.MOVEMENT_SPEED, 0.32)
         .add(Attributes.FOLLOW_RANGE, 64.0)
         .add(Attributes.STEP_HEIGHT, 1.0);
   }

   protected PathNavigation createNavigation(Level level) {
      // Paths come from CaravanNavigation, and driveToward uses them only to choose where to aim
      // the wagon.
      return new CaravanNavigation(this, level);
   }

   protected void defineSynchedData(SynchedEntityData.Builder b) {
      super.defineSynchedData(b);
      b.define(DERELICT, false);
      b.define(SKIN, 0);
      b.define(SUBMERGED, false);
   }

   /**
    * Binds the coach to an owner and home dock and puts it in the idle phase. The whip is held in
    * the main hand with a drop chance of 0, so it never drops.
    */
   public void assign(UUID owner, BlockPos home, int skin) {
      this.owner = owner;
      this.homePos = home;
      this.phase = IDLE;
      this.entityData.set(SKIN, skin);
      this.setItemSlot(EquipmentSlot.MAINHAND, WagonRig.whip());
      this.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
   }

   /**
    * Starts an outbound trade leg. Goods go into the wagon bed or the sealed hold, and non-empty
    * payment stacks are copied into pendingReturn to be loaded at the destination. resetLeg runs
    * last because route planning reads the phase and destPos that were just set.
    */
   public void dispatch(BlockPos dest, List<ItemStack> outbound, List<ItemStack> payment) {
      SeaCompat.onDispatch(this);
      this.destPos = dest;
      this.phase = OUTBOUND;
      for (ItemStack s : outbound) {
         this.loadWagon(s);
      }
      this.pendingReturn.clear();
      for (ItemStack s : payment) {
         if (!s.isEmpty()) {
            this.pendingReturn.add(s.copy());
         }
      }
      this.partnerCoachId = null;
      this.resetLeg();
   }

   /**
    * Same as dispatch, except that no payment rides along, so the return leg starts with an empty
    * pendingReturn.
    */
   public void dispatchFreight(BlockPos dest, List<ItemStack> load) {
      SeaCompat.onDispatch(this);
      this.destPos = dest;
      this.phase = OUTBOUND;
      for (ItemStack s : load) {
         this.loadWagon(s);
      }
      this.pendingReturn.clear();
      this.partnerCoachId = null;
      this.resetLeg();
   }

   /**
    * Counts empty slots in the wagon's cargo bed when the wagon has one, otherwise in the
    * nine-slot sealed hold. A bed that exposes no handler yields 0.
    */
   public int freeCargoStacks() {
      Entity w = this.wagon();
      int free = 0;
      if (w != null && WagonRig.hasCargoBed(w)) {
         IItemHandler h = WagonRig.cargoHandler(w);
         if (h != null) {
            for (int i = 0; i < h.getSlots(); i++) {
               if (h.getStackInSlot(i).isEmpty()) {
                  free++;
               }
            }
         }
      } else {
         for (int ix = 0; ix < this.cargo.getContainerSize(); ix++) {
            if (this.cargo.getItem(ix).isEmpty()) {
               free++;
            }
         }
      }

      return free;
   }

   /**
    * Sends the coach to a shared meet point with its partner. meetTicks and waitTicks restart here
    * so that holdAtMeet times the meeting from scratch.
    */
   public void dispatchMeet(BlockPos meetPoint, List<ItemStack> outbound, UUID partner) {
      this.destPos = meetPoint;
      this.phase = TO_MEET;
      for (ItemStack s : outbound) {
         this.loadWagon(s);
      }
      this.pendingReturn.clear();
      this.partnerCoachId = partner;
      this.meetTicks = 0;
      this.waitTicks = 0;
      this.resetLeg();
   }

   /**
    * Clears every per-leg driving, stall, avoidance and manifest field and then replans
    * checkpoints. Callers must set phase and destPos or homePos beforehand, because
    * planCheckpointRoute picks its goal from them.
    */
   private void resetLeg() {
      this.path = null;
      this.currentSpeed = 0.0;
      this.bestDist2 = Double.MAX_VALUE;
      this.stuckTicks = 0;
      this.tripTicks = 0;
      this.tripBudget = 0;
      this.lastWagonPos = null;
      this.noMoveTicks = 0;
      this.avoidHold = 0;
      this.blockedTicks = 0;
      this.clearTicks = 0;
      this.manifest = null;
      this.planCheckpointRoute();
   }

   /**
    * Adds up the flat distance from the coach through the remaining checkpoints to the goal, then
    * allows 3600 ticks plus three times the ticks needed at 0.14 blocks per tick, capped well
    * below int overflow. Example: 280 blocks gives 3600 + 280 / 0.14 * 3 = 3600 + 6000 = 9600
    * ticks. The result is cached until resetLeg clears it.
    */
   private int tripBudget() {
      if (this.tripBudget > 0) {
         return this.tripBudget;
      } else {
         double dist = 0.0;
         double x = this.getX();
         double z = this.getZ();

         for (int i = this.routeIdx; i < this.legRoute.size(); i++) {
            BlockPos cp = this.legRoute.get(i);
            dist += flatDist(x, z, cp.getX() + 0.5, cp.getZ() + 0.5);
            x = cp.getX() + 0.5;
            z = cp.getZ() + 0.5;
         }

         BlockPos goal = this.phase == RETURNING ? this.homePos : this.destPos;
         if (goal != null) {
            dist += flatDist(x, z, goal.getX() + 0.5, goal.getZ() + 0.5);
         }

         this.tripBudget = (int)Math.min(1.0737418235E9, TRIP_BASE + dist / CRUISE_SPEED * TRIP_SLACK);
         return this.tripBudget;
      }
   }

   /**
    * The no-progress limit is at least 3600 ticks, or a quarter of the budget if that is larger.
    * For the 9600-tick example the quarter is 2400, so the limit stays 3600.
    */
   private int noProgressLimit() {
      return Math.max(NO_PROGRESS_LIMIT, this.tripBudget() / 4);
   }

   private static double flatDist(double x1, double z1, double x2, double z2) {
      double dx = x2 - x1;
      double dz = z2 - z1;
      return Math.sqrt(dx * dx + dz * dz);
   }

   /**
    * Ship runs keep their current route. Otherwise the checkpoint registry is asked for a route
    * from the coach to the leg goal that uses only checkpoint ids equal to the owner or on the
    * home dock record's whitelist. An idle coach or any exception leaves the route empty, and the
    * wagon then drives straight to the goal.
    */
   private void planCheckpointRoute() {
      if (!SeaCompat.isShipRun(this)) {
         this.legRoute.clear();
         this.routeIdx = 0;
         if (this.level() instanceof ServerLevel sl) {
            BlockPos goal = this.phase == RETURNING ? this.homePos : this.destPos;
            if (goal != null && this.phase != IDLE) {
               try {
                  DockRegistry.Record homeRecord = this.homePos == null ? null : DockRegistry.get(sl).peek(this.homePos);
                  this.legRoute.addAll(
                     CheckpointRegistry.get(sl)
                        .routeThrough(this.blockPosition(), goal, id -> id.equals(this.owner) || homeRecord != null && homeRecord.whitelist.contains(id))
                  );
               } catch (Throwable ignored) {
               }
            }
         }
      }
   }

   /**
    * Returns the lowest position 1 to 4 blocks above the checkpoint where that block and the one
    * over it have no collision shape; if none qualifies, returns the checkpoint position itself.
    */
   private BlockPos checkpointTarget(BlockPos cp) {
      for (int dy = 1; dy <= 4; dy++) {
         BlockPos c = cp.above(dy);
         if (this.level().getBlockState(c).getCollisionShape(this.level(), c).isEmpty()
            && this.level().getBlockState(c.above()).getCollisionShape(this.level(), c.above()).isEmpty()) {
            return c;
         }
      }

      return cp;
   }

   public boolean isIdle() {
      return this.phase == IDLE && !this.isDerelict();
   }

   /**
    * Extra guards beyond ten are ignored without notice. The scroll is copied, so later changes to
    * the caller's stack do not alter what is returned on recall.
    */
   public void addGuard(UUID id, ItemStack scroll) {
      if (this.guardIds.size() < 10) {
         this.guardIds.add(id);
         if (scroll != null && !scroll.isEmpty()) {
            this.guardScrolls.put(id, scroll.copy());
         }
      }
   }

   public int guardCount() {
      // On a bandit run the bandit escorts are counted in place of guards.
      return this.banditRun ? this.banditIds.size() : this.guardIds.size();
   }

   public boolean isBanditRun() {
      return this.banditRun;
   }

   public void setBanditRun(boolean b) {
      this.banditRun = b;
   }

   public void setBandits(List<UUID> ids) {
      this.banditIds.clear();
      this.banditIds.addAll(ids);
   }

   /**
    * Drops bandit ids that no longer resolve to a living loaded mob (an unloaded bandit is dropped
    * too), then asks Bandits to post enough new escorts from the chest to reach max again.
    */
   public void refreshBandits(ServerLevel sl, @Nullable IItemHandler chest, int max) {
      this.banditIds.removeIf(id -> {
         return !(sl.getEntity(id) instanceof Mob m) || !m.isAlive();
      });
      int missing = max - this.banditIds.size();
      if (missing > 0) {
         this.banditIds.addAll(Bandits.postEscort(sl, chest, this.blockPosition(), missing));
      }
   }

   /**
    * Used when a leg ends at a creative endplate. Bandits, horses, the wagon and all cargo and
    * payment are removed. Players within 64 blocks (4096 squared) are told if that announcement is
    * enabled, and the home dock is reported as delivered before the coach removes itself.
    */
   private void vanishAtEndplate(ServerLevel sl) {
      BlockPos where = this.blockPosition();
      Bandits.dismiss(sl, this.banditIds);
      this.banditIds.clear();
      this.discardHorses(sl, true);
      Entity wagon = this.wagonId != null ? sl.getEntity(this.wagonId) : null;
      if (wagon != null) {
         wagon.discard();
      }

      this.cargo.clearContent();
      this.pendingReturn.clear();
      sl.playSound(null, where, SoundEvents.ENDER_DRAGON_FLAP, SoundSource.NEUTRAL, 0.7F, 1.4F);
      if (Config.ANNOUNCE_SHIPMENT_ESCAPED.get()) {
         for (ServerPlayer p : sl.players()) {
            if (p.distanceToSqr(where.getX() + 0.5, where.getY() + 0.5, where.getZ() + 0.5) < 4096.0) {
               p.displayClientMessage(Component.translatable("message.caravansconvoys.shipment_escaped").withStyle(ChatFormatting.DARK_RED), true);
            }
         }
      }

      DockRegistry.get(sl).onShipmentDelivered(sl, this.homePos);
      this.stopRiding();
      this.discard();
   }

   public void setWagon(UUID id) {
      this.wagonId = id;
   }

   public void setHorses(@Nullable UUID left, @Nullable UUID right) {
      this.horseLeftId = left;
      this.horseRightId = right;
   }

   @Nullable
   public UUID getOwner() {
      return this.owner;
   }

   @Nullable
   public BlockPos home() {
      return this.homePos;
   }

   public boolean isDerelict() {
      return this.entityData.get(DERELICT);
   }

   public int skin() {
      return this.entityData.get(SKIN);
   }

   /**
    * Moves the home and/or destination off a dock that changed position. The path is dropped so
    * the next drive replans, but the checkpoint route is kept as it was.
    */
   public void retarget(BlockPos oldDock, BlockPos newDock) {
      if (oldDock.equals(this.homePos)) {
         this.homePos = newDock;
      }

      if (oldDock.equals(this.destPos)) {
         this.destPos = newDock;
      }

      this.path = null;
   }

   public boolean isHome(BlockPos pos) {
      return pos.equals(this.homePos);
   }

   public boolean controls(UUID wagon) {
      return wagon != null && wagon.equals(this.wagonId);
   }

   /**
    * Returns null on the client or when the wagon is not loaded. wagonEntity does the same lookup
    * for a given level.
    */
   @Nullable
   Entity wagon() {
      return this.wagonId != null && this.level() instanceof ServerLevel sl ? sl.getEntity(this.wagonId) : null;
   }

   /**
    * Works on a copy of the stack. The wagon bed takes what it can, and the remainder goes to the
    * sealed hold, which drops it at the coach when all nine slots are taken.
    */
   private void loadWagon(ItemStack stack) {
      if (stack != null && !stack.isEmpty()) {
         Entity w = this.wagon();
         ItemStack rest = stack.copy();
         if (w != null && WagonRig.hasCargoBed(w)) {
            rest = WagonRig.depositCargo(w, rest);
         }

         if (!rest.isEmpty()) {
            this.stowSealed(rest);
         }
      }
   }

   /**
    * Places the whole stack into the first empty slot without merging it into partial stacks, so
    * nine stacks at most fit before spilling begins.
    */
   private void stowSealed(ItemStack stack) {
      for (int i = 0; i < this.cargo.getContainerSize(); i++) {
         if (this.cargo.getItem(i).isEmpty()) {
            this.cargo.setItem(i, stack);
            return;
         }
      }

      if (this.level() instanceof ServerLevel sl) {
         this.spillAt(sl, stack);
      }
   }

   /**
    * Returns copies of every non-empty sealed stack and empties those slots.
    */
   private List<ItemStack> drainSealed() {
      List<ItemStack> out = new ArrayList<>();

      for (int i = 0; i < this.cargo.getContainerSize(); i++) {
         ItemStack s = this.cargo.getItem(i);
         if (!s.isEmpty()) {
            out.add(s.copy());
            this.cargo.setItem(i, ItemStack.EMPTY);
         }
      }

      return out;
   }

   public boolean isSubmerged() {
      return this.entityData.get(SUBMERGED);
   }

   public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
      // Seats the coach 0.6 blocks above a ship's attachment point; any other vehicle uses the
      // default seat.
      return SeaCompat.isShip(vehicle) ? SHIP_SEAT_OFFSET : super.getVehicleAttachmentPoint(vehicle);
   }

   /**
    * The wagon counts as deep only when both its block and the block above it hold a fluid that
    * Waters accepts.
    */
   private boolean underSea(ServerLevel sl, Entity wagon) {
      BlockPos at = wagon.blockPosition();
      return Waters.is(sl.getFluidState(at)) && Waters.is(sl.getFluidState(at.above()));
   }

   /**
    * Applies only to land wagons. The two counters reset each other, so a single shallow tick
    * restarts the dive count. After 20 deep ticks the coach submerges, stashes its escort and
    * switches to undead horses; after 30 non-deep ticks it reverses all three.
    */
   private void updateSeaCrossing(ServerLevel sl, Entity wagon) {
      if (!SeaCompat.isShip(wagon)) {
         boolean deep = this.underSea(sl, wagon);
         if (deep) {
            this.diveTicks++;
            this.riseTicks = 0;
         } else {
            this.riseTicks++;
            this.diveTicks = 0;
         }

         if (!this.isSubmerged() && this.diveTicks >= DIVE_CONFIRM) {
            this.entityData.set(SUBMERGED, true);
            this.stashEscort(sl);
            this.setHorsesSkeletal(sl, wagon, true);
            sl.playSound(null, this.blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.NEUTRAL, 0.6F, 0.8F);
         } else if (this.isSubmerged() && this.riseTicks >= SURFACE_CONFIRM) {
            this.entityData.set(SUBMERGED, false);
            this.setHorsesSkeletal(sl, wagon, false);
            this.restoreEscort(sl);
         }
      }
   }

   /**
    * Saves each live guard and bandit as its registry type plus its full data, then removes it and
    * its own mount. A mob whose save throws is skipped and left in the world. The saved data
    * includes the UUID, so the id lists still refer to the mobs after restoreEscort loads them
    * back.
    */
   private void stashEscort(ServerLevel sl) {
      List<UUID> all = new ArrayList<>(this.guardIds);
      all.addAll(this.banditIds);

      for (UUID id : all) {
         if (sl.getEntity(id) instanceof Mob m && m.isAlive()) {
            try {
               CompoundTag data = new CompoundTag();
               m.saveWithoutId(data);
               CompoundTag entry = new CompoundTag();
               entry.putString("Type", BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString());
               entry.put("Data", data);
               this.stashedEscort.add(entry);
            } catch (Throwable ignored) {
               continue;
            }

            this.discardGuardMount(sl, id, m);
            m.discard();
         }
      }
   }

   /**
    * Recreates every stashed mob at a random column within 2 blocks of the wagon, searching from 2
    * blocks up to 3 down for standing room and falling back to the wagon's own block. Entries with
    * an unknown type or a load error are skipped, and the stash is emptied in every case.
    */
   private void restoreEscort(ServerLevel sl) {
      if (!this.stashedEscort.isEmpty()) {
         Entity wagon = this.wagon();
         BlockPos at = wagon != null ? wagon.blockPosition() : this.blockPosition();

         for (CompoundTag entry : this.stashedEscort) {
            try {
               ResourceLocation id = ResourceLocation.tryParse(entry.getString("Type"));
               if (id == null) {
                  continue;
               }

               EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
               if (type == null) {
                  continue;
               }

               Entity e = type.create(sl);
               if (e instanceof Mob m) {
                  m.load(entry.getCompound("Data"));
                  Vec3 spot = standableNear(
                     sl, at.getX() + 0.5 + (sl.random.nextInt(5) - 2), at.getY(), at.getZ() + 0.5 + (sl.random.nextInt(5) - 2), 2
                  );
                  if (spot == null) {
                     spot = new Vec3(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
                  }

                  m.moveTo(spot.x, spot.y, spot.z, m.getYRot(), 0.0F);
                  sl.addFreshEntity(m);
               } else if (e != null) {
                  e.discard();
               }
            } catch (Throwable ignored) {
            }
         }

         this.stashedEscort.clear();
      }
   }

   /**
    * Each swap may replace a horse, so the stored ids are overwritten with the results.
    */
   private void setHorsesSkeletal(ServerLevel sl, Entity wagon, boolean skeletal) {
      this.horseLeftId = this.swapDraftHorse(sl, wagon, this.horseLeftId, skeletal, true);
      this.horseRightId = this.swapDraftHorse(sl, wagon, this.horseRightId, skeletal, false);
   }

   /**
    * Borrowed horses, and horses already of the wanted kind, are kept. Otherwise the old horse is
    * removed and a new one is spawned at the same spot and yaw and hitched on the same side. If
    * spawning fails, null is returned and that side stays without a horse, since reclaimHorse
    * leaves a null id alone.
    */
   @Nullable
   private UUID swapDraftHorse(ServerLevel sl, Entity wagon, @Nullable UUID current, boolean skeletal, boolean left) {
      Entity old = current != null ? sl.getEntity(current) : null;
      if (old == null) {
         return current;
      } else if (!WagonRig.isBorrowed(old) && WagonRig.isUndeadDraft(old) != skeletal) {
         double x = old.getX();
         double y = old.getY();
         double z = old.getZ();
         float yaw = old.getYRot();
         old.discard();
         AbstractHorse h = WagonRig.spawnDraftHorse(sl, x, y, z, yaw, skeletal);
         if (h == null) {
            return null;
         } else {
            try {
               WagonRig.hitch(wagon, h, left);
            } catch (Throwable ignored) {
            }

            return h.getUUID();
         }
      } else {
         return current;
      }
   }

   private void spillAt(ServerLevel sl, ItemStack s) {
      if (s != null && !s.isEmpty()) {
         // Drops the stack at the coach's feet; null and empty stacks are ignored.
         Containers.dropItemStack(sl, this.getX(), this.getY(), this.getZ(), s);
      }
   }

   /**
    * Returns the live slot stacks, empty ones included, without copying them; tally copies before
    * merging, so nothing here is modified.
    */
   private List<ItemStack> sealedStacks() {
      List<ItemStack> out = new ArrayList<>();

      for (int i = 0; i < this.cargo.getContainerSize(); i++) {
         out.add(this.cargo.getItem(i));
      }

      return out;
   }

   /**
    * Merges stacks that sameCargo treats as alike into one copy carrying the summed count, so a
    * count can exceed a normal stack size. Example: 40 wheat and 30 wheat give a single entry of
    * 70. Null and empty stacks are skipped.
    */
   private static List<ItemStack> tally(List<ItemStack> load) {
      List<ItemStack> out = new ArrayList<>();

      for (ItemStack s : load) {
         if (s != null && !s.isEmpty()) {
            boolean merged = false;

            for (ItemStack t : out) {
               if (sameCargo(t, s)) {
                  t.setCount(t.getCount() + s.getCount());
                  merged = true;
                  break;
               }
            }

            if (!merged) {
               out.add(s.copy());
            }
         }
      }

      return out;
   }

   // Cached component types from the config list, rebuilt when the list instance changes
   private static Set<DataComponentType<?>> ignoredTypes = Set.of();
   private static List<? extends String> ignoredSource;

   private static Set<DataComponentType<?>> ignoredData() {
      List<? extends String> ids = Config.CARGO_CHECK_IGNORED_DATA.get();
      if (ids != ignoredSource) {
         Set<DataComponentType<?>> out = new HashSet<>();

         for (String id : ids) {
            ResourceLocation key = ResourceLocation.tryParse(id);
            DataComponentType<?> type = key == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(key);
            if (type != null) {
               out.add(type);
            }
         }

         ignoredTypes = out;
         ignoredSource = ids;
      }

      return ignoredTypes;
   }

   /**
    * Without strict checking, only the item has to match. With it, equal components match
    * outright, different items never do, and same items with different components match only when
    * every component that differs is in the ignored set. An empty ignored set therefore makes
    * strict checking exact.
    */
   private static boolean sameCargo(ItemStack a, ItemStack b) {
      if (!Config.STRICT_CARGO_CHECK.get()) {
         return ItemStack.isSameItem(a, b);
      } else if (ItemStack.isSameItemSameComponents(a, b)) {
         return true;
      } else if (!ItemStack.isSameItem(a, b)) {
         return false;
      } else {
         Set<DataComponentType<?>> ignored = ignoredData();
         if (ignored.isEmpty()) {
            return false;
         } else {
            DataComponentMap first = a.getComponents();
            DataComponentMap second = b.getComponents();
            Set<DataComponentType<?>> keys = new HashSet<>(first.keySet());
            keys.addAll(second.keySet());

            for (DataComponentType<?> type : keys) {
               if (!ignored.contains(type) && !Objects.equals(first.get(type), second.get(type))) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   /**
    * True when any manifest entry has fewer matching items aboard than it lists; extra cargo never
    * counts as short. Each entry is counted against all of aboard, so one stack can count toward
    * two entries that sameCargo both accepts.
    */
   private static boolean shortOf(List<ItemStack> manifest, List<ItemStack> aboard) {
      for (ItemStack want : manifest) {
         int have = 0;

         for (ItemStack s : aboard) {
            if (sameCargo(s, want)) {
               have += s.getCount();
            }
         }

         if (have < want.getCount()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Stamps the game time of the owner's last interaction; abortForTamper reads it to name the
    * owner as the cause.
    */
   public void noteOwnerTouch(long tick) {
      this.lastOwnerTick = tick;
   }

   /**
    * Records the thief's name and the time for abortForTamper and sets every living loaded guard
    * on them. The message tells the thief whether any guard responded.
    */
   public void onThief(ServerLevel sl, Player thief) {
      this.lastThiefName = thief.getGameProfile().getName();
      this.lastThiefTick = sl.getGameTime();
      boolean any = false;

      for (UUID g : this.guardIds) {
         Entity guard = sl.getEntity(g);
         if (guard instanceof Mob m && m.isAlive()) {
            HywGuards.engage(m, thief);
            any = true;
         }
      }

      thief.displayClientMessage(Component.translatable(any ? "message.caravansconvoys.guards_turn" : "message.caravansconvoys.not_your_caravan").withStyle(ChatFormatting.RED), true);
   }

   /**
    * Runs at most once. With a wagon that has no bed, sealed cargo and payment drop on the ground.
    * With a bed, they go into it, only the overflow drops, and the wagon becomes ownerless,
    * subject to gravity and able to be damaged. Horses go, guards are recalled to home when a
    * wagon remains, and the coach removes itself.
    */
   public void makeDerelict() {
      if (!this.isDerelict()) {
         this.entityData.set(DERELICT, true);
         if (this.level() instanceof ServerLevel sl) {
            Entity wagon = this.wagonId != null ? sl.getEntity(this.wagonId) : null;
            if (wagon != null && !WagonRig.hasCargoBed(wagon)) {
               for (ItemStack s : this.drainSealed()) {
                  this.spillAt(sl, s);
               }

               for (ItemStack s : this.pendingReturn) {
                  this.spillAt(sl, s);
               }

               this.pendingReturn.clear();
            } else if (wagon != null) {
               for (int i = 0; i < this.cargo.getContainerSize(); i++) {
                  ItemStack s = this.cargo.getItem(i);
                  if (!s.isEmpty()) {
                     this.spillAt(sl, WagonRig.depositCargo(wagon, s));
                  }

                  this.cargo.setItem(i, ItemStack.EMPTY);
               }

               for (ItemStack s : this.pendingReturn) {
                  this.spillAt(sl, WagonRig.depositCargo(wagon, s));
               }

               this.pendingReturn.clear();
               WagonRig.setOwner(wagon, null);
               wagon.setNoGravity(false);
               wagon.setInvulnerable(false);
            }

            // wagonGoes is true only when no wagon was found, which affects how borrowed horses
            // are released.
            this.discardHorses(sl, wagon == null);
            this.recallGuards(sl, wagon != null ? this.homePos : null, wagon);
         }

         this.stopRiding();
         this.discard();
      }
   }

   /**
    * Recruits and village guards are always released. On a bandit run only the bandits are
    * released. Otherwise each guard and its mount is removed and its scroll returned: to
    * dockReturn if that is a live non-creative dock, else into the husk wagon with overflow
    * dropped, else through DockRegistry at the guard's or the coach's position.
    */
   void recallGuards(ServerLevel sl, @Nullable BlockPos dockReturn, @Nullable Entity husk) {
      this.releaseRecruits(sl);
      if (this.banditRun) {
         Bandits.release(sl, this.banditIds);
         this.banditIds.clear();
      } else {
         for (UUID id : this.guardIds) {
            Entity g = sl.getEntity(id);
            BlockPos where = g != null ? g.blockPosition() : this.blockPosition();
            this.discardGuardMount(sl, id, g);
            if (g != null) {
               g.discard();
            }

            ItemStack scroll = this.guardScrolls.get(id);
            if (scroll != null && !scroll.isEmpty()) {
               boolean dockAlive = dockReturn != null
                  && sl.getBlockEntity(dockReturn) instanceof CaravanDockBlockEntity
                  && !(sl.getBlockState(dockReturn).getBlock() instanceof CreativeDockBlock);
               if (dockAlive) {
                  DockRegistry.depositToDock(sl, dockReturn, scroll);
               } else if (husk != null) {
                  this.spillAt(sl, WagonRig.depositCargo(husk, scroll));
               } else {
                  DockRegistry.depositToDock(sl, where, scroll);
               }
            }
         }

         this.guardIds.clear();
         this.guardScrolls.clear();
         this.guardMount.clear();
         this.despawnScoutAnchor(sl);
      }
   }

   /**
    * Prefers the vehicle the guard is riding now and falls back to the remembered mount. The
    * coach's own wagon and any other coach are never removed here.
    */
   private void discardGuardMount(ServerLevel sl, UUID id, @Nullable Entity g) {
      Entity mount = g != null && g.isPassenger() ? g.getVehicle() : null;
      if (mount == null) {
         UUID mountId = this.guardMount.get(id);
         if (mountId != null) {
            mount = sl.getEntity(mountId);
         }
      }

      if (mount != null && !mount.getUUID().equals(this.wagonId) && !(mount instanceof WagonCoachEntity)) {
         mount.discard();
      }
   }

   /**
    * Borrowed horses are handed back to WagonRig.release along with wagonGoes; all other horses
    * are removed. Both ids are cleared either way.
    */
   private void discardHorses(ServerLevel sl, boolean wagonGoes) {
      this.dropHorse(sl, this.horseLeftId, wagonGoes);
      this.dropHorse(sl, this.horseRightId, wagonGoes);
      this.horseRightId = null;
      this.horseLeftId = null;
   }

   private void dropHorse(ServerLevel sl, @Nullable UUID id, boolean wagonGoes) {
      if (id != null) {
         Entity horse = sl.getEntity(id);
         if (horse instanceof Mob m && WagonRig.isBorrowed(m)) {
            WagonRig.release(m, wagonGoes);
         } else if (horse != null) {
            horse.discard();
         }
      }
   }

   /**
    * beforeCoachTick is skipped on ticks where SeaRestart.checkPending returns true;
    * afterCoachTick always runs after the main tick.
    */
   @Override
   public void tick() {
      if (!SeaRestart.checkPending(this)) {
         SeaCompat.beforeCoachTick(this);
      }

      this.runTick();
      SeaCompat.afterCoachTick(this);
   }

   private void runTick() {
      // Only the server runs caravan logic, and a derelict coach gets nothing beyond the base mob
      // tick.
      super.tick();
      if (this.level() instanceof ServerLevel sl && !this.isDerelict()) {
         Entity wagon = this.wagonId != null ? sl.getEntity(this.wagonId) : null;
         // A wagon that cannot be found strands the caravan immediately: cargo goes to a dock and
         // the coach is removed.
         if (wagon == null) {
            this.stranded(sl);
         } else {
            // The coach re-mounts its wagon whenever it has dismounted, forcing the ride.
            if (!this.isPassenger()) {
               this.startRiding(wagon, true);
            }

            // Restores the whip whenever the hand is empty. During service the hand holds bread,
            // so this does not replace it then.
            if (this.getMainHandItem().isEmpty()) {
               ItemStack whip = WagonRig.whip();
               if (!whip.isEmpty()) {
                  this.setItemSlot(EquipmentSlot.MAINHAND, whip);
                  this.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
               }
            }

            // Horses, the sea crossing and escorts are all handled before any movement decision on
            // each tick.
            this.snapHorses(sl, wagon);
            this.updateSeaCrossing(sl, wagon);
            if (!this.isSubmerged()) {
               if (this.banditRun) {
                  Bandits.escort(sl, this.banditIds, wagon);
               } else {
                  this.scanThreats(sl, wagon);
                  this.escortGuards(sl, wagon);
                  this.escortRecruits(sl, wagon);
                  this.escortVillageGuards(sl, wagon);
               }
            } else {
               // While submerged the escort is stashed, so the threat list is emptied and
               // holdForFight cannot stop the wagon.
               this.threats.clear();
            }

            // During any leg, loose sealed cargo is pushed into the bed every tick. depositCargo
            // returns whatever did not fit, and that remainder stays in the slot.
            if (this.phase != IDLE && !this.cargo.isEmpty() && WagonRig.hasCargoBed(wagon)) {
               for (int i = 0; i < this.cargo.getContainerSize(); i++) {
                  ItemStack s = this.cargo.getItem(i);
                  if (!s.isEmpty()) {
                     this.cargo.setItem(i, WagonRig.depositCargo(wagon, s));
                  }
               }
            }

            if (this.phase == IDLE) {
               // An idle coach drops its path and does nothing further.
               this.path = null;
            } else if (this.phase == SERVICING) {
               this.serviceTick(sl, wagon);
            } else {
               // The first tally taken on a leg becomes the manifest; any later shortfall counts as tampering
               if (this.phase == OUTBOUND || this.phase == TO_MEET || this.phase == WAIT_MEET) {
                  // Runs every 10 ticks, and immediately when no manifest exists yet. The return
                  // leg (phase 2) is never checked, so goods swapped in at a meet or payment
                  // loaded at the destination never set off an abort.
                  if (this.manifest == null || this.tickCount % 10 == 0) {
                     List<ItemStack> aboard = tally(WagonRig.hasCargoBed(wagon) ? WagonRig.cargoStacks(wagon) : this.sealedStacks());
                     if (this.manifest == null) {
                        this.manifest = aboard;
                     } else if (shortOf(this.manifest, aboard)) {
                        this.abortForTamper(sl);
                        return;
                     }
                  }
               }

               if (this.phase == WAIT_MEET) {
                  this.holdAtMeet(sl, wagon);
               } else {
                  BlockPos target = this.phase == RETURNING ? this.homePos : this.destPos;
                  if (target != null) {
                     // Chunks stay ticketed even while the wagon holds for a fight, so the convoy
                     // does not unload mid-combat.
                     this.keepLoaded(sl, wagon);
                     // While holding for a fight, tripTicks does not advance, so waiting out a
                     // fight does not use up the trip budget.
                     if (!this.holdForFight(wagon)) {
                        this.tripTicks++;
                        // Aims at the next checkpoint while any remain, otherwise at the leg goal.
                        BlockPos legTarget = this.routeIdx < this.legRoute.size() ? this.checkpointTarget(this.legRoute.get(this.routeIdx)) : target;
                        // unstickIfWedged returns true on ticks where it took over (a hop or a
                        // meet arrival), and steering is then skipped.
                        if (!this.unstickIfWedged(sl, wagon, legTarget)) {
                           if (this.phase == TO_MEET) {
                              Entity pw = this.partnerWagon(sl);
                              // On a meet leg, getting within 3 blocks of the partner's wagon
                              // counts as arriving, wherever that happens.
                              if (pw != null && wagon.distanceToSqr(pw.position()) <= MEET_OVERLAP_SQ) {
                                 this.onArrival(sl, wagon, target);
                                 return;
                              }
                           }

                           // All checkpoints passed, so the goal itself is the target.
                           if (this.routeIdx >= this.legRoute.size()) {
                              // Measured at the wagon's own height, so only horizontal distance
                              // counts; within 3 blocks (9.0 squared) the leg has arrived.
                              double d2 = wagon.distanceToSqr(target.getX() + 0.5, wagon.getY(), target.getZ() + 0.5);
                              if (d2 <= ARRIVE_SQ) {
                                 this.onArrival(sl, wagon, target);
                              } else {
                                 // Progress has to improve by more than 0.02 squared blocks to
                                 // reset the stuck count.
                                 if (d2 < this.bestDist2 - 0.02) {
                                    this.bestDist2 = d2;
                                    this.stuckTicks = 0;
                                 } else {
                                    this.stuckTicks++;
                                 }

                                 // Being within 6 blocks (36 squared) and stuck for over 60 ticks
                                 // counts as arrival. Otherwise the wagon drives while both time
                                 // and progress allow; once it runs out, it accepts arrival within
                                 // 16 blocks and gives up farther away. Example: at 10 blocks (d2
                                 // = 100) with tripTicks past the budget, 100 <= 256, so onArrival
                                 // runs.
                                 if (!(d2 <= NEAR_SQ) || this.stuckTicks <= STUCK_LIMIT) {
                                    if (this.tripTicks <= this.tripBudget() && this.stuckTicks <= this.noProgressLimit()) {
                                       this.driveToward(sl, wagon, target, d2);
                                    } else if (d2 <= GIVE_UP_SQ) {
                                       this.onArrival(sl, wagon, target);
                                    } else {
                                       this.giveUpOnLeg(sl);
                                    }
                                 } else {
                                    this.onArrival(sl, wagon, target);
                                 }
                              }
                           } else {
                              // A checkpoint counts as passed within the configured radius; with
                              // radius 4 that means wd2 <= 16. It is also skipped after 120
                              // stalled ticks or once over the trip budget, and past the budget
                              // the remaining checkpoints are then skipped one per tick.
                              double reach = Config.CHECKPOINT_ARRIVE_RADIUS.get();
                              double wd2 = wagon.distanceToSqr(legTarget.getX() + 0.5, wagon.getY(), legTarget.getZ() + 0.5);
                              boolean unreachable = this.stuckTicks > 120 || this.tripTicks > this.tripBudget();
                              if (wd2 <= reach * reach || unreachable) {
                                 // Moving on resets the stall tracking and drops the path, then
                                 // returns without steering for this tick.
                                 this.routeIdx++;
                                 this.path = null;
                                 this.bestDist2 = Double.MAX_VALUE;
                                 this.stuckTicks = 0;
                                 return;
                              }

                              if (wd2 < this.bestDist2 - 0.02) {
                                 this.bestDist2 = wd2;
                                 this.stuckTicks = 0;
                              } else {
                                 this.stuckTicks++;
                              }

                              this.driveToward(sl, wagon, legTarget, wd2);
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Reaching the meet point switches to waiting there; any other arrival goes to arrive, which
    * either services at the dock or vanishes at an endplate.
    */
   void onArrival(ServerLevel sl, Entity wagon, BlockPos target) {
      if (this.phase == TO_MEET) {
         this.phase = WAIT_MEET;
         this.meetTicks = 0;
         this.waitTicks = 0;
         this.path = null;
      } else {
         this.arrive(sl, target);
      }
   }

   /**
    * The wagon coasts to a stop while its chunks stay loaded. With no live, non-derelict partner,
    * the coach heads home with its own goods after 200 ticks. With a partner, the pair counts as
    * together once the partner is waiting too or its wagon is within 8 blocks (64 squared).
    */
   private void holdAtMeet(ServerLevel sl, Entity wagon) {
      this.coast(wagon);
      this.keepLoaded(sl, wagon);
      WagonCoachEntity partner = this.partnerCoachId != null && sl.getEntity(this.partnerCoachId) instanceof WagonCoachEntity pc && pc.isAlive()
            && !pc.isDerelict()
         ? pc
         : null;
      if (partner == null) {
         // The pre-increment means the 201st tick without a partner triggers the refund.
         if (++this.waitTicks > MEET_GRACE) {
            this.refundHome();
         }
      } else {
         boolean together = partner.phase == WAIT_MEET;
         if (!together) {
            Entity pw = partner.wagonEntity(sl);
            together = pw != null && wagon.distanceToSqr(pw.position()) <= MEET_JOIN_SQ;
         }

         if (together) {
            this.meetTicks++;
            // Only the leader performs the swap, so the exchange happens once per pair;
            // performSwap puts the follower on its return leg as well.
            if (this.isMeetLeader(partner) && this.meetTicks >= swapTicks()) {
               this.performSwap(sl, partner);
               return;
            }
         }

         // Any wait beyond meetTimeout, together or not, sends the coach home with whatever it
         // still carries.
         if (++this.waitTicks > this.meetTimeout()) {
            this.refundHome();
         }
      }
   }

   /**
    * At least 1200 ticks, or half the trip budget if that is larger; for example, a budget of 9600
    * gives 4800.
    */
   private int meetTimeout() {
      return Math.max(MEET_TIMEOUT, this.tripBudget() / 2);
   }

   @Nullable
   Entity wagonEntity(ServerLevel sl) {
      return this.wagonId != null ? sl.getEntity(this.wagonId) : null;
   }

   @Nullable
   private Entity partnerWagon(ServerLevel sl) {
      return this.partnerCoachId != null && sl.getEntity(this.partnerCoachId) instanceof WagonCoachEntity pc ? pc.wagonEntity(sl) : null;
   }

   /**
    * Ship wagons are never hopped. A land wagon that moves under 0.03 blocks per tick for 50 ticks
    * is either counted as arrived (on a meet leg with the partner wagon within 8 blocks) or
    * teleported to the first standable spot found by trying ESCAPE_ANGLES around the escape
    * heading. It returns true even when no spot was found.
    */
   private boolean unstickIfWedged(ServerLevel sl, Entity wagon, BlockPos target) {
      if (SeaCompat.isShip(wagon)) {
         return false;
      } else {
         Vec3 pos = wagon.position();
         // 0.0009 is 0.03 squared, so a move shorter than 0.03 blocks counts as standing still.
         boolean still = this.lastWagonPos != null && pos.distanceToSqr(this.lastWagonPos) < 0.0009;
         this.lastWagonPos = pos;
         this.noMoveTicks = still ? this.noMoveTicks + 1 : 0;
         if (this.noMoveTicks < STUCK_KICK) {
            return false;
         } else {
            // The counter resets whatever happens next, so another attempt comes only after a
            // further 50 still ticks.
            this.noMoveTicks = 0;
            if (this.phase == TO_MEET) {
               Entity pw = this.partnerWagon(sl);
               if (pw != null && wagon.distanceToSqr(pw.position()) <= MEET_JOIN_SQ) {
                  this.onArrival(sl, wagon, target);
                  return true;
               }
            }

            Vec3 base = this.escapeDir(sl, wagon, target);
            BlockPos hop = null;

            // Angles alternate sides, widening from straight ahead to directly behind, so the
            // nearest workable direction to the preferred heading wins.
            for (float a : ESCAPE_ANGLES) {
               hop = this.safeHop(sl, pos, rotateY(base, a));
               if (hop != null) {
                  break;
               }
            }

            if (hop != null) {
               wagon.teleportTo(hop.getX() + 0.5, hop.getY(), hop.getZ() + 0.5);
               // The coach rides the wagon and is moved with it. Velocity and speed are zeroed and
               // the path dropped so steering restarts from rest at the new spot.
               this.setPos(hop.getX() + 0.5, hop.getY(), hop.getZ() + 0.5);
               this.publishVelocity(wagon, 0.0, 0.0);
               this.currentSpeed = 0.0;
               this.path = null;
               this.bestDist2 = Double.MAX_VALUE;
            }

            return true;
         }
      }
   }

   /**
    * Rotates in the horizontal plane by deg degrees, and the result always has y of 0. Example:
    * (1, 0, 0) rotated by 90 gives x = 1 * 0 - 0 = 0 and z = 1 * 1 + 0 = 1.
    */
   private static Vec3 rotateY(Vec3 v, float deg) {
      double r = Math.toRadians(deg);
      double c = Math.cos(r);
      double s = Math.sin(r);
      return new Vec3(v.x * c - v.z * s, 0.0, v.x * s + v.z * c);
   }

   /**
    * Points toward the target, or along +X when the wagon is almost on it. When a partner wagon is
    * within 6 blocks, the direction away from it is added and the sum normalized, so the two
    * wagons hop apart rather than deeper into each other.
    */
   private Vec3 escapeDir(ServerLevel sl, Entity wagon, BlockPos target) {
      Vec3 toTarget = new Vec3(target.getX() + 0.5 - wagon.getX(), 0.0, target.getZ() + 0.5 - wagon.getZ());
      Vec3 dir = toTarget.lengthSqr() > 1.0E-4 ? toTarget.normalize() : new Vec3(1.0, 0.0, 0.0);
      Entity pw = this.partnerWagon(sl);
      if (pw != null) {
         Vec3 away = new Vec3(wagon.getX() - pw.getX(), 0.0, wagon.getZ() - pw.getZ());
         if (away.lengthSqr() > 1.0E-4 && away.lengthSqr() < 36.0) {
            dir = dir.add(away.normalize()).normalize();
         }
      }

      return dir;
   }

   /**
    * Tries 4, then 3, then 2 blocks along dir, and at each distance scans columns from 2 above
    * down to 3 below the wagon's block level, returning the first spot with two clear blocks over
    * a solid floor.
    */
   @Nullable
   private BlockPos safeHop(ServerLevel sl, Vec3 from, Vec3 dir) {
      for (int dist = 4; dist >= 2; dist--) {
         int bx = Mth.floor(from.x + dir.x * dist);
         int bz = Mth.floor(from.z + dir.z * dist);

         for (int dy = 2; dy >= -3; dy--) {
            BlockPos c = new BlockPos(bx, Mth.floor(from.y) + dy, bz);
            if (isStandable(sl, c)) {
               return c;
            }
         }
      }

      return null;
   }

   /**
    * Requires the block and the one above it to have no collision shape, and the block below to
    * have one.
    */
   private static boolean isStandable(Level lvl, BlockPos c) {
      return lvl.getBlockState(c).getCollisionShape(lvl, c).isEmpty()
         && lvl.getBlockState(c.above()).getCollisionShape(lvl, c.above()).isEmpty()
         && !lvl.getBlockState(c.below()).getCollisionShape(lvl, c.below()).isEmpty();
   }

   /**
    * Converts the configured seconds to ticks, with a minimum of 1.
    */
   private static int swapTicks() {
      return Math.max(1, Config.MEET_SWAP_SECONDS.get() * 20);
   }

   /**
    * The coach whose home packs to the smaller long value leads. This returns true whenever either
    * home is missing.
    */
   private boolean isMeetLeader(WagonCoachEntity partner) {
      return this.homePos != null && partner.home() != null ? this.homePos.asLong() <= partner.home().asLong() : true;
   }

   /**
    * Both sides' cargo is fully extracted before either is reloaded, so neither side's goods can
    * end up in its own wagon; each coach then starts home with the other's goods, and both owners
    * get the same message.
    */
   private void performSwap(ServerLevel sl, WagonCoachEntity partner) {
      List<ItemStack> mine = this.extractCargo();
      List<ItemStack> theirs = partner.extractCargo();
      this.beginReturnWith(theirs);
      partner.beginReturnWith(mine);
      Component msg = Component.translatable("message.caravansconvoys.swapped").withStyle(ChatFormatting.GREEN);
      this.notifyOwner(sl, msg);
      partner.notifyOwner(sl, msg);
   }

   /**
    * Drains the wagon bed first and then the sealed hold, returning all of it.
    */
   private List<ItemStack> extractCargo() {
      Entity w = this.wagon();
      List<ItemStack> out = new ArrayList<>();
      if (w != null) {
         out.addAll(WagonRig.drainCargo(w));
      }

      out.addAll(this.drainSealed());
      return out;
   }

   /**
    * Loads the goods, drops any payment and the partner, and starts the return leg. resetLeg comes
    * last so the route is planned toward homePos.
    */
   private void beginReturnWith(List<ItemStack> goods) {
      for (ItemStack s : goods) {
         this.loadWagon(s);
      }

      this.pendingReturn.clear();
      this.partnerCoachId = null;
      this.destPos = null;
      this.phase = RETURNING;
      this.resetLeg();
   }

   /**
    * Turns for home keeping whatever is loaded. Pending payment is discarded here, not refunded.
    */
   private void refundHome() {
      this.pendingReturn.clear();
      this.partnerCoachId = null;
      this.destPos = null;
      this.phase = RETURNING;
      this.resetLeg();
   }

   /**
    * Names the owner if they touched the caravan within the last 1200 ticks, otherwise a thief
    * seen within 1200 ticks, otherwise nobody; the owner takes precedence even when a thief was
    * also recent. All stamps are cleared before the trade is called off.
    */
   private void abortForTamper(ServerLevel sl) {
      long now = sl.getGameTime();
      Component message;
      if (this.lastOwnerTick >= 0L && now - this.lastOwnerTick <= 1200L) {
         message = Component.translatable("message.caravansconvoys.skim_abort");
      } else if (this.lastThiefName != null && this.lastThiefTick >= 0L && now - this.lastThiefTick <= 1200L) {
         message = Component.translatable("message.caravansconvoys.skim_abort_thief", this.lastThiefName);
      } else {
         message = Component.translatable("message.caravansconvoys.skim_abort_unknown");
      }

      this.lastOwnerTick = -1L;
      this.lastThiefTick = -1L;
      this.lastThiefName = null;
      this.notifyOwner(sl, message.copy().withStyle(ChatFormatting.RED));
      this.callOffTrade(sl);
   }

   /**
    * A failed return leg counts as arriving home, which still runs the service and unloading
    * there, or goes idle when there is no home. A failed outbound or meet leg calls off the trade.
    */
   private void giveUpOnLeg(ServerLevel sl) {
      this.notifyOwner(sl, Component.translatable("message.caravansconvoys.route_failed").withStyle(ChatFormatting.RED));
      if (this.phase == RETURNING) {
         if (this.homePos != null) {
            this.arrive(sl, this.homePos);
         } else {
            this.phase = IDLE;
            this.destPos = null;
            this.resetLeg();
         }
      } else {
         this.callOffTrade(sl);
      }
   }

   /**
    * With a partner, both coaches turn home with their own goods. Without one, pendingReturn is
    * passed to refundPartner for the destination dock before the coach heads home.
    */
   void callOffTrade(ServerLevel sl) {
      if (this.partnerCoachId != null) {
         if (sl.getEntity(this.partnerCoachId) instanceof WagonCoachEntity pc && pc.isAlive() && !pc.isDerelict()) {
            pc.notifyOwner(sl, Component.translatable("message.caravansconvoys.partner_called_off").withStyle(ChatFormatting.YELLOW));
            pc.refundHome();
         }

         this.refundHome();
      } else {
         if (this.destPos != null) {
            DockRegistry.get(sl).refundPartner(sl, this.destPos, this.pendingReturn);
         }

         this.pendingReturn.clear();
         this.destPos = null;
         this.phase = RETURNING;
         this.resetLeg();
      }
   }

   /**
    * Only reaches an online owner; the text is shown on the action bar.
    */
   private void notifyOwner(ServerLevel sl, Component msg) {
      if (this.owner != null) {
         ServerPlayer p = sl.getServer().getPlayerList().getPlayer(this.owner);
         if (p != null) {
            p.displayClientMessage(msg, true);
         }
      }
   }

   /**
    * Used when the wagon cannot be found; everything is handed over through abandonCaravan before
    * the coach removes itself.
    */
   void stranded(ServerLevel sl) {
      this.abandonCaravan(sl);
      this.discard();
   }

   /**
    * Deposits bed cargo, sealed cargo and payment through DockRegistry at the coach's position,
    * recalls guards toward home, removes the horses and the wagon, and reports the lost wagon to
    * the registry for the home dock and owner.
    */
   private void abandonCaravan(ServerLevel sl) {
      Entity w = this.wagon();
      if (w != null) {
         for (ItemStack s : WagonRig.drainCargo(w)) {
            DockRegistry.depositToDock(sl, this.blockPosition(), s);
         }
      }

      for (int i = 0; i < this.cargo.getContainerSize(); i++) {
         ItemStack s = this.cargo.getItem(i);
         if (!s.isEmpty()) {
            DockRegistry.depositToDock(sl, this.blockPosition(), s);
         }

         this.cargo.setItem(i, ItemStack.EMPTY);
      }

      DockRegistry.depositToDock(sl, this.blockPosition(), this.pendingReturn);
      this.pendingReturn.clear();
      this.recallGuards(sl, this.homePos, null);
      this.discardHorses(sl, true);
      if (this.wagonId != null) {
         Entity lostWagon = sl.getEntity(this.wagonId);
         if (lostWagon instanceof Entity) {
            lostWagon.discard();
         }
      }

      this.wagonId = null;
      DockRegistry.get(sl).onWagonLost(sl, this.homePos, this.owner);
   }

   @Override
   public boolean fireImmune() {
      return true;
   }

   /**
    * Drowning never harms the coach, which matters because it keeps riding while its wagon crosses
    * under water.
    */
   public boolean isInvulnerableTo(DamageSource source) {
      return source.is(DamageTypes.DROWN) ? true : super.isInvulnerableTo(source);
   }

   /**
    * A living, non-derelict coach hands its cargo back before the base death handling; a derelict
    * has already given it up.
    */
   public void die(DamageSource cause) {
      if (this.level() instanceof ServerLevel sl && !this.isDerelict()) {
         this.abandonCaravan(sl);
      }

      super.die(cause);
   }

   /**
    * Ships defer to SeaCompat. Land wagons keep a navigation path only to choose aim points, and
    * steer moves the wagon itself.
    */
   private void driveToward(ServerLevel sl, Entity wagon, BlockPos target, double distToTargetSq) {
      if (SeaCompat.isShip(wagon)) {
         SeaCompat.drive(this, sl, wagon, target);
      } else {
         boolean consumed = this.path != null && this.path.isDone();
         // A path that cannot reach the target and has 10 or fewer nodes left gets its cooldown
         // cut to 20, so it is replanned sooner.
         if (this.path != null && !consumed && this.pathCooldown > 20 && !this.path.canReach() && this.path.getNodeCount() - this.path.getNextNodeIndex() <= 10) {
            this.pathCooldown = 20;
         }

         // A replan is due when the path is used up, when the cooldown runs out, or on a collision
         // once the cooldown has fallen below 156, but plans never come less than 5 ticks apart.
         boolean due = consumed || --this.pathCooldown <= 0 || wagon.horizontalCollision && this.pathCooldown < 156;
         boolean replanned = false;
         if (due && this.tickCount - this.lastPlanTick >= 5) {
            this.path = this.getNavigation().createPath(target, 1);
            this.lastPlanTick = this.tickCount;
            // A failed plan is retried after 20 ticks, while a good one lasts for 160.
            this.pathCooldown = this.path == null ? 20 : 160;
            replanned = true;
         }

         if (Config.DEBUG_ROUTES.get() && replanned) {
            this.logRoute(wagon, target);
         }

         // Without a usable path, the wagon aims straight at the bottom center of the target.
         Vec3 aim = this.path != null && !this.path.isDone() ? this.lookAheadAim(wagon) : null;
         if (aim == null) {
            aim = Vec3.atBottomCenterOf(target);
         }

         // Road centering can shift the aim sideways before steering.
         aim = this.centerOnRoad(wagon, aim);
         this.steer(wagon, aim, distToTargetSq);
      }
   }

   /**
    * Debug logging only: it reports how many path nodes lie on road, whether the path reaches the
    * target, whether the wagon is on road and the flat distance left.
    */
   private void logRoute(Entity wagon, BlockPos target) {
      int total = this.path == null ? 0 : this.path.getNodeCount();
      int onRoad = 0;

      for (int i = 0; i < total; i++) {
         BlockPos p = this.path.getNode(i).asBlockPos();
         if (CaravanNodeEvaluator.isRoadFloor(this.level(), p.getX(), p.getY(), p.getZ())) {
            onRoad++;
         }
      }

      boolean rigOnRoad = CaravanNodeEvaluator.isRoadFloor(
         this.level(), Mth.floor(wagon.getX()), Mth.floor(wagon.getY()), Mth.floor(wagon.getZ())
      );
      boolean reaches;
      try {
         reaches = this.path != null && this.path.canReach();
      } catch (Throwable e) {
         reaches = false;
      }

      LOGGER.info(
         "[cc-route] path={} nodes={} onRoad={}/{} ({}%) reaches={} rigOnRoad={} distToTarget={} phase={}",
         this.path == null ? "NULL" : "ok",
         total,
         onRoad,
         total,
         total == 0 ? 0 : onRoad * 100 / total,
         reaches,
         rigOnRoad,
         Math.round(Math.sqrt(wagon.distanceToSqr(target.getX() + 0.5, wagon.getY(), target.getZ() + 0.5))),
         this.phase
      );
   }

   /**
    * First skips nodes closer than about 1.26 blocks (1.6 squared), then walks forward to the
    * first node at least 3 blocks away, stopping early before a node off the road when the current
    * aim is on road. Returns null once the path is finished.
    */
   @Nullable
   private Vec3 lookAheadAim(Entity wagon) {
      while (!this.path.isDone()) {
         Vec3 n = Vec3.atBottomCenterOf(this.path.getNextNodePos());
         double dx = n.x - wagon.getX();
         double dz = n.z - wagon.getZ();
         if (!(dx * dx + dz * dz < NODE_SQ)) {
            break;
         }

         this.path.advance();
      }

      if (this.path.isDone()) {
         return null;
      } else {
         Vec3 aim = Vec3.atBottomCenterOf(this.path.getNextNodePos());
         int last = this.path.getNodeCount() - 1;

         for (int i = this.path.getNextNodeIndex(); i <= last; i++) {
            BlockPos np = this.path.getNode(i).asBlockPos();
            Vec3 candidate = Vec3.atBottomCenterOf(np);
            boolean candidateOnRoad = CaravanNodeEvaluator.isRoadFloor(this.level(), np.getX(), np.getY(), np.getZ());
            // Keeps the aim on road where possible: a later off-road node is not taken if the aim
            // so far lies on road.
            if (!candidateOnRoad && i > this.path.getNextNodeIndex() && this.aimIsOnRoad(aim)) {
               break;
            }

            aim = candidate;
            double dx = candidate.x - wagon.getX();
            double dz = candidate.z - wagon.getZ();
            if (dx * dx + dz * dz >= LOOKAHEAD_SQ) {
               break;
            }
         }

         return aim;
      }
   }

   /**
    * Used when the wagon is off road. It probes 1 to 3 blocks to each side of the heading at the
    * wagon's level, and at the first distance where exactly one side is road, it pulls the aim 1.2
    * blocks toward that side. If both or neither side are road at every distance, the aim is left
    * unchanged.
    */
   private Vec3 mergeBackOntoRoad(Entity wagon, Vec3 aim, int fx, int fy, int fz) {
      double hx = aim.x - wagon.getX();
      double hz = aim.z - wagon.getZ();
      double hl = Math.sqrt(hx * hx + hz * hz);
      if (hl < 1.0E-4) {
         return aim;
      } else {
         // Unit vector perpendicular to the heading in the horizontal plane.
         double px = -hz / hl;
         double pz = hx / hl;

         for (int i = 1; i <= ROAD_MERGE_REACH; i++) {
            boolean plus = CaravanNodeEvaluator.isRoadFloor(
               this.level(), fx + (int)Math.round(px * i), fy, fz + (int)Math.round(pz * i)
            );
            boolean minus = CaravanNodeEvaluator.isRoadFloor(
               this.level(), fx - (int)Math.round(px * i), fy, fz - (int)Math.round(pz * i)
            );
            if (plus != minus) {
               double dir = plus ? 1.0 : -1.0;
               return aim.add(px * ROAD_MERGE_PULL * dir, 0.0, pz * ROAD_MERGE_PULL * dir);
            }
         }

         return aim;
      }
   }

   private boolean aimIsOnRoad(Vec3 aim) {
      return CaravanNodeEvaluator.isRoadFloor(this.level(), Mth.floor(aim.x), Mth.floor(aim.y), Mth.floor(aim.z));
   }

   /**
    * When on road, counts road blocks up to 4 to each side of the heading. An imbalance of 2 or
    * more shifts the aim 0.25 per block toward the wider side, capped at 0.8. Example: 4 road
    * blocks on one side and 1 on the other give diff 3, a shift of 0.75.
    */
   private Vec3 centerOnRoad(Entity wagon, Vec3 aim) {
      int fx = Mth.floor(wagon.getX());
      int fy = Mth.floor(wagon.getY());
      int fz = Mth.floor(wagon.getZ());
      boolean onRoad = CaravanNodeEvaluator.isRoadFloor(this.level(), fx, fy, fz);
      if (!onRoad) {
         return this.mergeBackOntoRoad(wagon, aim, fx, fy, fz);
      } else {
         double hx = aim.x - wagon.getX();
         double hz = aim.z - wagon.getZ();
         double hl = Math.sqrt(hx * hx + hz * hz);
         if (hl < 1.0E-4) {
            return aim;
         } else {
            double px = -hz / hl;
            double pz = hx / hl;
            int reach = 4;
            int plus = 0;
            int minus = 0;

            for (int i = 1; i <= reach && CaravanNodeEvaluator.isRoadFloor(this.level(), fx + (int)Math.round(px * i), fy, fz + (int)Math.round(pz * i)); i++) {
               plus++;
            }

            for (int i = 1; i <= reach && CaravanNodeEvaluator.isRoadFloor(this.level(), fx - (int)Math.round(px * i), fy, fz - (int)Math.round(pz * i)); i++) {
               minus++;
            }

            int diff = plus - minus;
            if (Math.abs(diff) < 2) {
               return aim;
            } else {
               double shift = Mth.clamp(diff * 0.25, -0.8, 0.8);
               return aim.add(px * shift, 0.0, pz * shift);
            }
         }
      }
   }

   /**
    * Turns the wagon toward aim at most 7 degrees per tick, with no turn under 3 degrees of error.
    * It swerves to a clear heading once the direct heading has been blocked for 2 ticks, and keeps
    * that detour for 14 ticks or until the direct heading has been clear for 6. Speed rises by
    * 0.01 and falls by 0.016 per tick.
    */
   private void steer(Entity wagon, Vec3 aim, double distToTargetSq) {
      double dx = aim.x - wagon.getX();
      double dz = aim.z - wagon.getZ();
      if (dx * dx + dz * dz < 1.0E-4) {
         this.coast(wagon);
      } else {
         float wy = wagon.getYRot();
         // Yaw 0 faces +Z and positive yaw turns toward -X, hence atan2(-dx, dz) converted to
         // degrees.
         float desired = (float)(Mth.atan2(-dx, dz) * 57.29577951308232);
         boolean directClear = this.headingClear(wagon, desired);
         if (directClear) {
            this.clearTicks++;
            this.blockedTicks = 0;
         } else {
            this.blockedTicks++;
            this.clearTicks = 0;
         }

         // While a detour is held, a direct heading that has been clear for 6 ticks ends it early.
         if (this.avoidHold > 0) {
            this.avoidHold--;
            if (directClear && this.clearTicks >= AVOID_RELEASE) {
               this.avoidHold = 0;
            } else if (this.headingClear(wagon, this.avoidYaw)) {
               desired = this.avoidYaw;
            } else {
               // The detour is blocked as well, so a new clear heading is sought, trying the old
               // detour's side first. When nothing within 100 degrees is clear, the wagon coasts
               // and a replan is forced.
               Float clear = this.nearestClearHeading(wagon, desired, this.avoidYaw);
               if (clear == null) {
                  this.coast(wagon);
                  this.pathCooldown = 0;
                  return;
               }

               this.avoidYaw = clear;
               this.avoidHold = AVOID_COMMIT;
               desired = clear;
               // A new detour cuts the path cooldown to at most 6 ticks so the path can catch up
               // with the changed heading.
               this.pathCooldown = Math.min(this.pathCooldown, 6);
            }
         } else if (this.blockedTicks >= AVOID_ENGAGE) {
            // Two consecutive blocked ticks on the direct heading start a detour.
            Float clear = this.nearestClearHeading(wagon, desired, null);
            if (clear == null) {
               this.coast(wagon);
               this.pathCooldown = 0;
               return;
            }

            this.avoidYaw = clear;
            this.avoidHold = AVOID_COMMIT;
            desired = clear;
            this.pathCooldown = Math.min(this.pathCooldown, 6);
         }

         float delta = Mth.wrapDegrees(desired - wy);
         // Error under 3 degrees is ignored so the wagon does not jitter; larger errors turn at
         // most 7 degrees per tick.
         float turn = Math.abs(delta) < TURN_DEADZONE ? 0.0F : Mth.clamp(delta, -TURN_RATE, TURN_RATE);
         float yaw = wy + turn;
         wagon.setYRot(yaw);
         double angleErr = Math.abs((double)Mth.wrapDegrees(desired - yaw));
         boolean onRoad = CaravanNodeEvaluator.isRoadFloor(
            this.level(), Mth.floor(wagon.getX()), Mth.floor(wagon.getY()), Mth.floor(wagon.getZ())
         );
         // The road multiplier applies only on road. Error over 40 degrees stops forward motion so
         // the wagon turns in place, and over 20 degrees slows it to 45%.
         double targetSpeed = onRoad ? CRUISE_SPEED * Config.ROAD_SPEED_MULT.get() : CRUISE_SPEED;
         if (angleErr > 40.0) {
            targetSpeed = 0.0;
         } else if (angleErr > 20.0) {
            targetSpeed *= 0.45;
         }

         // Within 4 blocks of the target, speed scales down linearly but never below 25%; at 2
         // blocks that is 50%.
         double dist = Math.sqrt(distToTargetSq);
         if (dist < 4.0) {
            targetSpeed *= Math.max(0.25, dist / 4.0);
         }

         this.currentSpeed = this.currentSpeed < targetSpeed
            ? Math.min(targetSpeed, this.currentSpeed + ACCEL)
            : Math.max(0.0, this.currentSpeed - 0.016);
         double rad = Math.toRadians(yaw);
         double vx = -Math.sin(rad) * this.currentSpeed;
         double vz = Math.cos(rad) * this.currentSpeed;
         // A fixed downward push of 0.35 each tick keeps the wagon settled on the ground as it
         // moves.
         wagon.move(MoverType.SELF, new Vec3(vx, -0.35, vz));
         // Writing the velocity and setting hasImpulse makes the motion visible to clients, which
         // see the wagon as moving rather than teleporting.
         this.publishVelocity(wagon, vx, vz);
         this.alignDriver(yaw);
      }
   }

   /**
    * Probes at 1.5, 2.5 and 3.5 blocks ahead, at 1.2 and 2.2 blocks above the wagon's base; any
    * collision shape there blocks the heading, and anything lower is not checked.
    */
   private boolean headingClear(Entity wagon, float deg) {
      double rad = Math.toRadians(deg);
      double hx = -Math.sin(rad);
      double hz = Math.cos(rad);
      double baseY = wagon.getY();

      for (double d = 1.5; d <= 3.5; d += 1.0) {
         double px = wagon.getX() + hx * d;
         double pz = wagon.getZ() + hz * d;
         if (solidAt(wagon.level(), px, baseY + 1.2, pz) || solidAt(wagon.level(), px, baseY + 2.2, pz)) {
            return false;
         }
      }

      return true;
   }

   private static boolean solidAt(Level lvl, double x, double y, double z) {
      BlockPos p = BlockPos.containing(x, y, z);
      return !lvl.getBlockState(p).getCollisionShape(lvl, p).isEmpty();
   }

   @Nullable
   private Float nearestClearHeading(Entity wagon, float desired, @Nullable Float bias) {
      // Tries offsets of 20, 40, 60, 80 and 100 degrees, checking the bias side first (the + side
      // when there is no bias). Returns null when all ten headings are blocked.
      boolean plusFirst = bias == null || Mth.wrapDegrees(bias - desired) >= 0.0F;

      for (float off = 20.0F; off <= 100.0F; off += 20.0F) {
         float first = plusFirst ? desired + off : desired - off;
         float second = plusFirst ? desired - off : desired + off;
         if (this.headingClear(wagon, first)) {
            return first;
         }

         if (this.headingClear(wagon, second)) {
            return second;
         }
      }

      return null;
   }

   /**
    * Slows by 0.016 per tick along the current yaw; below 0.001 the velocity is zeroed and the
    * wagon no longer moves.
    */
   private void coast(Entity wagon) {
      this.currentSpeed = Math.max(0.0, this.currentSpeed - 0.016);
      if (this.currentSpeed <= 0.001) {
         this.publishVelocity(wagon, 0.0, 0.0);
      } else {
         double rad = Math.toRadians(wagon.getYRot());
         double vx = -Math.sin(rad) * this.currentSpeed;
         double vz = Math.cos(rad) * this.currentSpeed;
         wagon.move(MoverType.SELF, new Vec3(vx, -0.35, vz));
         this.publishVelocity(wagon, vx, vz);
      }
   }

   private void publishVelocity(Entity wagon, double vx, double vz) {
      wagon.setDeltaMovement(vx, wagon.getDeltaMovement().y, vz);
      wagon.hasImpulse = true;
   }

   /**
    * Keeps the driver's body and head facing the same way as the wagon.
    */
   private void alignDriver(float yaw) {
      this.setYRot(yaw);
      this.yBodyRot = yaw;
      this.setYHeadRot(yaw);
   }

   /**
    * Endplate docks make the caravan vanish. Otherwise service begins, and serviceOutbound is set
    * only when arriving from phase 1, which decides in completeArrival whether to turn for home or
    * go idle.
    */
   private void arrive(ServerLevel sl, BlockPos dock) {
      if (sl.getBlockState(dock).getBlock() instanceof CreativeEndplateBlock) {
         this.vanishAtEndplate(sl);
      } else {
         this.serviceOutbound = this.phase == OUTBOUND;
         this.serviceDockPos = dock;
         this.phase = SERVICING;
         this.serviceTicks = 0;
         this.path = null;
         this.equipBread();
      }
   }

   /**
    * While parked, the wagon is repaired and the coach healed by 0.6 per tick. An outbound cargo
    * check runs every 10 ticks and again on the final service tick, a bite is taken every 16
    * ticks, and completeArrival runs once the configured length has passed.
    */
   private void serviceTick(ServerLevel sl, Entity wagon) {
      this.coast(wagon);
      this.keepLoaded(sl, wagon);
      WagonRig.repairFully(wagon);
      if (this.getHealth() < this.getMaxHealth()) {
         this.heal(0.6F);
      }

      if (this.serviceOutbound && this.manifest != null && (this.serviceTicks % 10 == 0 || this.serviceTicks + 1 >= serviceLength())) {
         List<ItemStack> aboard = tally(WagonRig.hasCargoBed(wagon) ? WagonRig.cargoStacks(wagon) : this.sealedStacks());
         if (shortOf(this.manifest, aboard)) {
            // The service dock is cleared before the trade is called off, so no unloading happens
            // there afterwards.
            this.serviceDockPos = null;
            this.abortForTamper(sl);
            return;
         }
      }

      if (this.serviceTicks % 16 == 8) {
         this.eatBite(sl);
      }

      if (++this.serviceTicks >= serviceLength()) {
         this.completeArrival(sl);
      }
   }

   /**
    * Converts the configured seconds to ticks, with a minimum of 1.
    */
   private static int serviceLength() {
      return Math.max(1, Config.SERVICE_SECONDS.get() * 20);
   }

   /**
    * Outbound: unload at the dock, report the freight to the registry, load the payment and head
    * home. Return: unload at home, top up guards from the home chest, mark the home dock idle and
    * go idle. With no dock recorded, only the phase changes.
    */
   void completeArrival(ServerLevel sl) {
      BlockPos dock = this.serviceDockPos;
      this.equipWhip();
      sl.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.PLAYER_BURP, SoundSource.NEUTRAL, 0.6F, 1.0F);
      this.serviceDockPos = null;
      if (dock == null) {
         this.phase = this.serviceOutbound ? RETURNING : IDLE;
         this.resetLeg();
      } else if (this.serviceOutbound) {
         DockRegistry.get(sl).noteFreightReceived(dock, this.dumpCargo(sl, dock));

         for (ItemStack s : this.pendingReturn) {
            this.loadWagon(s);
         }

         this.pendingReturn.clear();
         this.phase = RETURNING;
         this.resetLeg();
      } else {
         this.dumpCargo(sl, dock);
         this.refillGuards(sl);
         DockRegistry.get(sl).caravanIdle(this.homePos);
         this.phase = IDLE;
         this.destPos = null;
         this.resetLeg();
      }
   }

   /**
    * Visual and sound effects only: an eating sound, bread particles at the mouth and a hand
    * swing.
    */
   private void eatBite(ServerLevel sl) {
      sl.playSound(
         null, this.getX(), this.getY(), this.getZ(), SoundEvents.GENERIC_EAT, SoundSource.NEUTRAL, 0.9F, 0.9F + this.random.nextFloat() * 0.2F
      );
      sl.sendParticles(
         new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.BREAD)),
         this.getX(),
         this.getEyeY() - 0.1,
         this.getZ(),
         5,
         0.1,
         0.1,
         0.1,
         0.02
      );
      this.swing(InteractionHand.MAIN_HAND);
   }

   private void equipBread() {
      this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BREAD));
      this.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
   }

   private void equipWhip() {
      ItemStack whip = WagonRig.whip();
      this.setItemSlot(EquipmentSlot.MAINHAND, whip.isEmpty() ? ItemStack.EMPTY : whip);
      this.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
   }

   /**
    * Forgets dead or unloaded guards along with their scroll and mount, then posts up to ten minus
    * the survivors from the chest next to the home dock, spawning them at the wagon. Creative
    * docks do not consume the chest's scrolls.
    */
   private void refillGuards(ServerLevel sl) {
      this.guardIds.removeIf(id -> {
         boolean alive = sl.getEntity(id) instanceof Mob m && m.isAlive();
         boolean gone = !alive;
         if (gone) {
            this.discardGuardMount(sl, id, sl.getEntity(id));
            this.guardScrolls.remove(id);
            this.guardMount.remove(id);
         }

         return gone;
      });
      int missing = 10 - this.guardIds.size();
      if (missing > 0 && this.homePos != null && sl.getBlockEntity(this.homePos) instanceof CaravanDockBlockEntity be) {
         IItemHandler chest = be.neighborInventory();
         if (chest != null) {
            Entity wagon = this.wagonId != null ? sl.getEntity(this.wagonId) : null;
            BlockPos at = wagon != null ? wagon.blockPosition() : this.blockPosition();
            boolean consume = !(sl.getBlockState(this.homePos).getBlock() instanceof CreativeDockBlock);

            for (HywGuards.Posted p : HywGuards.postGuardsFromChest(sl, chest, at, this.owner, missing, consume)) {
               this.addGuard(p.id(), p.scroll());
            }
         }
      }
   }

   /**
    * Copies are taken before each deposit and returned, so the caller can report exactly what was
    * unloaded from both the bed and the sealed hold.
    */
   private List<ItemStack> dumpCargo(ServerLevel sl, BlockPos dock) {
      List<ItemStack> unloaded = new ArrayList<>();
      Entity w = this.wagon();
      if (w != null) {
         for (ItemStack s : WagonRig.drainCargo(w)) {
            unloaded.add(s.copy());
            DockRegistry.depositToDock(sl, dock, s);
         }
      }

      for (int i = 0; i < this.cargo.getContainerSize(); i++) {
         ItemStack s = this.cargo.getItem(i);
         if (!s.isEmpty()) {
            unloaded.add(s.copy());
            DockRegistry.depositToDock(sl, dock, s);
         }

         this.cargo.setItem(i, ItemStack.EMPTY);
      }

      return unloaded;
   }

   /**
    * Every 20 ticks, or immediately on entering a new chunk, re-adds a region ticket around the
    * wagon's chunk and removes the one from the chunk it left. The scout rally chunk is handled
    * the same way with its own radius, and the 60-tick ticket lifetime covers the gaps between
    * renewals.
    */
   private void keepLoaded(ServerLevel sl, Entity wagon) {
      ChunkPos here = wagon.chunkPosition();
      boolean crossed = !here.equals(this.lastTicketChunk);
      if (--this.ticketCooldown <= 0 || crossed) {
         this.ticketCooldown = 20;
         if (this.lastTicketChunk != null && !this.lastTicketChunk.equals(here)) {
            this.unticketChunk(sl, this.lastTicketChunk, Config.CHUNK_TICKET_RADIUS.get());
         }

         this.lastTicketChunk = here;
         this.ticketChunk(sl, wagon.blockPosition(), Config.CHUNK_TICKET_RADIUS.get());
         // Removes the old rally ticket when the rally point moved to another chunk or was
         // cleared.
         ChunkPos rally = this.scoutRally == null ? null : new ChunkPos(BlockPos.containing(this.scoutRally.x, this.scoutRally.y, this.scoutRally.z));
         if (this.lastRallyChunk != null && !this.lastRallyChunk.equals(rally)) {
            this.unticketChunk(sl, this.lastRallyChunk, Config.SCOUT_TICKET_RADIUS.get());
         }

         this.lastRallyChunk = rally;
         if (rally != null) {
            this.ticketChunk(sl, rally.getWorldPosition(), Config.SCOUT_TICKET_RADIUS.get());
         }
      }
   }

   /**
    * A radius of 0 disables tickets, so both adding and removing skip it.
    */
   private void unticketChunk(ServerLevel sl, ChunkPos cp, int radius) {
      if (radius > 0) {
         sl.getChunkSource().removeRegionTicket(CARAVAN_TICKET, cp, radius, cp);
      }
   }

   /**
    * Land wagons only: lost horses are reclaimed first, then both present horses are placed at
    * their shafts.
    */
   private void snapHorses(ServerLevel sl, Entity wagon) {
      if (!SeaCompat.isShip(wagon)) {
         this.horseLeftId = this.reclaimHorse(sl, wagon, this.horseLeftId, true);
         this.horseRightId = this.reclaimHorse(sl, wagon, this.horseRightId, false);
         if (this.horseLeftId != null && sl.getEntity(this.horseLeftId) instanceof Mob l) {
            WagonRig.snapHorse(wagon, l, true);
         }

         if (this.horseRightId != null && sl.getEntity(this.horseRightId) instanceof Mob r) {
            WagonRig.snapHorse(wagon, r, false);
         }
      }
   }

   /**
    * A horse id that does not resolve is tolerated. On every 5th missing tick a replacement is
    * sought near the shaft, and from 60 missing ticks, with the entities there loaded, a fresh
    * horse of the right kind is spawned. A resolved or null id resets the counter.
    */
   @Nullable
   private UUID reclaimHorse(ServerLevel sl, Entity wagon, @Nullable UUID id, boolean left) {
      if (id != null && sl.getEntity(id) == null) {
         int missing;
         if (left) {
            missing = ++this.missingLeft;
         } else {
            missing = ++this.missingRight;
         }

         if (missing % 5 != 0) {
            return id;
         } else {
            Vec3 at = WagonRig.shaftPoint(wagon, left);
            if (at == null) {
               return id;
            } else {
               AbstractHorse h = WagonRig.findReplacement(sl, at);
               if (h == null) {
                  // Spawning waits until the horse has been missing at least 60 ticks and the
                  // shaft chunk's entities are loaded, so a horse that is merely not loaded yet is
                  // not replaced.
                  if (missing < 60 || !sl.areEntitiesLoaded(ChunkPos.asLong(BlockPos.containing(at)))) {
                     return id;
                  }

                  WagonRig.clearRefused(sl, at);
                  h = WagonRig.spawnDraftHorse(sl, at.x, at.y, at.z, wagon.getYRot(), this.isSubmerged());
                  if (h == null) {
                     return id;
                  }
               }

               // The replacement is made undead when the coach is submerged, hitched on the same
               // side and marked as a bandit rig horse when the wagon is one.
               WagonRig.prepareDraft(h, this.isSubmerged());
               WagonRig.hitch(wagon, h, left);
               if (Bandits.isRig(wagon)) {
                  Bandits.markRig(h);
               }

               if (left) {
                  this.missingLeft = 0;
               } else {
                  this.missingRight = 0;
               }

               return h.getUUID();
            }
         }
      } else {
         if (left) {
            this.missingLeft = 0;
         } else {
            this.missingRight = 0;
         }

         return id;
      }
   }

   /**
    * Clears the point when the wagon is nearly stopped (speed at most 0.02). Otherwise the point
    * is chosen again when it is missing, closer than 22 blocks, or no longer ahead within 60
    * degrees.
    */
   private void updateScoutRally(ServerLevel sl, Entity wagon) {
      if (this.currentSpeed <= 0.02) {
         this.scoutRally = null;
      } else {
         double rad = Math.toRadians(wagon.getYRot());
         double fx = -Math.sin(rad);
         double fz = Math.cos(rad);
         boolean rebound = this.scoutRally == null;
         if (!rebound) {
            double dx = this.scoutRally.x - wagon.getX();
            double dz = this.scoutRally.z - wagon.getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            // Being ahead within 60 degrees means the forward component is at least half the
            // distance, since cos 60 is 0.5.
            if (d < SCOUT_REBOUND) {
               rebound = true;
            } else if (dx * fx + dz * fz < d * 0.5) {
               rebound = true;
            }
         }

         if (rebound) {
            // The chunk 42 blocks ahead is ticketed before the ground search, so farGround can
            // find it loaded.
            this.ticketChunk(
               sl,
               BlockPos.containing(wagon.getX() + fx * SCOUT_LEAD, wagon.getY(), wagon.getZ() + fz * SCOUT_LEAD),
               Config.SCOUT_TICKET_RADIUS.get()
            );

            // Looks for ground 42, 34, 26 and then 18 blocks ahead, keeping the farthest that
            // works.
            for (double lead = SCOUT_LEAD; lead >= 14.0; lead -= 8.0) {
               Vec3 v = this.farGround(sl, wagon.getX() + fx * lead, wagon.getZ() + fz * lead, 3);
               if (v != null) {
                  this.scoutRally = v;
                  return;
               }
            }

            // The fallback near 14 blocks ahead is used only when there is no point at all;
            // otherwise the old point is kept.
            if (this.scoutRally == null) {
               this.scoutRally = this.resolveGuardSpot(sl, wagon, 3, wagon.getX() + fx * 14.0, wagon.getZ() + fz * 14.0);
            }
         }
      }
   }

   /**
    * Returns null for unloaded chunks. Otherwise it tries the motion-blocking surface height and
    * up to 3 blocks below it.
    */
   @Nullable
   private Vec3 farGround(ServerLevel sl, double x, double z, int headroom) {
      int bx = Mth.floor(x);
      int bz = Mth.floor(z);
      if (!sl.hasChunk(bx >> 4, bz >> 4)) {
         return null;
      } else {
         int gy = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);

         for (int dy = 0; dy >= -3; dy--) {
            BlockPos c = new BlockPos(bx, gy + dy, bz);
            if (hasFloorAndHeadroom(sl, c, headroom)) {
               return new Vec3(bx + 0.5, c.getY(), bz + 0.5);
            }
         }

         return null;
      }
   }

   private void ticketChunk(ServerLevel sl, BlockPos pos, int radius) {
      if (radius > 0) {
         ChunkPos cp = new ChunkPos(pos);
         sl.getChunkSource().addRegionTicket(CARAVAN_TICKET, cp, radius, cp);
      }
   }

   /**
    * Dead threats are pruned every tick. Every 5 ticks the list is rebuilt, but only when some
    * escort exists, from hostile mobs within 20 blocks sideways and 6 up or down, plus unexpired
    * aggressors within 30 blocks.
    */
   private void scanThreats(ServerLevel sl, Entity wagon) {
      this.threats.removeIf(m -> !m.isAlive());
      if (--this.threatScan <= 0) {
         this.threatScan = 5;
         this.threats.clear();
         if (!this.guardIds.isEmpty() || !this.recruitIds.isEmpty() || !this.villageGuardIds.isEmpty()) {
            this.threats.addAll(sl.getEntitiesOfClass(Mob.class, wagon.getBoundingBox().inflate(THREAT_RADIUS, THREAT_HEIGHT, THREAT_RADIUS), this::isThreat));
            if (!this.aggressors.isEmpty()) {
               long now = sl.getGameTime();
               double reach = 30.0;
               // Expired, unloaded or dead aggressors are forgotten, as are players in creative or
               // spectator mode.
               this.aggressors.entrySet().removeIf(en -> {
                  if (en.getValue() <= now) {
                     return true;
                  } else {
                     if (sl.getEntity(en.getKey()) instanceof LivingEntity foe && foe.isAlive()) {
                        if (foe instanceof Player p && (p.isCreative() || p.isSpectator())) {
                           return true;
                        } else {
                           if (foe.distanceToSqr(wagon) <= reach * reach && !this.threats.contains(foe)) {
                              this.threats.add(foe);
                           }

                           return false;
                        }
                     } else {
                        return true;
                     }
                  }
               });
            }
         }
      }
   }

   /**
    * Friendly means the coach itself, any of its escorts, its owner, or a mob that the guard,
    * recruit or village guard integration reports as owned by that same owner.
    */
   private boolean friendly(LivingEntity e) {
      UUID id = e.getUUID();
      if (id.equals(this.getUUID()) || this.guardIds.contains(id) || this.banditIds.contains(id) || this.recruitIds.contains(id) || this.villageGuardIds.contains(id)) {
         return true;
      } else {
         return this.owner == null
            ? false
            : (
               this.owner.equals(id)
                  ? true
                  : this.owner.equals(HywGuards.ownerUuid(e))
                     || this.owner.equals(RecruitsCompat.ownerUuid(e))
                     || this.owner.equals(VillageGuardsCompat.ownerUuid(e))
            );
      }
   }

   public boolean escorts(UUID id) {
      return this.guardIds.contains(id);
   }

   /**
    * Only mobs marked Enemy count, and never other coaches or this coach's own escorts. A mob
    * owned by the caravan's owner through an integration is spared; the first integration that
    * reports an owner decides.
    */
   private boolean isThreat(Mob m) {
      if (m.isAlive() && !(m instanceof WagonCoachEntity)) {
         if (!(m instanceof Enemy)) {
            return false;
         } else if (!this.guardIds.contains(m.getUUID())
            && !this.banditIds.contains(m.getUUID())
            && !this.recruitIds.contains(m.getUUID())
            && !this.villageGuardIds.contains(m.getUUID())) {
            UUID theirs = HywGuards.ownerUuid(m);
            if (theirs == null) {
               theirs = RecruitsCompat.ownerUuid(m);
            }

            if (theirs == null) {
               theirs = VillageGuardsCompat.ownerUuid(m);
            }

            return this.owner == null || theirs == null || !this.owner.equals(theirs);
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Nearest living threat to the given escort by squared distance, or null.
    */
   @Nullable
   private LivingEntity nearestThreat(Entity g) {
      LivingEntity best = null;
      double bestD = Double.MAX_VALUE;

      for (LivingEntity m : this.threats) {
         if (m.isAlive()) {
            double d = m.distanceToSqr(g.position());
            if (d < bestD) {
               bestD = d;
               best = m;
            }
         }
      }

      return best;
   }

   /**
    * Applies only when there are guards, recruits or village guards and this is not a bandit run.
    * Any threat within 14 blocks (196 squared) stops the wagon for up to 1200 consecutive ticks,
    * after which it drives on while the threat stays; the count resets once no threat is near.
    */
   private boolean holdForFight(Entity wagon) {
      if (!this.banditRun && (!this.guardIds.isEmpty() || !this.recruitIds.isEmpty() || !this.villageGuardIds.isEmpty())) {
         boolean close = false;

         for (LivingEntity m : this.threats) {
            if (m.isAlive() && m.distanceToSqr(wagon.position()) <= 196.0) {
               close = true;
               break;
            }
         }

         if (!close) {
            this.combatHold = 0;
            return false;
         } else if (++this.combatHold > COMBAT_HOLD_MAX) {
            return false;
         } else {
            this.coast(wagon);
            return true;
         }
      } else {
         this.combatHold = 0;
         return false;
      }
   }

   /**
    * Called when something harms the caravan. The foe is recorded for 600 ticks and added to the
    * threats, then idle recruits, village guards and guards are set on it; escorts already busy
    * with a live target keep it.
    */
   public void alarm(ServerLevel sl, @Nullable LivingEntity foe) {
      if (!this.banditRun && foe != null && foe.isAlive() && !(foe instanceof WagonCoachEntity) && !this.friendly(foe)) {
         if (foe instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return;
         }

         this.aggressors.put(foe.getUUID(), sl.getGameTime() + AGGRESSOR_TICKS);
         if (!this.threats.contains(foe)) {
            this.threats.add(foe);
         }

         for (UUID id : this.recruitIds) {
            if (sl.getEntity(id) instanceof Mob r && r.isAlive() && r.getTarget() == null) {
               r.setTarget(foe);
            }
         }

         for (UUID id : this.villageGuardIds) {
            if (sl.getEntity(id) instanceof Mob v && v.isAlive() && VillageGuardsCompat.target(v) == null) {
               VillageGuardsCompat.engage(v, foe);
            }
         }

         for (UUID id : this.guardIds) {
            if (sl.getEntity(id) instanceof Mob guard
               && guard.isAlive()
               && !HywGuards.hasLiveTarget(guard)) {
               HywGuards.stopFollowing(guard);
               HywGuards.engage(guard, foe);
               this.guardEngaged.add(id);
            }
         }
      }
   }

   public int recruitCount() {
      return this.recruitIds.size() + this.villageGuardIds.size();
   }

   /**
    * Prunes dead or unloaded ids, then fills the room left under the configured maximum. Recruits
    * come first (when that integration is present), then village guards near the dock that belong
    * to the owner and are not guarding another live coach. Returns how many joined.
    */
   public int enlistRecruits(ServerLevel sl, BlockPos dock) {
      if (!this.banditRun && this.owner != null) {
         this.recruitIds.removeIf(id -> {
            return !(sl.getEntity(id) instanceof Mob mob) || !mob.isAlive();
         });
         this.villageGuardIds.removeIf(id -> {
            return !(sl.getEntity(id) instanceof Mob mob) || !mob.isAlive();
         });
         int room = Config.RECRUIT_ESCORT_MAX.get() - this.recruitCount();
         if (room <= 0) {
            return 0;
         } else {
            int joined = 0;
            int radius = Config.RECRUIT_ENLIST_RADIUS.get();
            if (RecruitsCompat.present()) {
               for (Mob m : RecruitsCompat.nearbyFor(sl, dock, this.owner, radius, this::recruitBusyElsewhere)) {
                  if (joined >= room) {
                     break;
                  }

                  // A recruit joins only when RecruitsCompat.protect accepts this coach as its
                  // ward.
                  if (!this.recruitIds.contains(m.getUUID()) && RecruitsCompat.protect(m, this.getUUID())) {
                     this.recruitIds.add(m.getUUID());
                     joined++;
                  }
               }
            }

            for (Mob m : VillageGuardsCompat.nearbyFor(sl, dock, this.owner, radius, this::villageGuardBusyElsewhere)) {
               if (joined >= room) {
                  break;
               }

               if (!this.villageGuardIds.contains(m.getUUID()) && VillageGuardsCompat.protect(m, this.getUUID())) {
                  this.villageGuardIds.add(m.getUUID());
                  joined++;
               }
            }

            return joined;
         }
      } else {
         return 0;
      }
   }

   /**
    * Counts as busy only when it protects another coach that is loaded, alive and not derelict; a
    * ward that no longer exists frees it.
    */
   private boolean villageGuardBusyElsewhere(Mob m) {
      UUID ward = VillageGuardsCompat.protecting(m);
      if (ward != null && !ward.equals(this.getUUID())) {
         return this.level() instanceof ServerLevel sl
               && sl.getEntity(ward) instanceof WagonCoachEntity other
               && other.isAlive()
               && !other.isDerelict()
            ? true
            : false;
      } else {
         return false;
      }
   }

   /**
    * Runs every 10 ticks. Unloaded guards are kept, dead ones dropped, and guards that were
    * reclaimed or now protect something else are released and dropped.
    */
   private void escortVillageGuards(ServerLevel sl, Entity wagon) {
      if (!this.villageGuardIds.isEmpty() && this.tickCount % 10 == 0) {
         Iterator<UUID> it = this.villageGuardIds.iterator();

         while (it.hasNext()) {
            UUID id = it.next();
            if (!(sl.getEntity(id) instanceof Mob v)) {
               continue;
            } else if (!v.isAlive()) {
               it.remove();
            } else if (!VillageGuardsCompat.reclaimed(v) && this.getUUID().equals(VillageGuardsCompat.protecting(v))) {
               double d2 = v.distanceToSqr(wagon);
               LivingEntity current = VillageGuardsCompat.target(v);
               // A guard targeting something friendly is disengaged first.
               if (current != null && this.friendly(current)) {
                  VillageGuardsCompat.disengage(v);
                  current = null;
               }

               if (current != null && current.isAlive()) {
                  // A chase is allowed while the foe is within 20 blocks of the wagon or is a
                  // recorded aggressor, or while the guard itself is within 24 blocks. Otherwise
                  // the guard is disengaged and teleported back beside the wagon.
                  boolean nearConvoy = current.distanceToSqr(wagon) <= 400.0 || this.aggressors.containsKey(current.getUUID());
                  if (nearConvoy || d2 <= VILLAGE_GUARD_LEASH_SQ) {
                     continue;
                  }

                  VillageGuardsCompat.disengage(v);
                  Vec3 spot = standableNear(sl, wagon.getX(), wagon.getY(), wagon.getZ(), 2);
                  if (spot != null) {
                     v.getRootVehicle().teleportTo(spot.x, spot.y, spot.z);
                     v.getNavigation().stop();
                  }
                  continue;
               }

               // Idle guards attack the nearest threat, teleport back beyond 40 blocks, and are
               // told to keep up beyond 6.
               LivingEntity foe = this.nearestThreat(v);
               if (foe != null) {
                  VillageGuardsCompat.engage(v, foe);
                  continue;
               }

               if (d2 > 1600.0) {
                  Vec3 spot = standableNear(sl, wagon.getX(), wagon.getY(), wagon.getZ(), 2);
                  if (spot != null) {
                     v.getRootVehicle().teleportTo(spot.x, spot.y, spot.z);
                     v.getNavigation().stop();
                  }
                  continue;
               }

               if (d2 > VILLAGE_GUARD_KEEP_SQ) {
                  VillageGuardsCompat.keepUp(v, wagon, 0.9);
               }
               continue;
            } else {
               VillageGuardsCompat.release(v);
               it.remove();
            }
         }
      }
   }

   /**
    * Same rule as for village guards: busy only while protecting another live, non-derelict coach.
    */
   private boolean recruitBusyElsewhere(Mob m) {
      UUID ward = RecruitsCompat.protecting(m);
      if (ward != null && !ward.equals(this.getUUID())) {
         return this.level() instanceof ServerLevel sl
               && sl.getEntity(ward) instanceof WagonCoachEntity other
               && other.isAlive()
               && !other.isDerelict()
            ? true
            : false;
      } else {
         return false;
      }
   }

   /**
    * Runs every 10 ticks. Busy recruits are left alone, idle ones attack the nearest threat, and
    * those more than 40 blocks away are teleported beside the wagon.
    */
   private void escortRecruits(ServerLevel sl, Entity wagon) {
      if (!this.recruitIds.isEmpty() && this.tickCount % 10 == 0) {
         Iterator<UUID> it = this.recruitIds.iterator();

         while (it.hasNext()) {
            UUID id = it.next();
            if (!(sl.getEntity(id) instanceof Mob r)) {
               continue;
            } else if (!r.isAlive()) {
               it.remove();
            } else {
               UUID ward = RecruitsCompat.protecting(r);
               if (ward != null && ward.equals(this.getUUID())) {
                  LivingEntity current = r.getTarget();
                  if (current != null && current.isAlive()) {
                     continue;
                  }

                  LivingEntity foe = this.nearestThreat(r);
                  if (foe != null) {
                     r.setTarget(foe);
                     continue;
                  }

                  if (r.distanceToSqr(wagon) > RECRUIT_CATCHUP_SQ) {
                     Vec3 spot = standableNear(sl, wagon.getX(), wagon.getY(), wagon.getZ(), 2);
                     if (spot != null) {
                        r.getRootVehicle().teleportTo(spot.x, spot.y, spot.z);
                        r.getNavigation().stop();
                     }
                  }
               } else {
                  // A recruit whose ward is no longer this coach is simply forgotten, without
                  // being released.
                  it.remove();
               }
            }
         }
      }
   }

   /**
    * Releases every loaded, living recruit and village guard and empties both lists.
    */
   private void releaseRecruits(ServerLevel sl) {
      for (UUID id : this.recruitIds) {
         if (sl.getEntity(id) instanceof Mob r && r.isAlive()) {
            RecruitsCompat.release(r);
         }
      }

      this.recruitIds.clear();

      for (UUID id : this.villageGuardIds) {
         if (sl.getEntity(id) instanceof Mob v && v.isAlive()) {
            VillageGuardsCompat.release(v);
         }
      }

      this.villageGuardIds.clear();
   }

   /**
    * Ship wagons skip guard handling. Guards with a live target are marked engaged. Idle guards
    * attack the nearest threat, with engage re-sent every 10 ticks. With no threat, a guard
    * leaving a fight is disengaged and then follows either the coach or the scout anchor.
    */
   private void escortGuards(ServerLevel sl, Entity wagon) {
      if (!SeaCompat.isShip(wagon)) {
         if (this.guardIds.isEmpty()) {
            this.despawnScoutAnchor(sl);
         } else {
            boolean reassert = this.tickCount % 10 == 0;
            boolean unbind = this.tickCount % 10 == 0;
            this.updateScoutRally(sl, wagon);
            LivingEntity scoutAnchor = this.scoutAnchorEntity(sl);
            int total = this.guardIds.size();
            // Roughly a quarter of the guards stay close to the coach; the rest follow the scout point ahead
            int closeCount = Math.max(1, Math.round(total * 0.25F));

            // With 10 guards, closeCount is round(2.5) = 3, so indices 0 to 2 stay with the coach
            // and 3 to 9 scout; a single guard always stays close.
            for (int i = 0; i < this.guardIds.size(); i++) {
               UUID id = this.guardIds.get(i);
               if (sl.getEntity(id) instanceof Mob g && g.isAlive()) {
                  // Any vehicle other than the wagon is remembered, so recall or stashing can
                  // remove it with the guard.
                  if (g.isPassenger() && g.getVehicle() != null && !g.getVehicle().getUUID().equals(this.wagonId)) {
                     this.guardMount.put(id, g.getVehicle().getUUID());
                  }

                  // Only while no threats exist does the guard get resistControl, every 10 ticks.
                  if (unbind && this.threats.isEmpty() && !HywGuards.hasLiveTarget(g)) {
                     HywGuards.resistControl(g);
                  }

                  if (HywGuards.hasLiveTarget(g)) {
                     if (this.guardEngaged.add(id)) {
                        HywGuards.stopFollowing(g);
                     }
                  } else {
                     LivingEntity foe = this.nearestThreat(g);
                     if (foe != null) {
                        if (this.guardEngaged.add(id) || reassert) {
                           HywGuards.stopFollowing(g);
                           HywGuards.engage(g, foe);
                        }
                     } else {
                        if (this.guardEngaged.remove(id)) {
                           HywGuards.disengage(g);
                        }

                        // Scouts follow the coach instead whenever there is no anchor stand.
                        boolean scouting = i >= closeCount && scoutAnchor != null;
                        Entity followTarget = scouting ? scoutAnchor : this;
                        // The follow order is re-sent every 10 ticks, or immediately when the
                        // guard follows something else.
                        if (reassert || HywGuards.followTargetOf(g) != followTarget) {
                           HywGuards.followEntity(g, (LivingEntity)followTarget);
                        }
                     }
                  }
               } else {
                  this.guardEngaged.remove(id);
               }
            }
         }
      }
   }

   /**
    * Reuses the loaded, living anchor stand or spawns a new invisible, invulnerable, silent,
    * gravity-free marker stand; either way it is moved to the rally point on each call. With no
    * rally point, the stand is removed.
    */
   @Nullable
   private LivingEntity scoutAnchorEntity(ServerLevel sl) {
      if (this.scoutRally == null) {
         this.despawnScoutAnchor(sl);
         return null;
      } else {
         ArmorStand stand;
         if ((this.scoutAnchorId != null ? sl.getEntity(this.scoutAnchorId) : null) instanceof ArmorStand found && found.isAlive()) {
            stand = found;
         } else {
            stand = new ArmorStand(EntityType.ARMOR_STAND, sl);
            // Marker and NoBasePlate are applied through the stand's own save-data reader before
            // it is added to the world.
            CompoundTag marker = new CompoundTag();
            marker.putBoolean("Marker", true);
            marker.putBoolean("NoBasePlate", true);
            stand.readAdditionalSaveData(marker);
            stand.setInvisible(true);
            stand.setInvulnerable(true);
            stand.setNoGravity(true);
            stand.setSilent(true);
            stand.setCustomName(Component.translatable("entity.caravansconvoys.scout_point"));
            stand.moveTo(this.scoutRally.x, this.scoutRally.y, this.scoutRally.z, 0.0F, 0.0F);
            sl.addFreshEntity(stand);
            this.scoutAnchorId = stand.getUUID();
         }

         stand.setPos(this.scoutRally.x, this.scoutRally.y, this.scoutRally.z);
         return stand;
      }
   }

   /**
    * Removes the anchor stand if loaded and always forgets its id.
    */
   private void despawnScoutAnchor(ServerLevel sl) {
      if (this.scoutAnchorId != null) {
         Entity a = sl.getEntity(this.scoutAnchorId);
         if (a != null) {
            a.discard();
         }

         this.scoutAnchorId = null;
      }
   }

   /**
    * Tries the spot itself, then 8 directions at 1 and then 2 blocks around it; returns null if
    * none has standing room.
    */
   @Nullable
   private Vec3 resolveGuardSpot(ServerLevel sl, Entity wagon, int headroom, double tx, double tz) {
      Vec3 v = standableNear(sl, tx, wagon.getY(), tz, headroom);
      if (v != null) {
         return v;
      } else {
         for (int r = 1; r <= 2; r++) {
            for (int a = 0; a < 8; a++) {
               double ang = a * Math.PI / 4.0;
               v = standableNear(sl, tx + Math.cos(ang) * r, wagon.getY(), tz + Math.sin(ang) * r, headroom);
               if (v != null) {
                  return v;
               }
            }
         }

         return null;
      }
   }

   /**
    * Scans one column from 2 above to 3 below baseY and returns the block center of the first
    * position with a solid floor and the requested number of clear blocks.
    */
   @Nullable
   private static Vec3 standableNear(ServerLevel sl, double x, double baseY, double z, int headroom) {
      int bx = Mth.floor(x);
      int bz = Mth.floor(z);
      int by = Mth.floor(baseY);

      for (int dy = 2; dy >= -3; dy--) {
         BlockPos c = new BlockPos(bx, by + dy, bz);
         if (hasFloorAndHeadroom(sl, c, headroom)) {
            return new Vec3(bx + 0.5, c.getY(), bz + 0.5);
         }
      }

      return null;
   }

   /**
    * The floor is the block below c; headroom counts clear blocks starting at c itself.
    */
   private static boolean hasFloorAndHeadroom(Level lvl, BlockPos c, int headroom) {
      if (lvl.getBlockState(c.below()).getCollisionShape(lvl, c.below()).isEmpty()) {
         return false;
      } else {
         for (int h = 0; h < headroom; h++) {
            BlockPos p = c.above(h);
            if (!lvl.getBlockState(p).getCollisionShape(lvl, p).isEmpty()) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * On the client this always reports success. On the server the owner only gets a hint, while
    * anyone else makes every loaded guard engage them.
    */
   public InteractionResult mobInteract(Player player, InteractionHand hand) {
      if (this.level().isClientSide) {
         return InteractionResult.SUCCESS;
      } else {
         boolean isOwner = this.owner != null && this.owner.equals(player.getUUID());
         if (isOwner) {
            player.displayClientMessage(Component.translatable("message.caravansconvoys.sneak_to_view"), true);
            return InteractionResult.CONSUME;
         } else {
            if (this.level() instanceof ServerLevel sl) {
               for (UUID g : this.guardIds) {
                  if (sl.getEntity(g) instanceof Mob m) {
                     HywGuards.engage(m, player);
                  }
               }
            }

            player.displayClientMessage(Component.translatable("message.caravansconvoys.not_your_caravan"), true);
            return InteractionResult.CONSUME;
         }
      }
   }

   public boolean removeWhenFarAway(double d) {
      return false;
   }

   public boolean isPushable() {
      return false;
   }

   /**
    * Fields are written only when set, and readAdditionalSaveData treats a missing key as null or
    * empty.
    */
   public void addAdditionalSaveData(CompoundTag tag) {
      super.addAdditionalSaveData(tag);
      if (this.owner != null) {
         tag.putUUID("Owner", this.owner);
      }

      if (this.homePos != null) {
         tag.putLong("Home", this.homePos.asLong());
      }

      if (this.destPos != null) {
         tag.putLong("Dest", this.destPos.asLong());
      }

      tag.putInt("Phase", this.phase);
      tag.putBoolean("Derelict", this.isDerelict());
      tag.putInt("Skin", this.skin());
      if (this.manifest != null) {
         ListTag man = new ListTag();

         for (ItemStack s : this.manifest) {
            CompoundTag e = new CompoundTag();
            // Each manifest entry stores the item with count 1 and its real count under N, because
            // a tallied count can exceed a single stack.
            e.put("Item", s.copyWithCount(1).save(this.registryAccess()));
            e.putInt("N", s.getCount());
            man.add(e);
         }

         tag.put("Manifest", man);
      }

      // The checkpoint route and its index are saved so a reloaded coach continues from the same
      // checkpoint instead of replanning.
      long[] route = new long[this.legRoute.size()];

      for (int i = 0; i < this.legRoute.size(); i++) {
         route[i] = this.legRoute.get(i).asLong();
      }

      tag.putLongArray("LegRoute", route);
      tag.putInt("RouteIdx", this.routeIdx);
      tag.putBoolean("BanditRun", this.banditRun);
      tag.putBoolean("Submerged", this.isSubmerged());
      ListTag stash = new ListTag();
      // Stashed escorts are saved as their raw compounds so an under-water crossing survives a
      // reload.
      stash.addAll(this.stashedEscort);
      tag.put("StashedEscort", stash);
      ListTag bandits = new ListTag();

      for (UUID id : this.banditIds) {
         CompoundTag t = new CompoundTag();
         t.putUUID("Id", id);
         bandits.add(t);
      }

      tag.put("Bandits", bandits);
      ListTag recruits = new ListTag();

      for (UUID id : this.recruitIds) {
         CompoundTag t = new CompoundTag();
         t.putUUID("Id", id);
         recruits.add(t);
      }

      tag.put("Recruits", recruits);
      ListTag villageGuards = new ListTag();

      for (UUID id : this.villageGuardIds) {
         CompoundTag t = new CompoundTag();
         t.putUUID("Id", id);
         villageGuards.add(t);
      }

      tag.put("VillageGuards", villageGuards);
      tag.putInt("ServiceTicks", this.serviceTicks);
      tag.putBoolean("ServiceOutbound", this.serviceOutbound);
      if (this.serviceDockPos != null) {
         tag.putLong("ServiceDock", this.serviceDockPos.asLong());
      }

      // Only non-empty payment stacks are written, and the list is omitted entirely when there are
      // none.
      tag.put("Cargo", this.cargo.createTag(this.registryAccess()));
      ListTag ret = new ListTag();

      for (ItemStack s : this.pendingReturn) {
         if (!s.isEmpty()) {
            ret.add(s.save(this.registryAccess()));
         }
      }

      if (!ret.isEmpty()) {
         tag.put("ReturnList", ret);
      }

      if (this.wagonId != null) {
         tag.putUUID("Wagon", this.wagonId);
      }

      if (this.horseLeftId != null) {
         tag.putUUID("HorseL", this.horseLeftId);
      }

      if (this.horseRightId != null) {
         tag.putUUID("HorseR", this.horseRightId);
      }

      if (this.partnerCoachId != null) {
         tag.putUUID("Partner", this.partnerCoachId);
      }

      if (this.scoutAnchorId != null) {
         tag.putUUID("ScoutAnchor", this.scoutAnchorId);
      }

      ListTag guards = new ListTag();

      for (UUID g : this.guardIds) {
         CompoundTag e = new CompoundTag();
         e.putUUID("Id", g);
         ItemStack sc = this.guardScrolls.get(g);
         if (sc != null && !sc.isEmpty()) {
            e.put("Scroll", sc.save(this.registryAccess()));
         }

         guards.add(e);
      }

      tag.put("Guards", guards);
   }

   /**
    * Missing keys read as zero, false, null or empty lists. Ids refer to entities that may not be
    * loaded yet, and every lookup elsewhere tolerates a null result.
    */
   public void readAdditionalSaveData(CompoundTag tag) {
      super.readAdditionalSaveData(tag);
      this.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
      this.homePos = tag.contains("Home") ? BlockPos.of(tag.getLong("Home")) : null;
      this.destPos = tag.contains("Dest") ? BlockPos.of(tag.getLong("Dest")) : null;
      this.phase = tag.getInt("Phase");
      this.entityData.set(DERELICT, tag.getBoolean("Derelict"));
      this.entityData.set(SKIN, tag.getInt("Skin"));
      // The manifest is rebuilt with each saved count reapplied from N; entries whose item fails
      // to parse are skipped.
      this.manifest = null;
      if (tag.contains("Manifest")) {
         this.manifest = new ArrayList<>();
         ListTag man = tag.getList("Manifest", Tag.TAG_COMPOUND);

         for (int i = 0; i < man.size(); i++) {
            CompoundTag e = man.getCompound(i);
            ItemStack s = ItemStack.parseOptional(this.registryAccess(), e.getCompound("Item"));
            if (!s.isEmpty()) {
               s.setCount(e.getInt("N"));
               this.manifest.add(s);
            }
         }
      }

      this.legRoute.clear();

      for (long l : tag.getLongArray("LegRoute")) {
         this.legRoute.add(BlockPos.of(l));
      }

      this.routeIdx = tag.getInt("RouteIdx");
      this.banditRun = tag.getBoolean("BanditRun");
      this.entityData.set(SUBMERGED, tag.getBoolean("Submerged"));
      this.stashedEscort.clear();
      ListTag stash = tag.getList("StashedEscort", Tag.TAG_COMPOUND);

      for (int i = 0; i < stash.size(); i++) {
         this.stashedEscort.add(stash.getCompound(i));
      }

      this.banditIds.clear();
      ListTag bandits = tag.getList("Bandits", Tag.TAG_COMPOUND);

      for (int i = 0; i < bandits.size(); i++) {
         if (bandits.getCompound(i).hasUUID("Id")) {
            this.banditIds.add(bandits.getCompound(i).getUUID("Id"));
         }
      }

      this.recruitIds.clear();
      ListTag recruits = tag.getList("Recruits", Tag.TAG_COMPOUND);

      for (int i = 0; i < recruits.size(); i++) {
         if (recruits.getCompound(i).hasUUID("Id")) {
            this.recruitIds.add(recruits.getCompound(i).getUUID("Id"));
         }
      }

      this.villageGuardIds.clear();
      ListTag villageGuards = tag.getList("VillageGuards", Tag.TAG_COMPOUND);

      for (int i = 0; i < villageGuards.size(); i++) {
         if (villageGuards.getCompound(i).hasUUID("Id")) {
            this.villageGuardIds.add(villageGuards.getCompound(i).getUUID("Id"));
         }
      }

      this.serviceTicks = tag.getInt("ServiceTicks");
      this.serviceOutbound = tag.getBoolean("ServiceOutbound");
      this.serviceDockPos = tag.contains("ServiceDock") ? BlockPos.of(tag.getLong("ServiceDock")) : null;
      if (tag.contains("Cargo")) {
         // The sealed hold is restored only when the key is present; otherwise it keeps its
         // current contents.
         this.cargo.fromTag(tag.getList("Cargo", Tag.TAG_COMPOUND), this.registryAccess());
      }

      this.pendingReturn.clear();
      ListTag ret = tag.getList("ReturnList", Tag.TAG_COMPOUND);

      for (int i = 0; i < ret.size(); i++) {
         ItemStack s = ItemStack.parseOptional(this.registryAccess(), ret.getCompound(i));
         if (!s.isEmpty()) {
            this.pendingReturn.add(s);
         }
      }

      // A single stack under Return is also accepted and merged into pendingReturn.
      if (tag.contains("Return")) {
         ItemStack old = ItemStack.parseOptional(this.registryAccess(), tag.getCompound("Return"));
         if (!old.isEmpty()) {
            DockRegistry.addStack(this.pendingReturn, old);
         }
      }

      this.wagonId = tag.hasUUID("Wagon") ? tag.getUUID("Wagon") : null;
      this.horseLeftId = tag.hasUUID("HorseL") ? tag.getUUID("HorseL") : null;
      this.horseRightId = tag.hasUUID("HorseR") ? tag.getUUID("HorseR") : null;
      this.partnerCoachId = tag.hasUUID("Partner") ? tag.getUUID("Partner") : null;
      this.scoutAnchorId = tag.hasUUID("ScoutAnchor") ? tag.getUUID("ScoutAnchor") : null;
      // Guards and their scrolls are rebuilt together; guardMount is not saved, so mounts are
      // remembered again as escortGuards sees guards riding.
      this.guardIds.clear();
      this.guardScrolls.clear();
      ListTag guards = tag.getList("Guards", Tag.TAG_COMPOUND);

      for (int i = 0; i < guards.size(); i++) {
         CompoundTag e = guards.getCompound(i);
         if (e.hasUUID("Id")) {
            UUID id = e.getUUID("Id");
            this.guardIds.add(id);
            if (e.contains("Scroll")) {
               ItemStack sc = ItemStack.parseOptional(this.registryAccess(), e.getCompound("Scroll"));
               if (!sc.isEmpty()) {
                  this.guardScrolls.put(id, sc);
               }
            }
         }
      }
   }
}
