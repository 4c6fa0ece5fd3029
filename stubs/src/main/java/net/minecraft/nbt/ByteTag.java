// Stand-in for Minecraft's ByteTag (caravansconvoys test host): an NBT byte value.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(byte data) {
        // This creates a new tag on each call, while the game caches one tag per byte value.
        return new ByteTag(data);
    }

    public static ByteTag valueOf(boolean b) {
        return b ? ONE : ZERO;
    }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return TAG_BYTE; }

    @Override
    public String toString() { return data + "b"; }
}
