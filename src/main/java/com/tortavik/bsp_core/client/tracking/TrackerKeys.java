/*
 * Declares the holo-grid key mappings, registers them with Forge and polls them once per client
 * tick to open the grid screen, page through GridModel, toggle the pin setting or call
 * Popout.focus. All of them share one category and one default key code. The open and pin keys use
 * the in-game conflict context, while the paging and focus keys are universal. pageKey offers the
 * same paging logic for a raw key and scan code pair.
 */
package com.tortavik.bsp_core.client.tracking;

import com.mojang.blaze3d.platform.InputConstants;
import com.tortavik.bsp_core.BSPClientConfig;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class TrackerKeys {

    private static final String CAT = "key.categories.bsp_core";

    public static final KeyMapping OPEN = key("key.bsp_core.holo_open", KeyConflictContext.IN_GAME);
    public static final KeyMapping NEXT = key("key.bsp_core.holo_next", KeyConflictContext.UNIVERSAL);
    public static final KeyMapping PREV = key("key.bsp_core.holo_prev", KeyConflictContext.UNIVERSAL);
    public static final KeyMapping PIN = key("key.bsp_core.holo_pin", KeyConflictContext.IN_GAME);
    public static final KeyMapping FOCUS = key("key.bsp_core.holo_focus", KeyConflictContext.UNIVERSAL);

    public static final KeyMapping[] PAGES = new KeyMapping[9];

    static {
        for (int i = 0; i < 9; i++) {
            // The page keys map to GridModel pages 0 to 8, though their names run from 1 to 9.
            PAGES[i] = key("key.bsp_core.holo_page" + (i + 1), KeyConflictContext.UNIVERSAL);
        }
    }

    private TrackerKeys() {}

    private static KeyMapping key(String name, KeyConflictContext ctx) {
        return new KeyMapping(name, ctx, InputConstants.Type.KEYSYM,
                InputConstants.f_84822_.m_84873_(), CAT);
    }

    /**
     * Tests NEXT, then PREV, then the nine page keys, and acts on the first that matches; it
     * returns false when none match so the caller can handle the key another way.
     */
    static boolean pageKey(int key, int scan) {
        if (NEXT.m_90832_(key, scan)) {
            GridModel.next(1);
            return true;
        }
        if (PREV.m_90832_(key, scan)) {
            GridModel.next(-1);
            return true;
        }
        for (int i = 0; i < 9; i++) {
            if (PAGES[i].m_90832_(key, scan)) {
                GridModel.show(i);
                return true;
            }
        }
        return false;
    }

    @Mod.EventBusSubscriber(modid = "bsp_core", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Register {
        @SubscribeEvent
        public static void onHoloKeys(RegisterKeyMappingsEvent event) {
            event.register(OPEN);
            event.register(NEXT);
            event.register(PREV);
            for (KeyMapping k : PAGES) {
                event.register(k);
            }
            event.register(PIN);
            event.register(FOCUS);
        }
    }

    @Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
    public static final class Tick {
        @SubscribeEvent
        public static void onHoloClientTick(TickEvent.ClientTickEvent event) {
            Minecraft mc = Minecraft.m_91087_();
            // Runs only in the END phase and only while a local player exists.
            if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null) {
                return;
            }
            // Each while loop drains every press queued since the last tick, so two presses within
            // one tick act twice.
            while (OPEN.m_90859_()) {
                HoloGridScreen.open();
            }
            while (NEXT.m_90859_()) {
                GridModel.next(1);
            }
            while (PREV.m_90859_()) {
                GridModel.next(-1);
            }
            for (int i = 0; i < 9; i++) {
                while (PAGES[i].m_90859_()) {
                    GridModel.show(i);
                }
            }
            while (PIN.m_90859_()) {
                // Flips the stored pin setting and then calls WatchSet.update(), so the change
                // takes effect straight away.
                BSPClientConfig.set(BSPClientConfig.PIN_SHOWN, !BSPClientConfig.pinShown());
                WatchSet.update();
            }
            while (FOCUS.m_90859_()) {
                Popout.focus();
            }
        }
    }
}
