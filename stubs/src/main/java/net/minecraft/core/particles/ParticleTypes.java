// Stand-in for Minecraft's ParticleTypes (caravansconvoys test host): the particle kinds the stand-ins name.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final ParticleType<ItemParticleOption> ITEM = new ParticleType<>("item");

    private ParticleTypes() {}
}
