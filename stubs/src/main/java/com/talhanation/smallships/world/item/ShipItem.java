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

    /** Launches the ship on the first water surface 2..10 blocks ahead of the player, facing the player's way. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        double rad = Math.toRadians(player.getYRot());
        for (int step = 2; step <= 10; step++) {
            double x = player.getX() - Math.sin(rad) * step;
            double z = player.getZ() + Math.cos(rad) * step;
            for (int dy = 0; dy >= -3; dy--) {
                BlockPos pos = new BlockPos(Mth.floor(x), Mth.floor(player.getY()) + dy, Mth.floor(z));
                if (!level.getFluidState(pos).is(FluidTags.WATER) || !level.getBlockState(pos.above()).isAir()) continue;
                if (!level.isClientSide()) {
                    Ship ship = this.getShip(level, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5);
                    if (ship == null) return InteractionResultHolder.fail(stack);
                    ship.setYRot(player.getYRot());
                    level.addFreshEntity(ship);
                    if (!player.getAbilities().instabuild) stack.shrink(1);
                }
                return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
            }
        }
        return InteractionResultHolder.pass(stack);
    }
}
