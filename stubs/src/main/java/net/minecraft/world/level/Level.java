// Stand-in for Minecraft's Level (caravansconvoys test host): a flat world (stone below y=64, air above) holding set blocks, block entities and entities.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    /** Blocks below this height are stone unless set; this height and above are air. */
    public static final int GROUND_Y = 64;
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;

    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;

    protected final Long2ObjectMap<BlockState> blocks = new Long2ObjectLinkedOpenHashMap<>();
    protected final Long2ObjectMap<BlockEntity> blockEntities = new Long2ObjectLinkedOpenHashMap<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;
    private int highestSetY = GROUND_Y - 1;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return isClientSide; }
    @Override public RandomSource getRandom() { return random; }
    public long getGameTime() { return gameTime; }
    /**
     * Always empty here, unlike Minecraft, where a level gives its loaded data-driven registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    @Override
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < MIN_Y || pos.getY() >= MAX_Y;
    }

    /* ------------------------------------------------------------------ blocks */

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this gives plain air, unlike Minecraft, which gives void air.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState set = blocks.get(pos.asLong());
        if (set != null) return set;
        return (pos.getY() < GROUND_Y ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Replaces the block: the old state's onRemove (its default drops the block entity when the
     * block changes), then the new state is stored, its onPlace runs and an EntityBlock gets a
     * fresh block entity. The flags are accepted and ignored.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        old.onRemove(this, pos, state, false);
        blocks.put(pos.asLong(), state);
        if (!state.isAir()) highestSetY = Math.max(highestSetY, pos.getY());
        state.onPlace(this, pos, old, false);
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity existing = blockEntities.get(pos.asLong());
            if (existing == null || existing.isRemoved()) {
                BlockEntity be = eb.newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else {
                existing.setBlockState(state);
            }
        }
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    /** Breaks the block; with dropBlock its item is dropped at the block (no loot tables here). */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && !isClientSide && state.getBlock().asItem() != Items.AIR) {
            Containers.dropItemStack(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    new ItemStack(state.getBlock().asItem()));
        }
        // Always leaves air, unlike Minecraft, which leaves the block's fluid behind, so a
        // waterlogged block turns to water; no break particles or sound either.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
    }

    /** y of the first position above the highest block that counts for the given kind. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = Math.max(highestSetY, GROUND_Y); y >= MIN_Y; y--) {
            if (type.isOpaque(getBlockState(m.set(x, y, z)))) return y + 1;
        }
        return MIN_Y;
    }

    /**
     * Every position inside the build height counts as loaded, and every chunk as present, unlike
     * Minecraft, which checks whether the chunk is actually loaded.
     */
    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    /* ------------------------------------------------------------------ block entities */

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos.asLong());
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(BlockEntity be) {
        BlockEntity old = blockEntities.put(be.getBlockPos().asLong(), be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.asLong());
        if (be != null) be.setRemoved();
    }

    /** NeoForge's block capability lookup: the capability asks the block (entity) at pos. */
    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> cap, BlockPos pos, @Nullable C context) {
        return cap.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    /* ------------------------------------------------------------------ entities */

    /** Puts a new entity into the level after posting EntityJoinLevelEvent (a cancelled event keeps it out). */
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity, false);
    }

    protected boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity.isRemoved()) return false;
        Entity present = entities.get(entity.getUUID());
        if (present != null && !present.isRemoved()) return false;
        EntityJoinLevelEvent event = new EntityJoinLevelEvent(entity, this, loadedFromDisk);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /** Called when an entity is removed (discard etc.): drops it, posts EntityLeaveLevelEvent and ejects its riders. */
    public void onEntityRemoved(Entity entity) {
        if (entities.get(entity.getUUID()) != entity) return;
        entities.remove(entity.getUUID());
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        entity.ejectPassengers();
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public abstract List<? extends Player> players();

    /* ------------------------------------------------------------------ effects (none in the stand-in) */

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /**
     * Does nothing, as does the overload above; Minecraft's server level sends sounds to nearby
     * players.
     */
    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
    }

    /**
     * A fixed effective difficulty of 1.5 everywhere, unlike Minecraft, which derives it from the
     * difficulty setting, day count, time spent in the chunk and moon phase.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(1.5F);
    }

    /** Removes every block, block entity and entity hook-free, used before loading a save. */
    protected void clearWorld() {
        blocks.clear();
        for (BlockEntity be : blockEntities.values()) be.setRemoved();
        blockEntities.clear();
        entities.clear();
        highestSetY = GROUND_Y - 1;
    }

    /** Stores a state without hooks (used when loading a save). */
    protected void putBlockRaw(BlockPos pos, BlockState state) {
        blocks.put(pos.asLong(), state);
        if (!state.isAir()) highestSetY = Math.max(highestSetY, pos.getY());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
