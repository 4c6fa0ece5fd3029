// Stand-in for Minecraft's Entity (caravansconvoys test host): position, rotation, box, UUID, tags, riding, block-colliding move with step-up, NBT and removal.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    private AABB bb;
    private EntityDimensions dimensions;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hasImpulse;
    public boolean noPhysics;
    private boolean onGround;
    public int tickCount;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private final Set<String> tags = new HashSet<>();
    @Nullable
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable
    private Entity vehicle;
    @Nullable
    private RemovalReason removalReason;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean invisible;
    private boolean shiftKeyDown;
    @Nullable
    private Component customName;
    private boolean customNameVisible;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    // ---- identity and world ----

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    @Nullable
    public MinecraftServer getServer() {
        return level instanceof ServerLevel sl ? sl.getServer() : null;
    }

    /**
     * All entities share one static DamageSources, whatever their level; vanilla returns the
     * damage sources of the entity's own level.
     */
    public DamageSources damageSources() { return DAMAGE_SOURCES; }

    /** NeoForge's persistent data compound, saved with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- position and rotation ----

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public Vec3 position() { return position; }

    public BlockPos blockPosition() { return blockPosition; }

    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition); }

    public double getEyeY() { return position.y + getEyeHeight(); }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = Mth.clamp(xRot % 360.0F, -90.0F, 90.0F);
    }

    public void setYHeadRot(float yHeadRot) {}

    public void setYBodyRot(float yBodyRot) {}

    public void setPosRaw(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        this.bb = makeBoundingBox();
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void setOldPosAndRot() {
        this.xo = getX();
        this.yo = getY();
        this.zo = getZ();
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }

    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }

    /** Server teleport: moves the entity and re-seats its passengers. */
    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
        for (Entity p : getPassengers()) positionRider(p);
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public boolean onGround() { return onGround; }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    // ---- size ----

    public EntityDimensions getDimensions() { return dimensions; }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public float getEyeHeight() { return dimensions.eyeHeight(); }

    public AABB getBoundingBox() { return bb; }

    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }

    /** Sets new dimensions (e.g. a marker armor stand) and rebuilds the box. */
    protected void setDimensions(EntityDimensions dimensions) {
        this.dimensions = dimensions;
        this.bb = makeBoundingBox();
    }

    // ---- movement ----

    /** How high a blocked horizontal move may step up; stands in for jumping too. */
    public float maxUpStep() { return 1.0F; }

    /**
     * Moves by the vector against the level's block collision shapes, axis by axis (y, x, z). A horizontal
     * move blocked while on (or landing on) the ground retries one step higher, up to maxUpStep().
     */
    public void move(MoverType type, Vec3 motion) {
        if (noPhysics) {
            setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
            return;
        }
        // Only block collision shapes are checked, and the MoverType argument is ignored; vanilla
        // also collides with entity hitboxes and the world border, and handles piston moves
        // through MoverType.
        AABB box = getBoundingBox();
        List<AABB> walls = collisionBoxes(box.expandTowards(motion.x, motion.y, motion.z).inflate(1.0E-7));
        Vec3 moved = collide(box, motion, walls);
        boolean blockedX = moved.x != motion.x, blockedZ = moved.z != motion.z;
        boolean landed = motion.y < 0.0 && moved.y != motion.y;
        // maxUpStep() defaults to 1.0 here for every entity, so even non-living ones step up a
        // full block; vanilla's base Entity returns 0, and living entities use their step height
        // attribute, which is 0.6 by default.
        float step = maxUpStep();
        if (step > 0.0F && (blockedX || blockedZ) && (onGround || landed)) {
            List<AABB> stepWalls = collisionBoxes(box.expandTowards(motion.x, step, motion.z).inflate(1.0E-7));
            Vec3 up = collide(box, new Vec3(0.0, step, 0.0), stepWalls);
            AABB raised = box.move(up);
            Vec3 across = collide(raised, new Vec3(motion.x, 0.0, motion.z), stepWalls);
            AABB shifted = raised.move(across);
            Vec3 down = collide(shifted, new Vec3(0.0, -up.y + Math.min(0.0, motion.y), 0.0),
                    collisionBoxes(shifted.expandTowards(0.0, -up.y + Math.min(0.0, motion.y), 0.0).inflate(1.0E-7)));
            Vec3 stepped = new Vec3(across.x, up.y + down.y, across.z);
            if (stepped.horizontalDistanceSqr() > moved.horizontalDistanceSqr() + 1.0E-7) moved = stepped;
        }
        setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
        this.horizontalCollision = moved.x != motion.x || moved.z != motion.z;
        this.verticalCollision = moved.y != motion.y;
        this.onGround = verticalCollision && motion.y < 0.0;
        if (moved.x != motion.x || moved.z != motion.z || moved.y != motion.y) {
            setDeltaMovement(moved.x != motion.x ? 0.0 : deltaMovement.x, moved.y != motion.y ? 0.0 : deltaMovement.y,
                    moved.z != motion.z ? 0.0 : deltaMovement.z);
        }
    }

    /** World boxes of every block collision shape touching the area. */
    protected List<AABB> collisionBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        if (level == null) return out;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(area.minX); x <= Mth.floor(area.maxX); x++) {
            for (int y = Mth.floor(area.minY) - 1; y <= Mth.floor(area.maxY); y++) {
                for (int z = Mth.floor(area.minZ); z <= Mth.floor(area.maxZ); z++) {
                    p.set(x, y, z);
                    BlockState state = level.getBlockState(p);
                    VoxelShape shape = state.getCollisionShape(level, p);
                    if (shape.isEmpty()) continue;
                    for (AABB b : shape.toAabbs()) {
                        AABB w = b.move(x, y, z);
                        if (w.intersects(area)) out.add(w);
                    }
                }
            }
        }
        return out;
    }

    private static Vec3 collide(AABB box, Vec3 motion, List<AABB> walls) {
        double dy = motion.y;
        for (AABB w : walls) dy = clipY(w, box, dy);
        box = box.move(0.0, dy, 0.0);
        double dx = motion.x;
        for (AABB w : walls) dx = clipX(w, box, dx);
        box = box.move(dx, 0.0, 0.0);
        double dz = motion.z;
        for (AABB w : walls) dz = clipZ(w, box, dz);
        return new Vec3(dx, dy, dz);
    }

    private static final double EPS = 1.0E-7;

    private static boolean overlaps(double aMin, double aMax, double bMin, double bMax) {
        return aMax > bMin + EPS && aMin < bMax - EPS;
    }

    private static double clipX(AABB w, AABB b, double d) {
        if (!overlaps(b.minY, b.maxY, w.minY, w.maxY) || !overlaps(b.minZ, b.maxZ, w.minZ, w.maxZ)) return d;
        if (d > 0.0 && b.maxX <= w.minX + EPS) return Math.min(d, w.minX - b.maxX);
        if (d < 0.0 && b.minX >= w.maxX - EPS) return Math.max(d, w.maxX - b.minX);
        return d;
    }

    private static double clipY(AABB w, AABB b, double d) {
        if (!overlaps(b.minX, b.maxX, w.minX, w.maxX) || !overlaps(b.minZ, b.maxZ, w.minZ, w.maxZ)) return d;
        if (d > 0.0 && b.maxY <= w.minY + EPS) return Math.min(d, w.minY - b.maxY);
        if (d < 0.0 && b.minY >= w.maxY - EPS) return Math.max(d, w.maxY - b.minY);
        return d;
    }

    private static double clipZ(AABB w, AABB b, double d) {
        if (!overlaps(b.minX, b.maxX, w.minX, w.maxX) || !overlaps(b.minY, b.maxY, w.minY, w.maxY)) return d;
        if (d > 0.0 && b.maxZ <= w.minZ + EPS) return Math.min(d, w.minZ - b.maxZ);
        if (d < 0.0 && b.minZ >= w.maxZ - EPS) return Math.max(d, w.maxZ - b.minZ);
        return d;
    }

    // ---- ticking ----

    /** The level counts tickCount and saves old position before calling this; the base does nothing more. */
    public void tick() {
        baseTick();
    }

    /**
     * baseTick() does nothing here; vanilla's baseTick updates fire ticks, fluid state and portal
     * handling.
     */
    public void baseTick() {}

    /** A passenger's tick: tick as usual, then the vehicle seats it. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    // ---- riding ----

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity e = vehicle; e != null; e = e.vehicle) {
            if (e.vehicle == this) return false;
        }
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (isPassenger()) stopRiding();
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true)).isCanceled()) return false;
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }

    /**
     * Only the shift key is checked; vanilla also refuses to ride while a boarding cooldown is
     * running.
     */
    protected boolean canRide(Entity vehicle) { return !isShiftKeyDown(); }

    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use startRiding to add a passenger");
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }

    public void stopRiding() { removeVehicle(); }

    public void removeVehicle() {
        if (vehicle == null) return;
        Entity old = vehicle;
        if (!old.isRemoved() && NeoForge.EVENT_BUS.post(new EntityMountEvent(this, old, level, false)).isCanceled()) return;
        this.vehicle = null;
        old.removePassenger(this);
    }

    public void ejectPassengers() {
        for (Entity p : new ArrayList<>(passengers)) p.stopRiding();
    }

    public boolean isPassenger() { return vehicle != null; }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    @Nullable
    public Entity getVehicle() { return vehicle; }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    public List<Entity> getPassengers() { return Collections.unmodifiableList(new ArrayList<>(passengers)); }

    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }

    /** Seats the passenger: this entity's riding position minus the passenger's own vehicle attachment point. */
    public void positionRider(Entity passenger) {
        if (!hasPassenger(passenger)) return;
        Vec3 seat = getPassengerRidingPosition(passenger);
        Vec3 offset = passenger.getVehicleAttachmentPoint(this);
        passenger.setPos(seat.x - offset.x, seat.y - offset.y, seat.z - offset.z);
    }

    /** Where a passenger sits, in world space: on top of this entity's box by default. */
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position.add(0.0, getBbHeight(), 0.0);
    }

    /** The point of this entity that is placed on the vehicle's seat (relative to its feet). */
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }

    // ---- removal ----

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }

        public boolean shouldSave() { return save; }
    }

    public void kill() { remove(RemovalReason.KILLED); }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    /** Marks removed, leaves its vehicle, drops its passengers and tells the level. */
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        ejectPassengers();
        if (level != null) level.onEntityRemoved(this);
    }

    public boolean isRemoved() { return removalReason != null; }

    @Nullable
    public RemovalReason getRemovalReason() { return removalReason; }

    public boolean isAlive() { return !isRemoved(); }

    // ---- flags ----

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    /**
     * Crouching is just the shift-key flag here; vanilla reports it from the entity's pose being
     * CROUCHING.
     */
    public boolean isCrouching() { return shiftKeyDown; }

    public boolean isSpectator() { return false; }

    public boolean fireImmune() { return type.fireImmune(); }

    public boolean isPickable() { return false; }

    // ---- names ----

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() { return type.getDescription(); }

    public Component getDisplayName() { return getName(); }

    @Nullable
    public Component getCustomName() { return customName; }

    public void setCustomName(@Nullable Component name) { this.customName = name; }

    // ---- tags ----

    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public boolean removeTag(String tag) { return tags.remove(tag); }

    // ---- interaction and damage ----

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** Base entities take no damage; they only refuse what they are invulnerable to. */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        if (isRemoved()) return true;
        boolean creative = source.getEntity() instanceof Player p && p.isCreative();
        // Fall-damage immunity by entity type tag is not checked; vanilla also makes is_fall
        // damage ineffective against types in the fall_damage_immune tag.
        if (invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && !creative) return true;
        return fireImmune() && source.is(DamageTypeTags.IS_FIRE);
    }

    // ---- NBT ----

    /** Writes "id" and the rest; false (nothing written) for removed entities or unregistered types. */
    public boolean save(CompoundTag tag) {
        String id = getEncodeId();
        if (id == null || isRemoved() && !removalReason.shouldSave()) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    @Nullable
    public String getEncodeId() {
        ResourceLocation key = EntityType.getKey(type);
        return key == null ? null : key.toString();
    }

    /**
     * Passengers are not written; vanilla's saveWithoutId also stores a Passengers list of each
     * rider's data.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot));
        rot.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // CustomName is stored as the name's plain string, and load reads it back as a literal;
        // vanilla stores and parses it as a JSON text component, so styling is lost here.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (rot.size() == 2) {
            setYRot(rot.getFloat(0));
            setXRot(rot.getFloat(1));
        }
        setOldPosAndRot();
        this.onGround = tag.getBoolean("OnGround");
        this.invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) this.uuid = tag.getUUID("UUID");
        this.customName = tag.contains("CustomName", Tag.TAG_STRING) ? Component.literal(tag.getString("CustomName")) : null;
        this.customNameVisible = tag.getBoolean("CustomNameVisible");
        this.silent = tag.getBoolean("Silent");
        this.noGravity = tag.getBoolean("NoGravity");
        if (tag.contains("Tags", Tag.TAG_LIST)) {
            tags.clear();
            ListTag list = tag.getList("Tags", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    @Override
    public String toString() {
        String name = EntityType.getKey(type) == null ? getClass().getSimpleName() : EntityType.getKey(type).toString();
        return name + "[" + uuid + " @ " + String.format("%.2f, %.2f, %.2f", getX(), getY(), getZ()) + (isRemoved() ? ", removed" : "") + "]";
    }
}
