// Stand-in for Minecraft's HitResult (caravansconvoys test host): where a look or click landed.
package net.minecraft.world.phys;

public abstract class HitResult {
    public abstract Type getType();

    public enum Type { MISS, BLOCK, ENTITY }
}
