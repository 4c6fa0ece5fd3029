// Stand-in for Minecraft's SpawnGroupData (caravansconvoys test host): marker for data shared by a spawn group.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
