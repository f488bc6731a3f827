package com.tortavik.bsp_core.looks;

/**
 * The player model, stated once: every part's box, every face's place in a totem look, and the
 * tilt the head is drawn at.
 */
public final class LookLayout {

    private LookLayout() {}

    /** The head's tilt about the X axis, in degrees. */
    public static final float HEAD_ANGLE = -22.5F;

    /** Side length of the texture, in pixels. */
    public static final int SIZE = 64;

    /** Where the head tilts from, in model pixels. */
    public static final float[] HEAD_PIVOT = {8, 16, 8};

    /** One box of the model: its corners in model pixels and where its faces start in the texture. */
    public record Part(String name, float[] from, float[] to, int u, int v) {
        /**
         * Widths are rounded from the float corners. Example: the torso gives w 8, h 10, d 5.
         */
        public int w() { return Math.round(to[0] - from[0]); }
        public int h() { return Math.round(to[1] - from[1]); }
        public int d() { return Math.round(to[2] - from[2]); }
    }

    /**
     * One texel: its running number, which part and face it sits on, and where inside that face.
     */
    public interface PixelVisitor {
        void visit(int atlasIndex, Part part, Face face, int i, int j);
    }

    /** The parts, in the order their texels are walked. */
    public static final Part[] PARTS = {
            new Part("head", new float[] {4, 16, 4}, new float[] {12, 24, 12}, 0, 0),
            new Part("torso", new float[] {4, 6, 5}, new float[] {12, 16, 10}, 32, 0),
            new Part("knee_l", new float[] {3, 2, 3}, new float[] {8, 6, 11}, 0, 16),
            new Part("knee_r", new float[] {8, 2, 3}, new float[] {13, 6, 11}, 26, 16),
            new Part("arm_l", new float[] {1, 8, 2}, new float[] {4, 12, 9}, 0, 28),
            new Part("arm_r", new float[] {12, 8, 2}, new float[] {15, 12, 9}, 20, 28),
            new Part("hand_l", new float[] {2, 7, -1}, new float[] {5, 13, 3}, 40, 28),
            new Part("hand_r", new float[] {11, 7, -1}, new float[] {14, 13, 3}, 0, 39),
    };

    /** Which plane of a part a texel sits on, i.e. the direction it points. */
    public enum Face {
        /**
         * forEachPixel numbers texels in this order. Reordering these values changes every atlas
         * index after the head's first face.
         */
        EAST(1, 0, 0), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0), SOUTH(0, 0, 1), NORTH(0, 0, -1);
        public final int nx;
        public final int ny;
        public final int nz;

        Face(int nx, int ny, int nz) {
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
        }
    }

    /** [width, height] of the face in texels. */
    public static int[] dims(Part p, Face f) {
        return switch (f) {
            // EAST and WEST are d wide, UP and DOWN are d tall, NORTH and SOUTH are w by h.
            case EAST, WEST -> new int[] {p.d(), p.h()};
            case UP, DOWN -> new int[] {p.w(), p.d()};
            default -> new int[] {p.w(), p.h()};
        };
    }

    /** The face's top-left corner in the texture. */
    public static int[] at(Part p, Face f) {
        int w = p.w();
        int d = p.d();
        return switch (f) {
            // Example, head (u 0, v 0, w 8, d 8): EAST at (0,8), UP (8,0), NORTH (8,8), WEST
            // (16,8), DOWN (16,0), SOUTH (24,8).
            case EAST -> new int[] {p.u(), p.v() + d};
            case WEST -> new int[] {p.u() + d + w, p.v() + d};
            case UP -> new int[] {p.u() + d, p.v()};
            case DOWN -> new int[] {p.u() + d + w, p.v()};
            case NORTH -> new int[] {p.u() + d, p.v() + d};
            case SOUTH -> new int[] {p.u() + 2 * d + w, p.v() + d};
        };
    }

    /** The corner a face's {@code i} and {@code j} grow from, in model pixels. */
    public static float[] origin(Part p, Face face) {
        var from = p.from();
        var to = p.to();
        return switch (face) {
            // Each origin matches uDir and vDir. EAST starts at the far corner and steps -z along
            // and -y down, so it covers d by h.
            case EAST -> new float[] {to[0], to[1], to[2]};
            case WEST -> new float[] {from[0], to[1], from[2]};
            case UP -> new float[] {from[0], to[1], from[2]};
            case DOWN -> new float[] {from[0], from[1], to[2]};
            case NORTH -> new float[] {to[0], to[1], from[2]};
            case SOUTH -> new float[] {from[0], to[1], to[2]};
        };
    }

    /** One pixel in {@code i} (along). */
    public static float[] uDir(Face face) {
        return switch (face) {
            case EAST -> new float[] {0, 0, -1};
            case WEST -> new float[] {0, 0, 1};
            case NORTH -> new float[] {-1, 0, 0};
            default -> new float[] {1, 0, 0};
        };
    }

    /** One pixel in {@code j} (down the face). UP and DOWN step in depth, every other face steps down. */
    public static float[] vDir(Face face) {
        return switch (face) {
            case UP -> new float[] {0, 0, 1};
            case DOWN -> new float[] {0, 0, -1};
            default -> new float[] {0, -1, 0};
        };
    }

    /** The model point at the centre of a face's texel, through the head's tilt. */
    public static float[] texelCentre(Part p, Face face, int i, int j) {
        var org = origin(p, face);
        var u = uDir(face);
        var v = vDir(face);
        // The +0.5 puts the point at the texel's centre. Example: head EAST, i 0, j 0 gives (12,
        // 23.5, 11.5) before the tilt.
        float x = org[0] + (i + 0.5F) * u[0] + (j + 0.5F) * v[0];
        float y = org[1] + (i + 0.5F) * u[1] + (j + 0.5F) * v[1];
        float z = org[2] + (i + 0.5F) * u[2] + (j + 0.5F) * v[2];
        // The head is found by its name, so renaming that part drops the tilt.
        if (p.name().equals("head")) {
            // Rotate about the X axis through the head pivot.
            double angle = Math.toRadians(LookLayout.HEAD_ANGLE);
            double ly = y - LookLayout.HEAD_PIVOT[1];
            double lz = z - LookLayout.HEAD_PIVOT[2];
            // Example: a point 8 above the pivot (ly 8, lz 0) moves to about y 23.4, z 4.9 at
            // -22.5 degrees.
            float ry = (float) (LookLayout.HEAD_PIVOT[1] + ly * Math.cos(angle) - lz * Math.sin(angle));
            float rz = (float) (LookLayout.HEAD_PIVOT[2] + ly * Math.sin(angle) + lz * Math.cos(angle));
            return new float[] {x, ry, rz};
        }
        return new float[] {x, y, z};
    }

    /** Walks every texel of every face of every part in a fixed order, numbering them from 0. */
    public static void forEachPixel(PixelVisitor each) {
        int index = 0;
        for (var p : LookLayout.PARTS) for (var f : LookLayout.Face.values()) {
            var d = LookLayout.dims(p, f);
            // Rows (j) are outer and columns (i) inner. The head's six 8x8 faces take indices 0 to
            // 383, so the torso starts at 384.
            for (int j = 0; j < d[1]; j++) for (int i = 0; i < d[0]; i++) each.visit(index++, p, f, i, j);
        }
    }
}
