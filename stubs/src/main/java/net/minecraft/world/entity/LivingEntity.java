// Stand-in for Minecraft's LivingEntity (caravansconvoys test host): health, attributes, equipment, body/head yaw and damage that posts LivingIncomingDamageEvent.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private static final EquipmentSlot[] HANDS = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};

    private final AttributeMap attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected Brain<?> brain = new Brain<>();
    private float health;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int deathTime;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    protected boolean dead;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) type);
        // Unlike Minecraft, where a type with no registered attributes fails when built, a missing
        // supplier here falls back to the plain set from createLivingAttributes.
        this.attributes = new AttributeMap(supplier != null ? supplier : createLivingAttributes().build());
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.GRAVITY)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.SCALE);
    }

    /**
     * Unlike Minecraft, no synched values are defined, and health is held in a plain field.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // ---- attributes ----

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    /** STEP_HEIGHT, but at least one block: the stand-in has no jumping, so living things step up instead. */
    @Override
    public float maxUpStep() {
        double step = attributes.hasAttribute(Attributes.STEP_HEIGHT) ? getAttributeValue(Attributes.STEP_HEIGHT) : 0.6;
        return (float) Math.max(1.0, step);
    }

    public Brain<?> getBrain() { return brain; }

    // ---- health and damage ----

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Mth.clamp(health, 0.0F, getMaxHealth()); }

    public float getMaxHealth() {
        return attributes.hasAttribute(Attributes.MAX_HEALTH) ? (float) getAttributeValue(Attributes.MAX_HEALTH) : 20.0F;
    }

    public void heal(float amount) {
        // Unlike NeoForge's LivingEntity, no LivingHealEvent is posted, so the amount is added
        // unchanged.
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    /**
     * Refuses what the entity is invulnerable to (and anything on the client or when dead), then posts
     * LivingIncomingDamageEvent; unless cancelled, takes the (possibly changed) amount off health and dies at 0.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike Minecraft, there is no hurt cooldown and no armor, absorption or knockback step,
        // so a hit that follows another at once still lands in full.
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) return false;
        amount = event.getAmount();
        if (amount <= 0.0F) return false;
        this.hurtTime = 10;
        setHealth(getHealth() - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Dies at once: the stand-in has no death animation, so the entity is removed as killed. */
    public void die(DamageSource cause) {
        // Unlike NeoForge's LivingEntity, no LivingDeathEvent is posted and no loot is dropped
        // here.
        if (isRemoved() || dead) return;
        this.dead = true;
        setHealth(0.0F);
        remove(RemovalReason.KILLED);
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    // ---- rotation and animation ----

    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    @Override
    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }

    public void swing(InteractionHand hand) { swing(hand, false); }

    /** Only records the swing; nothing is animated. */
    public void swing(InteractionHand hand, boolean updateSelf) {
        this.swinging = true;
        this.swingingArm = hand;
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        this.yBodyRotO = yBodyRot;
        this.yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        this.swinging = false;
    }

    // ---- NBT ----

    public void addAdditionalSaveData(CompoundTag tag) {
        // Unlike Minecraft, where Mob saves HandItems and ArmorItems, this stub saves them for
        // every living entity, and it writes no attributes or effects.
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.put("HandItems", saveItems(HANDS));
        tag.put("ArmorItems", saveItems(ARMOR));
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
        this.hurtTime = tag.getShort("HurtTime");
        if (tag.contains("HandItems", Tag.TAG_LIST)) loadItems(tag.getList("HandItems", Tag.TAG_COMPOUND), HANDS);
        if (tag.contains("ArmorItems", Tag.TAG_LIST)) loadItems(tag.getList("ArmorItems", Tag.TAG_COMPOUND), ARMOR);
    }

    private ListTag saveItems(EquipmentSlot[] slots) {
        ListTag list = new ListTag();
        for (EquipmentSlot slot : slots) list.add(getItemBySlot(slot).saveOptional(registryAccess()));
        return list;
    }

    private void loadItems(ListTag list, EquipmentSlot[] slots) {
        for (int i = 0; i < slots.length && i < list.size(); i++) {
            setItemSlot(slots[i], ItemStack.parseOptional(registryAccess(), list.getCompound(i)));
        }
    }
}
