// Stand-in for Minecraft's ContainerData (caravansconvoys test host): a few ints a menu syncs to its client twin.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
