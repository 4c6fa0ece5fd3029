// Stand-in for Minecraft's IntTag (caravansconvoys test host): an NBT int value.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    public static IntTag valueOf(int data) {
        return new IntTag(data);
    }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return TAG_INT; }

    @Override
    public String toString() { return data + ""; }
}
