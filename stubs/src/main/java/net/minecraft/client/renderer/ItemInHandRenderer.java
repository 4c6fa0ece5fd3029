// Stand-in for Minecraft's ItemInHandRenderer (caravansconvoys test host): draws held items (nothing here).
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
    public ItemInHandRenderer() {}
}
