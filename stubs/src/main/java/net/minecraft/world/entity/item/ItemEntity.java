// Stand-in for Minecraft's ItemEntity (caravansconvoys test host): a dropped item stack lying in the world; it falls, nothing picks it up.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setYRot(level.random.nextFloat() * 360.0F);
        setItem(stack);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { this.item = stack; }

    @Override
    protected Component getTypeName() {
        return item.isEmpty() ? super.getTypeName() : item.getHoverName();
    }

    /** Falls until it rests on a block; an emptied stack removes the entity. */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (item.isEmpty()) {
            discard();
            return;
        }
        age++;
        // Falls a fixed half block per tick with no velocity, and age never despawns it. Minecraft
        // applies gravity and friction to its motion, merges nearby stacks and discards it at age
        // 6000.
        if (!isNoGravity() && !onGround()) move(MoverType.SELF, new Vec3(0.0, -0.5, 0.0));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        this.age = tag.getShort("Age");
        this.item = tag.contains("Item") ? ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")) : ItemStack.EMPTY;
        if (item.isEmpty()) discard();
    }
}
