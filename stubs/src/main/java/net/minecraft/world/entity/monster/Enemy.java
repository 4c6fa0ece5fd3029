// Stand-in for Minecraft's Enemy (caravansconvoys test host): marker for hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
