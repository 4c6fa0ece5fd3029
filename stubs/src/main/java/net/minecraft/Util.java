// Stand-in for Minecraft's Util (caravansconvoys test host): the nil UUID.
package net.minecraft;

import java.util.UUID;

public final class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);

    private Util() {}
}
