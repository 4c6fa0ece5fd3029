// Stand-in for Minecraft's InteractionHand (caravansconvoys test host): which hand acts.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
