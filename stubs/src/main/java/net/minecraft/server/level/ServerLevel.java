// Stand-in for Minecraft's ServerLevel (caravansconvoys test host): the server's level; ticks block entity tickers and entities, and saves/loads itself as NBT.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private static final String VEHICLE_KEY = "StandinVehicle";

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(null, registryAccess());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerLevel getLevel() { return this; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    /**
     * Always true here, whereas Minecraft checks whether the entities of that chunk are loaded.
     */
    public boolean areEntitiesLoaded(long chunkPos) { return true; }

    @Nullable
    public Entity getEntity(UUID id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }

    /** No particles in the stand-in; answers how many would have been sent to players. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // Always 0 here, even with players present; Minecraft returns how many players the
        // particle packet reached.
        return 0;
    }

    /* ------------------------------------------------------------------ ticking */

    /** One game tick: time, block entity tickers, then each root entity and (via rideTick) its riders. */
    public void tick() {
        // Runs no weather, scheduled or random block ticks, or chunk ticking, unlike Minecraft's
        // tick, which also takes a BooleanSupplier.
        gameTime++;
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (state.getBlock() instanceof EntityBlock eb) tickBlockEntity(eb, state, be.getType(), be);
        }
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e.isRemoved() || e.isPassenger()) continue;
            e.setOldPosAndRot();
            e.tickCount++;
            e.tick();
            tickPassengers(e);
        }
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e.isRemoved()) onEntityRemoved(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(EntityBlock block, BlockState state, BlockEntityType<T> type, BlockEntity be) {
        BlockEntityTicker<T> ticker = block.getTicker(this, state, type);
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, (T) be);
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity rider : new ArrayList<>(vehicle.getPassengers())) {
            if (rider.isRemoved() || rider.getVehicle() != vehicle) continue;
            rider.setOldPosAndRot();
            rider.tickCount++;
            rider.rideTick();
            tickPassengers(rider);
        }
    }

    /* ------------------------------------------------------------------ save / load */

    /** The whole level as NBT: set blocks, block entities, entities (players excepted), time and saved data. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("GameTime", gameTime);
        ListTag blockList = new ListTag();
        for (var e : blocks.long2ObjectEntrySet()) {
            CompoundTag b = new CompoundTag();
            b.putLong("Pos", e.getLongKey());
            b.putString("Block", BuiltInRegistries.BLOCK.getKey(e.getValue().getBlock()).toString());
            blockList.add(b);
        }
        tag.put("Blocks", blockList);
        ListTag beList = new ListTag();
        for (BlockEntity be : blockEntities.values()) {
            if (!be.isRemoved()) beList.add(be.saveWithFullMetadata(registryAccess()));
        }
        tag.put("BlockEntities", beList);
        ListTag entityList = new ListTag();
        for (Entity e : entities.values()) {
            if (e.isRemoved() || e instanceof Player) continue;
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
            if (id == null) continue;
            CompoundTag et = e.saveWithoutId(new CompoundTag());
            // Riders are saved as separate entries carrying their vehicle's UUID under
            // VEHICLE_KEY, whereas Minecraft nests them in the vehicle's Passengers list; a player
            // vehicle is not recorded at all.
            et.remove("Passengers");
            et.putString("id", id.toString());
            Entity vehicle = e.getVehicle();
            if (vehicle != null && !(vehicle instanceof Player)) et.putUUID(VEHICLE_KEY, vehicle.getUUID());
            entityList.add(et);
        }
        tag.put("Entities", entityList);
        tag.put("Data", dataStorage.save());
        return tag;
    }

    /** Replaces this level's contents with a saved tag (no block hooks run; entities post EntityJoinLevelEvent as loaded from disk). */
    public void load(@Nullable CompoundTag tag) {
        if (tag == null) return;
        clearWorld();
        gameTime = tag.getLong("GameTime");
        ListTag blockList = tag.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag b = blockList.getCompound(i);
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(b.getString("Block")));
            // Only the block id is stored, so each block comes back in its default state and loses
            // any properties it had.
            if (block != null) putBlockRaw(BlockPos.of(b.getLong("Pos")), block.defaultBlockState());
        }
        ListTag beList = tag.getList("BlockEntities", Tag.TAG_COMPOUND);
        for (int i = 0; i < beList.size(); i++) {
            CompoundTag bt = beList.getCompound(i);
            BlockPos pos = new BlockPos(bt.getInt("x"), bt.getInt("y"), bt.getInt("z"));
            BlockEntity be = BlockEntity.loadStatic(pos, getBlockState(pos), bt, registryAccess());
            if (be != null) setBlockEntity(be);
        }
        dataStorage = new DimensionDataStorage(tag.getCompound("Data"), registryAccess());
        ListTag entityList = tag.getList("Entities", Tag.TAG_COMPOUND);
        Map<Entity, UUID> riding = new HashMap<>();
        for (int i = 0; i < entityList.size(); i++) {
            CompoundTag et = entityList.getCompound(i);
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(et.getString("id")));
            Entity e = type == null ? null : type.create(this);
            if (e == null) continue;
            e.load(et);
            if (et.hasUUID(VEHICLE_KEY)) riding.put(e, et.getUUID(VEHICLE_KEY));
            addEntity(e, true);
        }
        riding.forEach((rider, vehicleId) -> {
            Entity vehicle = getEntity(vehicleId);
            if (vehicle != null && getEntity(rider.getUUID()) == rider) rider.startRiding(vehicle, true);
        });
    }
}
