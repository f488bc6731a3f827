package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.coin.CoinFactoryBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The assembly guide of an unfinished multiblock, opened by sneak-using its controller: one line a
 * part still missing, naming the block it wants and where it goes from the controller. The list
 * is read from the client's block entity each frame, so it shrinks as parts are placed.
 */
public class AssemblyGuideScreen extends Screen {

    private final BlockPos pos;

    public AssemblyGuideScreen(BlockPos pos) {
        super(Component.m_237115_("gui.bsp_core.assembly_guide"));
        this.pos = pos;
    }

    /** Opens the guide for the structure whose controller stands at {@code pos}. */
    public static void open(BlockPos pos) {
        Minecraft.m_91087_().m_91152_(new AssemblyGuideScreen(pos));
    }

    /** The missing parts as lines: the block's name, then its offset in x, y and z. */
    private List<Component> lines() {
        List<Component> out = new ArrayList<>();
        Level level = Minecraft.m_91087_().f_91073_;
        BlockEntity be = level == null ? null : level.m_7702_(pos);
        if (be instanceof CoinFactoryBlockEntity factory) {
            for (CoinFactoryBlockEntity.Part part : factory.missingParts()) {
                BlockPos at = part.pos();
                out.add(Component.m_237110_("gui.bsp_core.assembly_guide.part", part.block().m_49954_(),
                        at.m_123341_() - pos.m_123341_(), at.m_123342_() - pos.m_123342_(),
                        at.m_123343_() - pos.m_123343_()));
            }
        }
        if (out.isEmpty()) out.add(Component.m_237115_("gui.bsp_core.assembly_guide.complete"));
        return out;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int y = 20;
        g.m_280614_(f_96547_, f_96539_, 20, y, 0xFFFFFF, true);
        for (Component line : lines()) {
            y += 12;
            g.m_280614_(f_96547_, line, 20, y, 0xD0D0D0, false);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
