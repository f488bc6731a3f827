package com.tortavik.bsp_core.looks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paint tools over the totem atlas: where each pixel sits on the model, its mirror, flood fill, and turning a
 * built look into paint.
 */
public final class PaintTools {

    private PaintTools() {}

    /** Where a paint pixel sits, resolved back through the layout. */
    public record Where(int part, LookLayout.Face face, int i, int j, int faceStart, int faceW, int faceH) {}

    private static final Where[] WHERE;
    private static final int[] MIRROR;
    private static final int[][] FACE_START = new int[LookLayout.PARTS.length][LookLayout.Face.values().length];

    static {
        WHERE = new Where[TotemLook.PAINT_PIXELS];
        Map<String, Integer> at = new HashMap<>();
        final int[] start = {0};
        // faceStart is carried between calls, so each face must be visited starting at (0,0) and
        // finished before the next face begins.
        LookLayout.forEachPixel((n, part, face, i, j) -> {
            int p = Arrays.asList(LookLayout.PARTS).indexOf(part);
            int[] d = LookLayout.dims(part, face);
            if (i == 0 && j == 0) { start[0] = n; FACE_START[p][face.ordinal()] = n; }
            WHERE[n] = new Where(p, face, i, j, start[0], d[0], d[1]);
            float[] c = LookLayout.texelCentre(part, face, i, j);
            // Centres are rounded to hundredths so the mirror lookup below still matches despite
            // float error.
            at.put(key(c[0], c[1], c[2], face), n);
        });
        // Mirror across x = 8, swapping the east and west faces. A pixel with no partner there mirrors onto
        // itself.
        MIRROR = new int[TotemLook.PAINT_PIXELS];
        for (int n = 0; n < MIRROR.length; n++) {
            Where w = WHERE[n];
            LookLayout.Part part = LookLayout.PARTS[w.part];
            float[] c = LookLayout.texelCentre(part, w.face, w.i, w.j);
            LookLayout.Face mf = w.face == LookLayout.Face.EAST ? LookLayout.Face.WEST
                    : w.face == LookLayout.Face.WEST ? LookLayout.Face.EAST : w.face;
            // 16 - x reflects across x = 8: a centre at 3.5 looks for its partner at 12.5.
            MIRROR[n] = at.getOrDefault(key(16 - c[0], c[1], c[2], mf), n);
        }
    }

    private static String key(float x, float y, float z, LookLayout.Face f) {
        return Math.round(x * 100) + "," + Math.round(y * 100) + "," + Math.round(z * 100) + "," + f.ordinal();
    }

    public static Where where(int index) { return WHERE[index]; }

    public static int index(int part, LookLayout.Face face, int i, int j) {
        int[] d = LookLayout.dims(LookLayout.PARTS[part], face);
        // Row-major within the face, the same order fill uses for faceStart + j * faceW + i.
        return FACE_START[part][face.ordinal()] + j * d[0] + i;
    }

    /** The pixel mirrored across the model's centre line. */
    public static int mirror(int index) { return MIRROR[index]; }

    /** Flood fill one FACE - never across the seams between faces, which in the atlas are not neighbours. */
    public static void fill(byte[] paint, int from, int to) {
        Where w = WHERE[from];
        int old = pixel(paint, from);
        if (old == to) return;
        Deque<int[]> todo = new ArrayDeque<>();
        todo.add(new int[]{w.i, w.j});
        // Each cell of this face is visited once, so the queue cannot grow without end.
        boolean[] seen = new boolean[w.faceW * w.faceH];
        while (!todo.isEmpty()) {
            int[] p = todo.poll();
            // Bounds are this face's own size, which is what keeps the fill inside one face.
            if (p[0] < 0 || p[1] < 0 || p[0] >= w.faceW || p[1] >= w.faceH) continue;
            if (seen[p[1] * w.faceW + p[0]]) continue;
            seen[p[1] * w.faceW + p[0]] = true;
            int n = w.faceStart + p[1] * w.faceW + p[0];
            if (pixel(paint, n) != old) continue;
            TotemLook.setPixel(paint, n, to);
            todo.add(new int[]{p[0] + 1, p[1]});
            todo.add(new int[]{p[0] - 1, p[1]});
            todo.add(new int[]{p[0], p[1] + 1});
            todo.add(new int[]{p[0], p[1] - 1});
        }
    }

