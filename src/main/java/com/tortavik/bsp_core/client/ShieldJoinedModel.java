/*
 * Wraps a baked block model and replaces its faces with quarter-face quads chosen by join masks.
 * getModelData asks ShieldJoins for the mask of each of the six directions and packs them into one
 * long, and getQuads unpacks the mask for each face it builds. faces then makes four quads, one
 * per 8x8 quarter, each textured with the sprite for the Piece that ShieldJoins.piece returns, and
 * caches the list by coated flag, face, run axis and mask. Sprite arrays come from the block atlas
 * on first use, one per coated flag, and are reused after that.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.shield.ShieldJoins;
import com.tortavik.bsp_core.shield.ShieldingWindowBlock;
import com.tortavik.bsp_core.shield.TotemCoating;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockElementFace;
import net.minecraft.client.renderer.block.model.BlockFaceUV;
import net.minecraft.client.renderer.block.model.FaceBakery;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.BlockModelRotation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;

import org.joml.Vector3f;

/**
 * Connected-texture model for shielding blocks and windows: each face is cut into four quarters,
 * each textured with the piece its join mask selects, using the coated texture set when the block
 * is totem-coated.
 */
public class ShieldJoinedModel extends BakedModelWrapper<BakedModel> {
    // All six faces' join masks, one byte per face (face n at byte n).
    private static final ModelProperty<Long> MASKS = new ModelProperty<>();
    // Sprite suffixes, indexed by ShieldJoins.Piece ordinal.
    private static final String[] SUFFIX = {"", "_h", "_v", "_inner", "_plain"};
    /**
     * One bakery is shared by every instance and used only inside cache builds.
     */
    private static final FaceBakery BAKERY = new FaceBakery();

    private final String texture;
    private final boolean window; // false: full cube
    /**
     * Entries are never removed; the key packs mask (0..255), run bit, face ordinal and coated
     * bit, so there are at most 2·6·2·256 = 6144 distinct keys.
     */
    private final Map<Integer, List<BakedQuad>> cache = new ConcurrentHashMap<>();
    /**
     * Filled lazily by sprites(boolean); if two calls race, both may build an array and the later
     * write replaces the earlier one.
     */
    @Nullable private volatile TextureAtlasSprite[] sprites;
    @Nullable private volatile TextureAtlasSprite[] coatedSprites;

    public ShieldJoinedModel(BakedModel original, String texture, boolean window) {
        super(original);
        this.texture = texture;
        this.window = window;
    }

    /**
     * Sprite names follow "block/" + texture + optional "_coated" + suffix; for texture "shield"
     * with coated true and the "_inner" suffix this gives block/shield_coated_inner.
     */
    private TextureAtlasSprite[] sprites(boolean coated) {
        TextureAtlasSprite[] s = coated ? coatedSprites : sprites;
        if (s == null) {
            TextureAtlas atlas = Minecraft.m_91087_().m_91304_()
                    .m_119428_(InventoryMenu.f_39692_);
            s = new TextureAtlasSprite[SUFFIX.length];
            for (int i = 0; i < SUFFIX.length; i++) {
                s[i] = atlas.m_118316_(new ResourceLocation("bsp_core",
                        "block/" + texture + (coated ? "_coated" : "") + SUFFIX[i]));
            }
            if (coated) coatedSprites = s;
            else sprites = s;
        }
        return s;
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        long masks = 0L;
        for (Direction d : Direction.values()) {
            // The cast to long happens before the shift, so shifts up to 40 for the sixth face
            // don't overflow an int; a mask from face ordinal 2 lands in bits 16..23.
            masks |= (long) ShieldJoins.mask(level, pos, state, d) << (d.ordinal() * 8);
        }
        return data.derive().with(MASKS, masks).build();
    }

    private static int mask(ModelData data, Direction face) {
        Long masks = data.get(MASKS);
        // Without MASKS, as in the ModelData.EMPTY call from m_213637_, every face falls back to
        // mask 15.
        return masks == null ? 15 : (int) ((masks >> (face.ordinal() * 8)) & 0xFF);
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
                                    ModelData data, @Nullable RenderType type) {
        // A null state, as in item rendering, is treated as uncoated.
        boolean coated = state != null && TotemCoating.coated(state);
        if (!window) {
            // Cube: only culled-face quads, each cut by its own face's mask.
            return side == null ? List.of() : faces(side, mask(data, side), Direction.Axis.X, coated);
        }
        Direction.Axis runs = state != null && state.m_61138_(ShieldingWindowBlock.AXIS)
                ? state.m_61143_(ShieldingWindowBlock.AXIS) : Direction.Axis.X;
        // The thin axis is Z when the window runs along X, and X in any other case.
        Direction.Axis thin = runs == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        // Sided requests for windows go straight to the wrapped model; only the unsided call gets
        // the cut broad faces.
        if (side != null) return originalModel.getQuads(state, side, rand, data, type);
        // Window: the two broad faces across the thin axis, cut by their masks.
        List<BakedQuad> out = new ArrayList<>();
        // With runs X the thin axis is Z, so this builds the NORTH and SOUTH faces.
        for (Direction d : new Direction[]{
                Direction.m_122390_(Direction.AxisDirection.NEGATIVE, thin),
                Direction.m_122390_(Direction.AxisDirection.POSITIVE, thin)}) {
            out.addAll(faces(d, mask(data, d), runs, coated));
        }
        return out;
    }

