/*
 * Decides which fluid states count as water, accepting vanilla water plus one extra fluid tag.
 */
package com.weldenor.caravansconvoys.compat;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/**
 * The fluids convoys treat as water.
 */
public final class Waters {

    /**
     * Built once from a fixed namespace and path. If no fluid carries the tag, the check simply
     * matches nothing.
     */
    private static final TagKey<Fluid> TFC_WATER =
            TagKey.create(Registries.FLUID, ResourceLocation.fromNamespaceAndPath("tfc", "any_infinite_water"));

    private Waters() {
    }

    /** Vanilla water or any fluid tagged {@code tfc:any_infinite_water}. */
    public static boolean is(FluidState state) {
        return state.is(FluidTags.WATER) || state.is(TFC_WATER);
    }
}