    public static int pixel(byte[] paint, int i) {
        // Two pixels per byte: an even index is the high nibble, an odd one the low nibble, so
        // each is 0..15.
        int b = paint[i >> 1] & 255;
        return (i & 1) == 0 ? b >> 4 : b & 15;
    }

    /** The maker's working copy - a palette and its paint, nothing else. */
    public record Painting(int[] palette, byte[] paint) {}

    public static Painting blank(int rgb) {
        return new Painting(new int[]{rgb}, new byte[TotemLook.PAINT_BYTES]);
    }

    /**
     * Open a look to PAINT it. A PAINT look is taken as it is; a built look is drawn pixel by pixel and reduced to
     * at most sixteen colours in plain RGB.
     */
    public static Painting from(TotemLook look) {
        if (look.mode() == TotemLook.Mode.PAINT) return new Painting(look.palette(), look.paint());

        int[] colours = new int[TotemLook.PAINT_PIXELS];
        LookLayout.forEachPixel((n, part, face, i, j) ->
                colours[n] = LookPixels.colour(look, n, part, face, i, j));

        // Rank colours by how many pixels use them.
        Map<Integer, Integer> uses = new HashMap<>();
        for (int c : colours) uses.merge(c, 1, Integer::sum);
        List<Map.Entry<Integer, Integer>> byUse = new ArrayList<>(uses.entrySet());
        // Most used first; colours with equal counts keep the map's iteration order.
        byUse.sort((a, b) -> b.getValue() - a.getValue());

        // With fewer than 16 distinct colours, every colour gets a slot.
        int n = Math.min(TotemLook.MAX_PAINT_COLOURS, byUse.size());
        int[] palette = new int[n];
        // Start with the most used colour, then greedily add the one scoring highest on use times distance from
        // the colours already chosen.
        boolean[] taken = new boolean[byUse.size()];
        palette[0] = byUse.get(0).getKey();
        taken[0] = true;
        for (int k = 1; k < n; k++) {
            int best = -1; double bestScore = -1;
            for (int c = 0; c < byUse.size(); c++) {
                if (taken[c]) continue;
                long d = Long.MAX_VALUE;
                for (int q = 0; q < k; q++) d = Math.min(d, distance(palette[q], byUse.get(c).getKey()));
                // Both factors are square-rooted so neither count nor distance dominates. Palette
                // colours are distinct, so every remaining candidate has a distance above 0.
                double score = Math.sqrt(byUse.get(c).getValue()) * Math.sqrt(d);
                if (score > bestScore) { bestScore = score; best = c; }
            }
            taken[best] = true;
            palette[k] = byUse.get(best).getKey();
        }

        byte[] paint = new byte[TotemLook.PAINT_BYTES];
        // At most 16 palette entries, so every index fits in one nibble.
        for (int i = 0; i < colours.length; i++) TotemLook.setPixel(paint, i, nearest(palette, colours[i]));
        return new Painting(palette, paint);
    }

    static long distance(int a, int b) {
        int dr = ((a >> 16) & 255) - ((b >> 16) & 255);
        int dg = ((a >> 8) & 255) - ((b >> 8) & 255);
        int db = (a & 255) - (b & 255);
        return 3L * dr * dr + 4L * dg * dg + 2L * db * db;   // weighted for the eye, which is not uniform
    }

    public static int nearest(int[] palette, int rgb) {
        int best = 0; long bestD = Long.MAX_VALUE;
        for (int k = 0; k < palette.length; k++) {
            long d = distance(palette[k], rgb);
            // Strict less-than keeps the first of equally near palette entries.
            if (d < bestD) { bestD = d; best = k; }
        }
        return best;
    }
}
