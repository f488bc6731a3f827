// Stand-in for Minecraft's GuiGraphics (2D drawing on screen): a plain no-op, nothing is drawn.
package net.minecraft.client.gui;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Draws nothing; text draws return where the text would end. */
public class GuiGraphics {

    private final PoseStack pose = new PoseStack();

    public GuiGraphics() {
    }

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) {
    }

    /** flush. */
    public void m_280262_() {
    }

    /** drawManaged. */
    public void m_286007_(Runnable draw) {
        draw.run();
    }

    /** setColor. */
    public void m_280246_(float r, float g, float b, float a) {
    }

    /** fill (a render type). */
    public void m_285944_(RenderType type, int x0, int y0, int x1, int y1, int colour) {
    }

    /** blit (a texture region). */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
    }

    /** renderFakeItem. */
    public void m_280203_(ItemStack stack, int x, int y) {
    }

    /** renderTooltip (lines). */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
    }

    /** pose. */
    public PoseStack m_280168_() {
        return pose;
    }

    /** fill. */
    public void m_280509_(int x0, int y0, int x1, int y1, int colour) {
    }

    /** drawString (text). */
    public int m_280056_(Font font, String text, int x, int y, int colour, boolean shadow) {
        return x + font.m_92895_(text);
    }

    /** drawString (component). */
    public int m_280614_(Font font, Component text, int x, int y, int colour, boolean shadow) {
        return x + font.m_92852_(text);
    }

    /** drawString (wrapped line). */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
        return x + font.m_92724_(text);
    }

    /** renderItem. */
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /** renderItemDecorations. */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
    }

    /** renderTooltip (item). */
    public void m_280153_(Font font, ItemStack stack, int x, int y) {
    }

    /** renderTooltip (component). */
    public void m_280557_(Font font, Component text, int x, int y) {
    }

    /** renderTooltip with a tooltip picture. */
    public void m_280677_(Font font, List<Component> lines, java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> image,
                          int x, int y) {
    }

    /** renderComponentTooltip. */
    public void m_280666_(Font font, List<Component> lines, int x, int y) {
    }

    /** blit (a texture region, scaled). */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    /** enableScissor. */
    public void m_280588_(int x0, int y0, int x1, int y1) {
    }

    /** disableScissor. */
    public void m_280618_() {
    }
}
