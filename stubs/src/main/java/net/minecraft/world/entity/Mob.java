// Stand-in for Minecraft's Mob (caravansconvoys test host): target, navigation (ticked each server tick), persistence, drop chances, leash, finalizeSpawn hook and interaction.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity implements Leashable {
    /** How far an unsupported mob falls per tick (the stand-in has no momentum). */
    private static final double FALL_STEP = -0.5;
    private static final float DEFAULT_DROP_CHANCE = 0.085F;

    protected PathNavigation navigation;
    @Nullable
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    @Nullable
    private Entity leashHolder;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = createNavigation(level);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() { return navigation; }

    // ---- target ----

    @Nullable
    public LivingEntity getTarget() { return target; }

    public void setTarget(@Nullable LivingEntity target) { this.target = target; }

    // ---- flags ----

    public void setPersistenceRequired() { this.persistenceRequired = true; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    /** Whether a far-away mob may despawn; the stand-in never despawns anything, it only answers. */
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return true; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public boolean isNoAi() { return noAi; }

    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    public float getEquipmentDropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, DEFAULT_DROP_CHANCE); }

    // ---- spawning ----

    /** Spawn-time setup; the base does nothing and passes the group data on. */
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                        @Nullable SpawnGroupData spawnGroupData) {
        // Unlike Minecraft, whose base finalizeSpawn adds a random follow-range bonus and may make
        // the mob left-handed, this stub does neither and calls populateDefaultEquipmentSlots
        // itself, which Minecraft leaves to subclasses.
        populateDefaultEquipmentSlots(level.getLevel().random, difficulty);
        return spawnGroupData;
    }

    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
    }

    // ---- death ----

    /** Drops each equipped stack by its drop chance (below 1 only when a player made the kill), then dies. */
    @Override
    public void die(DamageSource cause) {
        // Unlike Minecraft, which drops equipment in its death-loot step when a player hit the mob
        // recently and may damage the dropped stack, this stub only asks whether the killing
        // source's entity is a player and drops an unchanged copy.
        if (!isRemoved() && !dead && !level().isClientSide) {
            boolean byPlayer = cause.getEntity() instanceof Player;
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = getItemBySlot(slot);
                float chance = getEquipmentDropChance(slot);
                if (stack.isEmpty() || !(byPlayer || chance > 1.0F) || random.nextFloat() >= chance) continue;
                ItemEntity drop = new ItemEntity(level(), getX(), getY(), getZ(), stack.copy());
                level().addFreshEntity(drop);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
        super.die(cause);
    }

    // ---- interaction ----

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Unlike Minecraft, no lead or spawn-egg handling runs before mobInteract; only a mob that
        // is not alive is refused.
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // ---- leash ----

    @Override
    public boolean isLeashed() { return leashHolder != null; }

    @Override
    @Nullable
    public Entity getLeashHolder() { return leashHolder; }

    @Override
    public void setLeashedTo(Entity holder, boolean broadcastPacket) { this.leashHolder = holder; }

    @Override
    public void dropLeash(boolean broadcastPacket, boolean dropItem) { this.leashHolder = null; }

    // ---- ticking ----

    /** Server side and with AI: a mob on foot follows its navigation path, then falls if unsupported. */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide || noAi || isRemoved() || isPassenger()) return;
        navigation.tick();
        if (!isNoGravity() && !isRemoved()) move(MoverType.SELF, new Vec3(0.0, FALL_STEP, 0.0));
    }

    // ---- NBT ----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) tag.putBoolean("NoAI", true);
        tag.put("HandDropChances", chances(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND));
        tag.put("ArmorDropChances", chances(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.persistenceRequired = tag.getBoolean("PersistenceRequired");
        this.noAi = tag.getBoolean("NoAI");
        readChances(tag.getList("HandDropChances", Tag.TAG_FLOAT), EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);
        readChances(tag.getList("ArmorDropChances", Tag.TAG_FLOAT),
                EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD);
    }

    private ListTag chances(EquipmentSlot... slots) {
        ListTag list = new ListTag();
        for (EquipmentSlot slot : slots) list.add(FloatTag.valueOf(getEquipmentDropChance(slot)));
        return list;
    }

    private void readChances(ListTag list, EquipmentSlot... slots) {
        for (int i = 0; i < slots.length && i < list.size(); i++) dropChances.put(slots[i], list.getFloat(i));
    }
}
