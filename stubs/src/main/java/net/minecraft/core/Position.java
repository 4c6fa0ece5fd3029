// Stand-in for Minecraft's Position (caravansconvoys test host): a point with double coordinates (Vec3 implements it).
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
