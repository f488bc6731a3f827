package com.tortavik.bsp_core.looks;

/**
 * The colours of a look's pixels on the 64x64 totem texture.
 */
public final class LookPixels {

    private LookPixels() {}

    /**
     * The colour of one pixel of a look, in any mode: a PAINT look reads its palette, a built look is generated.
     */
    public static int colour(TotemLook look, int index, LookLayout.Part part, LookLayout.Face face, int i, int j) {
        // A PAINT look is only its palette; the face, crack, speckle and plinth below never apply
        // to it.
        if (look.mode() == TotemLook.Mode.PAINT) return look.palette()[look.pixel(index)];

        float[] c = LookLayout.texelCentre(part, face, i, j);
        // The face pixels override both built modes.
        if (part.name().equals("head") && face == LookLayout.Face.NORTH && in(FACE_PX, i, j)) return FACE;

        int[] cols = look.colours();
        int base;
        if (look.mode() == TotemLook.Mode.GRADIENT) {
            // UP runs t from 0 at height 24 to 1 at height 3; otherwise from 0 at x = 1 to 1 at x
            // = 15. Height 13.5 gives t = 0.5.
            float t = look.run() == TotemLook.Run.UP
                    ? clamp((24f - c[1]) / 21f)
                    : clamp((c[0] - 1f) / 14f);
            // Three colours split t in halves: t = 0.75 gives mix(cols[1], cols[2], 0.5).
            base = cols.length == 2 ? mix(cols[0], cols[1], t)
                    : (t < 0.5f ? mix(cols[0], cols[1], t * 2f) : mix(cols[1], cols[2], (t - 0.5f) * 2f));
        } else {                                            // SOLID
            base = cols[0];
        }

        // Both built modes get the same speckle of darker and lighter pixels.
        float r = noise((int) Math.floor(c[0]), (int) Math.floor(c[1]), (int) Math.floor(c[2]), part.name().length());
        int dark  = shade(base, look.mode() == TotemLook.Mode.GRADIENT ? 0.72f : 0.66f);
        int light = mix(base, 0xffffff, look.mode() == TotemLook.Mode.GRADIENT ? 0.30f : 0.35f);
        if (part.name().equals("torso") && face == LookLayout.Face.NORTH) {
            if (in(CRACK_PX, i, j)) return CRACK;
            if (in(CRACK_PX, i - 1, j) || in(CRACK_PX, i + 1, j)) return light;   // the bright seam either side
        }
        // About 11% of pixels dark, 9% light, the rest base.
        int px = r < 0.11f ? dark : (r < 0.20f ? light : base);
        if (look.mode() == TotemLook.Mode.SOLID) {
            // Blend toward the plinth colour near the bottom, fading out as height rises.
            float w = (float) Math.pow(clamp((c[1] - 2f) / 12f), 0.75);
            px = mix(PLINTH, px, w);
        }
        return px;
    }

    private static final int PLINTH = 0x2b2b33, FACE = 0x101418, CRACK = 0x0b0f14;

    private static final int[][] FACE_PX = {{1,2},{2,2},{1,3},{2,3},{5,2},{6,2},{5,3},{6,3},
            {3,4},{4,4},{2,5},{3,5},{4,5},{5,5},{2,6},{5,6}};
    private static final int[][] CRACK_PX = {{4,0},{4,1},{3,2},{3,3},{4,4},{4,5},{5,6},{4,7},{3,8},{3,9}};

    /** The whole 64x64 ARGB texture of a look. */
    public static int[] texture(TotemLook look) {
        int[] out = new int[LookLayout.SIZE * LookLayout.SIZE];
        LookLayout.forEachPixel((n, part, face, i, j) -> {
            int[] at = LookLayout.at(part, face);
            // Row-major, 64 wide, with alpha forced to opaque.
            out[(at[1] + j) * LookLayout.SIZE + at[0] + i] = 0xff000000 | colour(look, n, part, face, i, j);
        });
        return out;
    }

    private static boolean in(int[][] set, int i, int j) {
        for (int[] p : set) if (p[0] == i && p[1] == j) return true;
        return false;
    }

    private static float clamp(float t) { return Math.max(0f, Math.min(1f, t)); }

    /** Deterministic 0..1 noise from a cheap integer hash of the position. */
    static float noise(int x, int y, int z, int s) {
        // int multiplication wraps on overflow, and the hash depends on that wrapping.
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791 ^ s * 2654435;
        h ^= h >>> 13; h *= 1540483477; h ^= h >>> 15;
        // The low 16 bits over 65536 keep the result in 0..1, never reaching 1.
        return (h & 0xffff) / 65536f;
    }

    /** Blend two RGB colours, {@code t} toward {@code b}. */
    public static int mix(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * t);
        int g = Math.round(((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * t);
        int bl = Math.round((a & 255) + ((b & 255) - (a & 255)) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** Darken (or brighten, f > 1) an RGB colour, clamped. */
    public static int shade(int c, float f) {
        return (Math.min(255, Math.round(((c >> 16) & 255) * f)) << 16)
                | (Math.min(255, Math.round(((c >> 8) & 255) * f)) << 8)
                | Math.min(255, Math.round((c & 255) * f));
    }
}
