package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.machine.TetriumCrucibleBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;

/**
 * Tetrium Crucible: a status band whose colour shows RF mode, four furnace coils that
 * pulse while working, a crucible whose fill level tracks progress, a progress ladder,
 * side portholes with item piles and an optional RF capacitor.
 *
 * Local space, +Y up, origin at the block's south-west bottom corner.
 */
public class TetriumCrucibleRenderer extends SingleMachineRenderer<TetriumCrucibleBlockEntity> {

    public TetriumCrucibleRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    protected void draw(TetriumCrucibleBlockEntity m, float t) {
        boolean working = m.isWorking();
        boolean hot = m.rfActive();
        // The && binds tighter than ||, so the furnace is lit when burning, or when RF is active
        // while working.
        boolean furnaceOn = m.isBurning() || hot && working;
        float progress = m.progressFraction();
        // Pulses between 0.4 and 1.0.
        float rfPulse = 0.7f + 0.3f * Mth.m_14031_(t * 9f);

        // RF status band + transfer port.
        k.glow(5f, 3.2f, -1.1f, 11f, 6.8f, -0.8f, hot ? 0xFFD23A : 0xFF7A1A, furnaceOn ? rfPulse : 0.15f);
        k.corners(0f, 2f, 0f, 16f, 8f, 16f, 0xB58CFF, 0.55f + 0.45f * Mth.m_14031_(t * 2f));

        // Furnace: four burner coils — pulse while working.
        float[] coils = {10.9f, 12.6f, 14.3f, 16.0f};
        for (int i = 0; i < coils.length; i++) {
            // Each coil lags the one below by 0.9 rad, so the glow climbs upward. Negative sine is
            // clamped, keeping alpha in 0.35..1.0.
            float a = working ? 0.35f + 0.65f * Math.max(0f, Mth.m_14031_(t * 5f - i * 0.9f)) : 0.18f;
            k.glowWalls(2.3f, coils[i], 2.3f, 13.7f, coils[i] + 0.8f, 13.7f, 0.7f, 0xFF9A4A, a);
        }
        // Crucible: fill level tracks progress and changes colour near completion.
        float fill = working ? 0.12f + 0.88f * progress : 0.12f;
        k.glow(4.9f, 10.6f, 4.9f, 11.1f, 10.6f + 6f * fill, 11.1f,
                progress > 0.88f ? 0xFFE0A0 : 0xD38BFF, working ? 0.85f + 0.15f * Mth.m_14031_(t * 4f) : 0.4f);

        // Progress ladder on the top face.
        leds(6, 3.4f, 8.2f, 1.55f, 1.6f, 1.1f, working ? Math.round(progress * 6) : 0, 0xB58CFF);

        // Top bead, white near completion.
        k.glow(12.8f, 23f, 12.8f, 13.8f, 24.4f, 13.8f,
                progress > 0.9f ? 0xFFFFFF : 0xB58CFF, 1f);

        // Side porthole caps.
        k.glow(-3f, 3.9f, 4.6f, 0f, 4.2f, 5f, 0xB58CFF, 0.8f);
        k.glow(16f, 3.9f, 11f, 19f, 4.2f, 11.4f, 0xB58CFF, 0.8f);

        // Item piles flanking the porthole openings.
        pile(m.getItems().getStackInSlot(3).m_41613_(),
                -2.7f, 4f, 5.6f, 0x3A3340);
        pile(m.getItems().getStackInSlot(2).m_41613_(),
                16.2f, 4f, 5.6f, 0xB49CE6);

        // Optional RF buffer cell.
        if (m.hasRfUpgrade()) {
            capacitor(1.6f, 9.5f, 12.2f, 4.4f, 15f, 14.6f, hot, t);
        }
    }
}
