// Stand-in for Forge's ForgeGui (the in-game HUD): a plain no-op, never made.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

/** The HUD. */
public class ForgeGui {

    /** How high the HUD's left and right columns reach. */
    public int leftHeight = 39;
    public int rightHeight = 39;

    private ForgeGui() {}

    /** getFont. */
    public Font m_93082_() {
        return Minecraft.m_91087_().f_91062_;
    }
}
