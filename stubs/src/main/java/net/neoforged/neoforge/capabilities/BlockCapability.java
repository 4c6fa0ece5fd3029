// Stand-in for NeoForge's BlockCapability (caravansconvoys test host): a named block lookup answered from the block entity at a position.
package net.neoforged.neoforge.capabilities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    /** How this capability is answered for a block. */
    @FunctionalInterface
    public interface Provider<T, C> {
        @Nullable
        T get(Level level, BlockPos pos, BlockState state, @Nullable BlockEntity be, C context);
    }

    private final ResourceLocation name;
    private final Provider<T, C> provider;

    BlockCapability(ResourceLocation name, Class<T> typeClass, Provider<T, C> provider) {
        this.name = name;
        this.provider = provider;
    }

    public ResourceLocation name() {
        return name;
    }

    /** Called by Level.getCapability with what is at the position. */
    @Nullable
    public T getCapability(Level level, BlockPos pos, BlockState state, @Nullable BlockEntity be, C context) {
        return provider.get(level, pos, state, be, context);
    }
}
