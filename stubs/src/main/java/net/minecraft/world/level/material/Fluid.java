// Stand-in for Minecraft's Fluid (caravansconvoys test host): a fluid kind with its default state and tag check.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final FluidState defaultState;
    private Holder.Reference<Fluid> holder;

    protected Fluid() {
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    boolean isWater() {
        return this == Fluids.WATER || this == Fluids.FLOWING_WATER;
    }

    /** Vanilla's water tag is answered here; any other tag goes to the registry holder. */
    public boolean is(TagKey<Fluid> tag) {
        if (tag.location().getNamespace().equals("minecraft") && tag.location().getPath().equals("water")) {
            return isWater();
        }
        return builtInRegistryHolder().is(tag);
    }

    public Holder.Reference<Fluid> builtInRegistryHolder() {
        if (holder == null) holder = new Holder.Reference<>(BuiltInRegistries.FLUID, this);
        return holder;
    }
}
