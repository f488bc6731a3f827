package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.decoy.DecoyTotemBlock;
import com.tortavik.bsp_core.decoy.DecoyTotemBlockEntity;
import com.tortavik.bsp_core.looks.TotemLook;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.totem.ShatterTotemBlock;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TotemOwner;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Draws the decoy. To anyone but its owner, an active decoy looks exactly like
 * the totem it copies. Otherwise it is a machine effigy with a glowing core,
 * with a faint ghost of a totem over it while active.
 */
public class DecoyTotemRenderer implements BlockEntityRenderer<DecoyTotemBlockEntity> {

    /**
     * Core tint for an active decoy. The alpha argument passed to k.glow sets its brightness
     * separately.
     */
    private static final int CORE = 0x7FB3FF;
    /**
     * Tint of the unlit core, used whenever the decoy is not active, broken or not.
     */
    private static final int DEAD = 0x2B3038;
    /**
     * Alpha applied to every vertex of the ghost totem that the owner sees over an active decoy.
     */
    private static final float GHOST_ALPHA = 0.3f;

    public DecoyTotemRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /** The disguise: renders as a totem wearing the copied totem's look and hat. */
    private static void disguise(DecoyTotemBlockEntity decoy, BlockState totem, PoseStack pose,
            MultiBufferSource buffers, int light, float partialTick) {
        ShatterTotemBlockEntity real = DecoyLooks.copied(decoy);
        TotemLook body = real == null ? null : real.shownBody();
        String hat = real == null ? "" : real.shownHat();
        Direction facing = totem.m_61143_(ShatterTotemBlock.FACING);

        Level level = decoy.m_58904_();
        // Takes the brighter of this block's light and the light one block up, so a dimly lit cell
        // does not leave the look dark.
        int lit = Math.max(light, LevelRenderer.m_109541_(level, decoy.m_58899_().m_7494_()));
        float time = AnimTime.ticks(partialTick);

        // LOOKS is set only when a body will be drawn, so the base model matches what TotemDress
        // adds on top.
        Minecraft.m_91087_().m_91289_().renderSingleBlock(
                totem.m_61124_(ShatterTotemBlock.LOOKS, body != null), pose, buffers, light,
                OverlayTexture.f_118083_, ModelData.EMPTY, null);
        TotemDress.draw(pose, buffers, body, hat, facing, lit, time,
                decoy.getOwner() == null ? null : new TotemOwner(decoy.getOwner(), decoy.getOwnerName()));
        // The score leader's glow shows on the disguise too, within 32 blocks of the camera.
        UUID leader = ClientScores.leader();
        // Compares squared distances: 32 * 32 = 1024 means within 32 blocks.
        if (leader != null && leader.equals(decoy.getOwner())
                && Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()
                        .m_82557_(Vec3.m_82512_(decoy.m_58899_())) < 32 * 32) {
            LeaderGlow.shell(pose, buffers, facing, time);
            LeaderGlow.sparks(decoy, level, decoy.m_58899_(), level.m_46467_());
        }
    }

    @Override
    public void m_6922_(DecoyTotemBlockEntity decoy, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        Level level = decoy.m_58904_();
        // With no level attached there is nothing to light or animate.
        if (level == null) return;

        Player viewer = Minecraft.m_91087_().f_91074_;
        boolean mine = viewer != null && decoy.isOwner(viewer);
        boolean active = decoy.isActive();
        boolean broken = decoy.isBroken();

        // A plain totem state facing the decoy's way, used by the disguise and the faint ghost.
        Direction facing = decoy.m_58900_().m_61143_(DecoyTotemBlock.FACING);
        BlockState totem = ModBlocks.SHATTER_TOTEM.get().m_49966_()
                .m_61124_(ShatterTotemBlock.FACING, facing)
                .m_61124_(ShatterTotemBlock.GLOW, ShatterTotemBlock.Glow.OWNED);
        BlockRenderDispatcher blocks = Minecraft.m_91087_().m_91289_();

        // Returns before any pose push, so there is nothing to pop on this path.
        if (active && !mine) {
            disguise(decoy, totem, pose, buffers, light, partialTick);
            return;
        }

        // Ticks to seconds, e.g. 40 ticks gives t = 2.
        float t = AnimTime.ticks(partialTick) / 20f;
        pose.m_85836_();
        // Units become pixels: 0..16 spans one block.
        pose.m_85841_(1/16f, 1/16f, 1/16f);
        MachineKit k = new MachineKit(pose, buffers, light);

        float top = broken ? 7 : 13;   // broken: shorter pillars

        // A base plate, four corner pillars and ring cages; broken, a single ring
        // and two loose pieces on the ground.
        k.box(3, 0, 3, 13, 2, 13, MachineKit.Mat.HULL2);                          // base plate
        // Each pillar is 0.8 wide, so 10.2 + 0.8 ends at 11, flush with the outer edge of the
        // rings.
        for (float[] c : new float[][]{{5, 5}, {10.2f, 5}, {5, 10.2f}, {10.2f, 10.2f}}) {
            k.box(c[0], 2, c[1], c[0] + 0.8f, top, c[1] + 0.8f, MachineKit.Mat.TRIM);   // corner pillars
        }
        for (float y : broken ? new float[]{4.5f} : new float[]{4.5f, 8.5f, 12.2f}) {   // cage rings
            // The z sides span the full 5..11 width. The x sides only fill 5.6..10.4 between them,
            // so the corners do not overlap.
            k.box(5, y,   5,   11, y + 0.6f, 5.6f,  MachineKit.Mat.MID);         // -z
            k.box(5, y,   10.4f,11, y + 0.6f, 11,   MachineKit.Mat.MID);         // +z
            k.box(5, y,   5.6f, 5.6f,y + 0.6f,10.4f,MachineKit.Mat.MID);         // -x
            k.box(10.4f, y,5.6f,11,  y + 0.6f,10.4f,MachineKit.Mat.MID);         // +x
        }
        if (broken) {
            k.box(9, 2, 11.2f, 14, 2.8f, 12.0f, MachineKit.Mat.TRIM);            // loose pieces
            k.box(2, 2, 6, 3, 2.8f, 11, MachineKit.Mat.MID);
        }

        // The core: bobs, spins and pulses while active; dark and resting when broken.
        pose.m_85836_();
        // Broken: the centre at 3.6 minus half-size 1.6 puts the core's bottom at 2, resting on
        // the base plate. Active: it bobs ±0.5 pixel around 8.
        pose.m_252880_(8, broken ? 8 - 4.4f : 8 + (active ? Mth.m_14031_(t*2)*0.5f : 0), 8);
        if (active) {
            pose.m_252781_(Axis.f_252436_.m_252961_(t * 1.4f));
            pose.m_252781_(Axis.f_252529_.m_252961_(t * 0.9f));
        }
        k.glow(-1.6f, -1.6f, -1.6f, 1.6f, 1.6f, 1.6f,
                active ? CORE : DEAD, active ? (0.75f + 0.25f * Mth.m_14031_(t*4)) : 1.0f);
        pose.m_85849_();
        // The second pop undoes the 1/16 scale, so the ghost below is drawn at block size.
        pose.m_85849_();

        if (active) {
            // Each buffer is wrapped so the ghost's alpha drops to GHOST_ALPHA. The translucent
            // sheet is passed so that alpha blends.
            MultiBufferSource faint = type -> new FaintConsumer(buffers.m_6299_(type), GHOST_ALPHA);
            blocks.renderSingleBlock(totem, pose, faint, light, OverlayTexture.f_118083_,
                    ModelData.EMPTY, Sheets.m_110792_());
        }
    }
}
