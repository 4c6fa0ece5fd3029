/*
 * Gives the container ship class a canTakeItem check that refuses every extraction while
 * CargoShips reports that ship as locked. The target, slot and stack are ignored, so one answer
 * covers all slots.
 */
package com.weldenor.caravansconvoys.mixin;

import com.talhanation.smallships.world.entity.ship.ContainerShip;
import com.weldenor.caravansconvoys.api.CargoShips;

import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Blocks taking items out of a container ship's storage while {@link CargoShips} reports the
 * ship as locked; insertion stays open. remap=false: the target belongs to another mod.
 */
@Mixin(value = ContainerShip.class, remap = false)
public abstract class ContainerShipMixin {
    public boolean canTakeItem(Container target, int slot, ItemStack stack) {
        return !CargoShips.isLocked((Entity) (Object) this);
    }
}
