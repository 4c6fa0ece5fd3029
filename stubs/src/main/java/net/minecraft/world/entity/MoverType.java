// Stand-in for Minecraft's MoverType (caravansconvoys test host): what caused an Entity.move.
package net.minecraft.world.entity;

public enum MoverType {
    SELF,
    PLAYER,
    PISTON,
    SHULKER_BOX,
    SHULKER
}
