// Stand-in for Small Ships' Ship (caravansconvoys test host): a boat hull that sails on water from pressed helm keys and its sail state.
package com.talhanation.smallships.world.entity.ship;

import com.talhanation.smallships.world.entity.ship.hitbox.ShipPartEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Helm model: with the sail set (1..4) forward/backward raise/lower the sail and the sail state sets the speed;
 * with the sail furled, forward creeps (rows, for Paddleable hulls) and backward goes astern. Left/right turn.
 * The hull stops when the water under any hull part ahead ends or a solid block stands at deck height.
 */
public abstract class Ship extends Boat {
    private static final double SPEED_PER_SAIL = 0.08;
    private static final int SINK_TICKS = 100;

    private final List<ShipPartEntity.Definition> parts;
    private final boolean sails;
    private final boolean oars;
    private final int cannons;
    private final float maxDamage;
    private final UUID[] seats;

    private int sailState;
    private int sailCooldown;
    private boolean forward, backward, left, right;
    private double speed;
    private float yawSpeed;
    private float damage;
    private boolean sinking;
    private int sinkTicks;
    private boolean sunken;

    protected Ship(EntityType<? extends Ship> type, Level level, List<ShipPartEntity.Definition> parts,
                   int seats, boolean sails, boolean oars, int cannons, float maxDamage) {
        super(type, level);
        this.parts = List.copyOf(parts);
        this.seats = new UUID[seats];
        this.sails = sails;
        this.oars = oars;
        this.cannons = cannons;
        this.maxDamage = maxDamage;
    }

    public List<ShipPartEntity.Definition> getParts() {
        return this.parts;
    }

    /** World boxes of the non-mast parts at the ship's current place. */
    public List<AABB> getHullBoxes() {
        List<AABB> boxes = new ArrayList<>();
        for (ShipPartEntity.Definition part : this.parts) {
            if (!part.mast()) boxes.add(part.boxAt(this.getX(), this.getY(), this.getZ(), this.getYRot()));
        }
        return boxes;
    }

