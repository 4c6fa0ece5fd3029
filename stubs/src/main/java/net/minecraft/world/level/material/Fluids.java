// Stand-in for Minecraft's Fluids (caravansconvoys test host): the empty fluid and water, registered in BuiltInRegistries.FLUID.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid());
    public static final Fluid WATER = register("water", new Fluid());
    public static final Fluid FLOWING_WATER = register("flowing_water", new Fluid());

    private Fluids() {
    }

    private static Fluid register(String path, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, path, fluid);
    }
}
