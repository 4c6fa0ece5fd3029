// Stand-in for Minecraft's ParticleOptions (caravansconvoys test host): what a particle spawn asks for; nothing is drawn.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
