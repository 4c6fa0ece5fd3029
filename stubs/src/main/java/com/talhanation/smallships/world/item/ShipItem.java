// Stand-in for Small Ships' ShipItem (caravansconvoys test host): the boat item that builds its ship and puts it on water ahead of the user.
package com.talhanation.smallships.world.item;

import com.talhanation.smallships.world.entity.ship.Ship;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShipItem extends BoatItem {
    private final Supplier<? extends EntityType<? extends Ship>> ship;

    public ShipItem(Supplier<? extends EntityType<? extends Ship>> ship, Properties properties) {
        super(false, Boat.Type.OAK, properties);
        this.ship = ship;
    }

    /** A new ship of this item's kind at x, y, z, not yet added to the level. */
    @Nullable
    protected Ship getShip(Level level, double x, double y, double z) {
        Ship ship = this.ship.get().create(level);
        if (ship != null) ship.setPos(x, y, z);
        return ship;
    }

    /** Launches the ship, facing the player's way, at the first spot 2..16 blocks ahead where its whole hull floats. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) return InteractionResultHolder.pass(stack);
        Ship ship = this.getShip(level, player.getX(), player.getY(), player.getZ());
        if (ship == null) return InteractionResultHolder.fail(stack);
        float yaw = player.getYRot();
        double rad = Math.toRadians(yaw);
        for (int step = 2; step <= 16; step++) {
            double x = player.getX() - Math.sin(rad) * step;
            double z = player.getZ() + Math.cos(rad) * step;
            for (int dy = 0; dy >= -3; dy--) {
                BlockPos pos = new BlockPos(Mth.floor(x), Mth.floor(player.getY()) + dy, Mth.floor(z));
                if (!level.getFluidState(pos).is(FluidTags.WATER) || !level.getBlockState(pos.above()).isAir()) continue;
                if (!ship.fits(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, yaw)) continue;
                ship.moveTo(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, yaw, 0.0F);
                level.addFreshEntity(ship);
                if (!player.getAbilities().instabuild) stack.shrink(1);
                return InteractionResultHolder.consume(stack);
            }
        }
        return InteractionResultHolder.pass(stack);
    }
}
