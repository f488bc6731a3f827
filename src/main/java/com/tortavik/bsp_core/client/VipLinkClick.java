package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.api.BspBoards;
import com.tortavik.bsp_core.score.ScoreScreenBlock;
import com.tortavik.bsp_core.score.ScoreScreenBlockEntity;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Makes the VIP board's link clickable: using the use key on a score screen whose VIP board is
 *  showing a link opens a confirm dialog instead of the block interaction.
 *
 *  <p>Decided by where the pick hits the screen face. A click on a board with no link is left
 *  alone. */
@Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
public final class VipLinkClick {

    /** The pick distance, in blocks. */
    public static final double REACH = 16.0;

    private VipLinkClick() {}

    @SubscribeEvent
    public static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the use key acts here, and only once a player and a level exist. Other keys fall
        // through untouched.
        if (!event.isUseItem() || mc.f_91074_ == null || mc.f_91073_ == null) return;
        /* Looking at an entity, the key talks to it */
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.ENTITY) return;

        float partial = mc.m_91296_();
        // Fluids are not hit, so water in front of a screen does not block the click. The reach
        // goes well past normal use reach.
        HitResult hit = mc.f_91074_.m_19907_(REACH, partial, false);
        // A pick that hits nothing still returns a BlockHitResult, typed MISS, so the type is
        // checked as well.
        if (!(hit instanceof BlockHitResult block) || hit.m_6662_() != HitResult.Type.BLOCK) return;

        String link = linkAt(mc, mc.f_91073_, block, partial);
        if (link == null) return;
        /* Eat the block interaction */
        event.setCanceled(true);
        event.setSwingHand(false);
        // A screen already open gets no second dialog stacked on it, but the block use is still
        // cancelled.
        if (mc.f_91080_ != null) return;
        mc.m_91152_(new ConfirmLinkScreen(open -> {
            /* Recheck the link before opening it */
            if (open && ScoreScreenBlockEntity.validLink(link)) {
                Util.m_137581_().m_137646_(link);
            }
            // The dialog closes whichever button is pressed.
            mc.m_91152_(null);
        }, link, false));
    }

    /** The validated link under a block hit, or null when the board isn't showing one there. */
    @Nullable
    static String linkAt(Minecraft mc, Level level, BlockHitResult hit, float partialTick) {
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof ScoreScreenBlock)) return null;
        Direction facing = state.m_61143_(ScoreScreenBlock.FACING);
        /* The screen front faces the viewer; the back is just a block */
        if (hit.m_82434_() != facing) return null;

        // Every tile of a multi-block screen reads the block entity at the origin, so a hit on any
        // tile works.
        BlockPos origin = ScoreScreenBlock.origin(level, pos, facing);
        if (!(level.m_7702_(origin) instanceof ScoreScreenBlockEntity screen)) return null;
        /* The clock the renderer uses */
        float t = ScoreScreenRenderer.clock(level, partialTick);
        /* Only while the VIP board is showing and has a link */
        Optional<BspBoards.Board> board = BspBoards.board(ClientVips.BOARD);
        if (board.isEmpty() || !ScoreScreenRenderer.showsVips(screen, t)
                || !VipBoardLayout.hasLink(screen.vip())) {
            return null;
        }
        int[] wh = ScoreScreenBlock.size(level, origin, facing);
        ScoreScreenRenderer.Shown shown = ScoreScreenRenderer.shown(screen, t);
        // The layout is rebuilt from this frame's screen state, so the key area tested below
        // matches the board being drawn now.
        boolean dots = screen.mode() == 4 && shown.count() > 1;
        // The canvas is 64 units per block, so a 3 by 2 screen is 192 by 128.
        VipBoardLayout layout = ScoreScreenRenderer.vipLayout(mc.f_91062_, screen, board.get().title(),
                wh[0] * 64, wh[1] * 64, ScoreScreenRenderer.unit(screen, wh[0], wh[1]), dots);
        /* The hit point in canvas coordinates */
        float[] c = ScoreScreenBlock.canvasPoint(hit.m_82450_(), origin, facing, wh[1]);
        return layout.onKey(c[0], c[1]) ? screen.vip().link() : null;
    }
}
