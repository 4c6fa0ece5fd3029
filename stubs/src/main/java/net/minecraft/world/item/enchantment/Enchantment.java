// Stand-in for Minecraft's Enchantment (caravansconvoys test host): only a type for enchantment keys and holders.
package net.minecraft.world.item.enchantment;

public final class Enchantment {
}
