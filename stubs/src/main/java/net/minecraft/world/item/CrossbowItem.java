// Stand-in for Minecraft's CrossbowItem (caravansconvoys test host): the crossbow kind, told apart by instanceof.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }
}