    public boolean canDrive(Entity entity) {
        return entity instanceof Player && !this.isInDockyardWork() && !this.isSinking() && !this.isSunken();
    }

    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide() || this.isRemoved()) return false;
        if (source.getEntity() instanceof Player player && player.isCrouching() && player.getAbilities().instabuild) {
            this.discard();
            return true;
        }
        this.damage += amount;
        if (this.damage >= this.maxDamage) this.sinking = true;
        return true;
    }

    public boolean isInDockyardWork() {
        return false;
    }

    public boolean isSinking() {
        return this.sinking && !this.sunken;
    }

    public boolean isSunken() {
        return this.sunken;
    }

    public boolean hasSails() {
        return this.sails;
    }

    public boolean hasOars() {
        return this.oars;
    }

    public int getCannonCount() {
        return this.cannons;
    }

    /** Cannon balls carried; hulls without a hold carry none. */
    public int getCannonBallCount() {
        return 0;
    }

    public int getSailState() {
        return this.sailState;
    }

    public void pressKeys(boolean forward, boolean backward, boolean left, boolean right) {
        this.forward = forward;
        this.backward = backward;
        this.left = left;
        this.right = right;
    }

    /** Sets a furled sail to 1, furls a set one. */
    public void pressSailKey() {
        if (!this.sails) return;
        this.sailState = this.sailState > 0 ? 0 : 1;
        this.sailCooldown = 10;
    }

    public boolean isAfloat() {
        return this.water(this.getX(), this.getY(), this.getZ());
    }

    // ---- seats: seat 0 is the DRIVER seat; a passenger without a seat takes the first free one ----

    public int getSeatCount() {
        return this.seats.length;
    }

    @Nullable
    public UUID getSeatOccupant(int seat) {
        this.refreshSeats();
        return this.seats[seat];
    }

    @Nullable
    public Entity getHelmsman() {
        this.refreshSeats();
        return this.seats.length == 0 ? null : this.passenger(this.seats[0]);
    }

    public boolean takeSeat(Entity rider, int seat) {
        if (seat < 0 || seat >= this.seats.length) return false;
        if (rider.getVehicle() != this && !rider.startRiding(this, true)) return false;
        this.refreshSeats();
        if (this.seats[seat] != null && !this.seats[seat].equals(rider.getUUID())) return false;
        for (int i = 0; i < this.seats.length; i++) if (rider.getUUID().equals(this.seats[i])) this.seats[i] = null;
        this.seats[seat] = rider.getUUID();
        return true;
    }

    private void refreshSeats() {
        for (int i = 0; i < this.seats.length; i++) {
            if (this.seats[i] != null && this.passenger(this.seats[i]) == null) this.seats[i] = null;
        }
        for (Entity passenger : this.getPassengers()) {
            boolean seated = false;
            for (UUID id : this.seats) if (passenger.getUUID().equals(id)) seated = true;
            for (int i = 0; !seated && i < this.seats.length; i++) {
                if (this.seats[i] == null) { this.seats[i] = passenger.getUUID(); seated = true; }
            }
        }
    }

    @Nullable
    private Entity passenger(@Nullable UUID id) {
        if (id == null) return null;
        for (Entity passenger : this.getPassengers()) if (passenger.getUUID().equals(id)) return passenger;
        return null;
    }

    /** A right-click boards the player; sneaking passes (a container ship opens its hold then). */
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (player.isSecondaryUseActive() || this.level().isClientSide()) return InteractionResult.PASS;
        return player.startRiding(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    protected boolean canAddPassenger(Entity passenger) {
        return this.getPassengers().size() < this.seats.length;
    }

    // ---- sailing ----

    public void tick() {
        super.tick();
        if (this.level().isClientSide()) return;
        this.refreshSeats();
        if (this.sinking) {
            this.speed = 0;
            this.yawSpeed = 0;
            if (!this.sunken) {
                this.setPos(this.getX(), this.getY() - 0.02, this.getZ());
                if (++this.sinkTicks >= SINK_TICKS) this.sunken = true;
            }
            return;
        }
        if (this.sailCooldown > 0) this.sailCooldown--;
        if (this.sails && this.sailState > 0 && this.sailCooldown == 0) {
            if (this.forward && this.sailState < 4) { this.sailState++; this.sailCooldown = 10; }
            else if (this.backward && this.sailState > 1) { this.sailState--; this.sailCooldown = 10; }
        }
        double wanted;
        if (this.sails && this.sailState > 0) wanted = this.sailState * SPEED_PER_SAIL;
        else if (this.forward) wanted = this.oars ? 0.12 : 0.04;
        else if (this.backward) wanted = -0.04;
        else wanted = 0.0;
        this.speed += Mth.clamp(wanted - this.speed, -0.01, 0.01);

        if (this.left != this.right) {
            this.yawSpeed = Mth.clamp(this.yawSpeed + (this.right ? 0.25F : -0.25F), -2.5F, 2.5F);
        } else {
            this.yawSpeed *= 0.7F;
            if (Math.abs(this.yawSpeed) < 0.05F) this.yawSpeed = 0;
        }

        float yaw = this.getYRot();
        this.yRotO = yaw;
        if (this.yawSpeed != 0) {
            if (this.fits(this.getX(), this.getY(), this.getZ(), yaw + this.yawSpeed)) yaw += this.yawSpeed;
            else this.yawSpeed = 0;
            this.setYRot(yaw);
        }
        if (this.speed != 0) {
            double rad = Math.toRadians(yaw);
            double x = this.getX() - Math.sin(rad) * this.speed;
            double z = this.getZ() + Math.cos(rad) * this.speed;
            if (this.fits(x, this.getY(), z, yaw)) this.setPos(x, this.getY(), z);
            else this.speed = 0;
        }
    }

    /** Every non-mast part centre over loaded water with no solid block at deck height. */
    public boolean fits(double x, double y, double z, float yaw) {
        for (ShipPartEntity.Definition part : this.parts) {
            if (part.mast()) continue;
            AABB box = part.boxAt(x, y, z, yaw);
            double cx = (box.minX + box.maxX) / 2, cz = (box.minZ + box.maxZ) / 2;
            if (!this.water(cx, y, cz)) return false;
            BlockPos deck = new BlockPos(Mth.floor(cx), Mth.floor(y + 0.5), Mth.floor(cz));
            if (!this.level().getBlockState(deck).getCollisionShape(this.level(), deck).isEmpty()) return false;
        }
        return true;
    }

    private boolean water(double x, double y, double z) {
        BlockPos below = new BlockPos(Mth.floor(x), Mth.floor(y - 0.5), Mth.floor(z));
        return this.level().isLoaded(below) && this.level().getFluidState(below).is(FluidTags.WATER);
    }

    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("SailState", this.sailState);
        tag.putFloat("Damage", this.damage);
        tag.putBoolean("Sinking", this.sinking);
        tag.putInt("SinkTicks", this.sinkTicks);
        tag.putBoolean("Sunken", this.sunken);
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.sailState = tag.getInt("SailState");
        this.damage = tag.getFloat("Damage");
        this.sinking = tag.getBoolean("Sinking");
        this.sinkTicks = tag.getInt("SinkTicks");
        this.sunken = tag.getBoolean("Sunken");
    }
}
