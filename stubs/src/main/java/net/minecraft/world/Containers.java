// Stand-in for Minecraft's Containers (caravansconvoys test host): drops container contents as item entities.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
        }
    }

    /** Spawns one item entity with the whole stack at the middle of the block holding (x, y, z); the stack passed in is emptied in place. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.isEmpty()) return;
        ItemEntity entity = new ItemEntity(level, Math.floor(x) + 0.5, Math.floor(y) + 0.5, Math.floor(z) + 0.5, stack.copy());
        stack.setCount(0);
        level.addFreshEntity(entity);
    }
}
