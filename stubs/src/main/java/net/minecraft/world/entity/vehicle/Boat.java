// Stand-in for Minecraft's Boat (caravansconvoys test host): a two-seat vehicle with a wood variant; it does not move by itself.
package net.minecraft.world.entity.vehicle;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.level.Level;

/**
 * Variant and leash holder live in plain fields; unlike Minecraft's Boat, the variant is not
 * synched, the leash is never saved and dropping it never drops a lead.
 */
public class Boat extends Entity implements Leashable {
    private Type variant = Type.OAK;
    @Nullable
    private Entity leashHolder;

    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    public Boat(Level level, double x, double y, double z) {
        this(EntityType.BOAT, level);
        setPos(x, y, z);
        setOldPosAndRot();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setVariant(Type variant) { this.variant = variant; }

    protected int getMaxPassengers() { return 2; }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Minecraft also refuses a rider while the boat's eye is under water.
        return getPassengers().size() < getMaxPassengers();
    }

    @Override
    public boolean isLeashed() { return leashHolder != null; }

    @Override
    @Nullable
    public Entity getLeashHolder() { return leashHolder; }

    @Override
    public void setLeashedTo(Entity holder, boolean broadcastPacket) { this.leashHolder = holder; }

    @Override
    public void dropLeash(boolean broadcastPacket, boolean dropItem) { this.leashHolder = null; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("Type", variant.getSerializedName());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Type")) this.variant = Type.byName(tag.getString("Type"));
    }

    public enum Type {
        OAK("oak"),
        SPRUCE("spruce"),
        BIRCH("birch"),
        JUNGLE("jungle"),
        ACACIA("acacia"),
        CHERRY("cherry"),
        DARK_OAK("dark_oak"),
        MANGROVE("mangrove"),
        BAMBOO("bamboo");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() { return name; }

        public String getSerializedName() { return name; }

        public static Type byName(String name) {
            for (Type t : values()) if (t.name.equals(name)) return t;
            return OAK;
        }

        @Override
        public String toString() { return name; }
    }
}
