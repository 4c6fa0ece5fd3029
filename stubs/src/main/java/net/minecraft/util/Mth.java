// Stand-in for Minecraft's Mth (caravansconvoys test host): the small math helpers the mod and stand-ins use.
package net.minecraft.util;

/**
 * Math helpers that match vanilla except atan2, which here is exact rather than
 * table-approximated, so results can differ slightly.
 */
public final class Mth {
    private Mth() {}

    public static int floor(double v) { return (int) Math.floor(v); }

    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    /** Maps an angle into [-180, 180). */
    public static float wrapDegrees(float deg) {
        float f = deg % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static int wrapDegrees(int deg) {
        int i = deg % 360;
        if (i >= 180) i -= 360;
        if (i < -180) i += 360;
        return i;
    }

    public static int positiveModulo(int v, int m) { return Math.floorMod(v, m); }
}
