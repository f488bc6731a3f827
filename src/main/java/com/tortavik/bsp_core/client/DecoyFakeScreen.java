package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.decoy.DecoyTotemBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * What a thief sees at a decoy: the owner's totem screen, as far as they can tell, with nothing behind it.
 * It closes when they walk away or the decoy is gone.
 */
public class DecoyFakeScreen extends Screen {

    private static final int W = 220, H = 90;
    private static final int BG = 0xF010151C, TQ = 0xFF19D3B0, MUTED = 0x9AA3B5;

    private final BlockPos pos;

    private DecoyFakeScreen(BlockPos pos, String ownerName) {
        // The title a real totem's screen has.
        super(Component.m_237110_("container.bsp_core.shatter_totem", ownerName));
        this.pos = pos;
    }

    public static void open(BlockPos pos, String ownerName) {
        Minecraft.m_91087_().m_91152_(new DecoyFakeScreen(pos, ownerName));
    }

    @Override
    public void m_86600_() {
        // Gone as a real totem's screen would go: the block is no decoy any more, or they are more than
        // eight blocks from its centre.
        if (f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91073_ == null
                || !(f_96541_.f_91073_.m_7702_(pos) instanceof DecoyTotemBlockEntity)
                || f_96541_.f_91074_.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 64) {
            m_7379_();
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int x = (f_96543_ - W) / 2, y = (f_96544_ - H) / 2;
        g.m_280509_(x - 1, y - 1, x + W + 1, y + H + 1, TQ);
        g.m_280509_(x, y, x + W, y + H, BG);
        g.m_280614_(f_96547_, f_96539_, x + 10, y + 8, 0x19D3B0, false);
        g.m_280614_(f_96547_, Component.m_237115_("container.bsp_core.totem_upgrades"), x + 10, y + 40, MUTED, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
