// Stand-in for Minecraft's CreativeModeTab (caravansconvoys test host): only a type for tab keys.
package net.minecraft.world.item;

public class CreativeModeTab {
}