    @Override
    public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) {
        return getQuads(state, side, rand, ModelData.EMPTY, null);
    }

    private List<BakedQuad> faces(Direction face, int mask, Direction.Axis runs, boolean coated) {
        // Example: coated, face ordinal 2 (NORTH), runs Z, mask 5 gives 4096 | 1024 | 256 | 5 =
        // 5381.
        int key = (coated ? 1 << 12 : 0) | face.ordinal() << 9
                | (runs == Direction.Axis.Z ? 1 : 0) << 8 | mask;
        return cache.computeIfAbsent(key, k -> {
            TextureAtlasSprite[] s = sprites(coated);
            float[] lo = {0, 0, 0};
            float[] hi = {16, 16, 16};
            if (window) { // windows are thin across their run axis; cubes keep their full 16³
                // Index a is 2 (z) when the run axis is X, else 0 (x); that axis shrinks to 5..11,
                // a 6-pixel slab centred in the block.
                int a = runs == Direction.Axis.X ? 2 : 0;
                lo[a] = 5;
                hi[a] = 11;
            }
            List<BakedQuad> quads = new ArrayList<>(4);
            for (int qv = 0; qv < 2; qv++) {
                for (int qu = 0; qu < 2; qu++) {
                    ShieldJoins.Piece piece = ShieldJoins.piece(mask, qv == 0, qu == 0);
                    // Quarter example: qu = 1, qv = 0 gives u 8..16 and v 0..8, textured with
                    // piece(mask, true, false).
                    float u0 = qu * 8, u1 = u0 + 8, v0 = qv * 8, v1 = v0 + 8;
                    // The box is cloned so each quarter starts from the full box; place overwrites
                    // only the face's two free axes, so the face's own axis keeps lo/hi.
                    float[] from = lo.clone();
                    float[] to = hi.clone();
                    place(face, from, to, u0, u1, v0, v1);
                    // Windows get no cull direction, so their quads are drawn even beside solid
                    // neighbours; cube quads cull against their own face.
                    BlockElementFace f = new BlockElementFace(window ? null : face, -1, "",
                            new BlockFaceUV(new float[]{u0, v0, u1, v1}, 0));
                    quads.add(BAKERY.m_111600_(new Vector3f(from[0], from[1], from[2]),
                            new Vector3f(to[0], to[1], to[2]), f, s[piece.ordinal()], face,
                            BlockModelRotation.X0_Y0, null, true,
                            new ResourceLocation("bsp_core", texture)));
                }
            }
            // The cached list is immutable, so no caller can alter what later lookups return.
            return List.copyOf(quads);
        });
    }

    /** Map a (u0,v0)-(u1,v1) cut of a face's square onto that face's two free axes. */
    private static void place(Direction face, float[] from, float[] to,
                              float u0, float u1, float v0, float v1) {
        // Side faces map v to 16 minus y, so v 0 is the top; NORTH and EAST also mirror u, so
        // NORTH with u 0..8 and v 0..8 gives x 8..16 and y 8..16.
        switch (face) {
            case NORTH -> {
                from[0] = 16 - u1; to[0] = 16 - u0;
                from[1] = 16 - v1; to[1] = 16 - v0;
            }
            case SOUTH -> {
                from[0] = u0; to[0] = u1;
                from[1] = 16 - v1; to[1] = 16 - v0;
            }
            case EAST -> {
                from[2] = 16 - u1; to[2] = 16 - u0;
                from[1] = 16 - v1; to[1] = 16 - v0;
            }
            case WEST -> {
                from[2] = u0; to[2] = u1;
                from[1] = 16 - v1; to[1] = 16 - v0;
            }
            // UP maps u to x and v to z directly, while DOWN flips z.
            case UP -> {
                from[0] = u0; to[0] = u1;
                from[2] = v0; to[2] = v1;
            }
            case DOWN -> {
                from[0] = u0; to[0] = u1;
                from[2] = 16 - v1; to[2] = 16 - v0;
            }
        }
    }
}
