// Stand-in for Minecraft's NbtUtils (caravansconvoys test host): UUIDs as four-int arrays.
package net.minecraft.nbt;

import java.util.UUID;

public final class NbtUtils {
    private NbtUtils() {}

    public static IntArrayTag createUUID(UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    public static UUID loadUUID(Tag tag) {
        // Here wrong type and wrong length share one message; the game's differ.
        if (!(tag instanceof IntArrayTag t) || t.size() != 4)
            throw new IllegalArgumentException("Expected UUID-Tag to be an int array of length 4, got " + tag);
        int[] a = t.getAsArray();
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }
}
