package com.tortavik.bsp_core.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Every BSP Core screen gets its key presses and releases forwarded straight to the screen and
 * cancelled, so no other handler sees them. ESC is left to the normal handling.
 */
@Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
public final class ScreenKeys {

    /**
     * Matching is by prefix of the fully qualified class name, so any screen class under this
     * package tree counts, sub-packages included; a screen class placed outside it is not handled
     * here.
     */
    private static final String OURS = "com.tortavik.bsp_core.";

    private ScreenKeys() {
    }

    public static boolean isOurs(Screen s) {
        return s != null && s.getClass().getName().startsWith(OURS);
    }

    /**
     * Highest priority so this runs before other subscribers; once cancelled, lower-priority
     * handlers never see the key.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKey(ScreenEvent.KeyPressed.Pre e) {
        Screen s = e.getScreen();
        // ESC is left out so it still closes the screen the normal way.
        if (isOurs(s) && e.getKeyCode() != GLFW.GLFW_KEY_ESCAPE) {
            s.m_7933_(e.getKeyCode(), e.getScanCode(), e.getModifiers());
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKeyUp(ScreenEvent.KeyReleased.Pre e) {
        Screen s = e.getScreen();
        // Releases follow the same rule as presses, so each forwarded press gets its release.
        if (isOurs(s) && e.getKeyCode() != GLFW.GLFW_KEY_ESCAPE) {
            s.m_7920_(e.getKeyCode(), e.getScanCode(), e.getModifiers());
            e.setCanceled(true);
        }
    }
}
