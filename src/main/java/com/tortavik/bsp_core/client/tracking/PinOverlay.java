package com.tortavik.bsp_core.client.tracking;

import com.tortavik.bsp_core.BSPClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** HUD layer that draws the pinned tracked block above everything while no
 *  screen is open, and nothing if there is no pin. */
public final class PinOverlay {
    private PinOverlay() {}

    @Mod.EventBusSubscriber(modid = "bsp_core", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Register {
        private Register() {}

        @SubscribeEvent
        public static void onHoloPinOverlay(RegisterGuiOverlaysEvent event) {
            event.registerAboveAll("holo_pin", (gui, g, partial, width, height) -> {
                Minecraft mc = Minecraft.m_91087_();
                // With no pin, nothing is drawn.
                GridModel.Box box = GridModel.pinned();
                if (box == null) return;
                if (!BSPClientConfig.pinShown()) return;
                // Hidden with F1, under any open screen, and without a player.
                if (mc.f_91066_.f_92062_ || mc.f_91080_ != null || mc.f_91074_ == null) return;
                // pinSize 1 is the large 150x96 pin; any other value gives 110x70. Odd pinCorner
                // values sit at the right, and values of 2 or more sit at the bottom, 40 px above
                // the edge.
                int w = GridModel.pinSize == 1 ? 150 : 110, h = GridModel.pinSize == 1 ? 96 : 70,
                    x = GridModel.pinCorner % 2 == 1 ? width - w - 4 : 4,
                    y = GridModel.pinCorner >= 2 ? height - h - 40 : 4;
                // The finally block restores the solid palette, so other panels keep it even if
                // drawBox throws.
                ModPanels.glass(true); // translucent palette for the HUD pin
                try {
                    GridView.drawBox(g, new GridView.Placed(box, x, y, w, h), -1, -1, false);
                } finally {
                    ModPanels.glass(false);
                }
                // Drawn after the palette restore with a fixed colour, so it does not depend on
                // the palette.
                Hud.rect(g, x, y, w, 1, 0x9919D3B0); // top accent line
            });
        }
    }
}
