package com.tortavik.bsp_core.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the current server data across a client reset.
 *
 * <p>The server data is saved when {@code ClientReset.handleClear} runs; if the first server data
 * stored in {@code handleReset} is null, the saved one is used instead.
 */
@Pseudo
@Mixin(targets = "gg.chaldea.client.reset.packet.ClientReset", remap = false)
public abstract class ClientResetServerDataMixin {
    /**
     * Volatile so the value written in handleClear is seen by handleReset, whichever thread each
     * runs on.
     */
    @Unique
    private static volatile ServerData bsp_core$savedServer;

    /**
     * With require = 0 the injection is skipped without error if the target method is absent.
     */
    @Inject(method = "handleClear", at = @At("HEAD"), require = 0)
    private static void bsp_core$saveServer(NetworkEvent.Context ctx, CallbackInfoReturnable<Boolean> cir) {
        bsp_core$savedServer = Minecraft.m_91087_().m_91089_();
    }

    /**
     * Ordinal 0 selects the first ServerData local stored in handleReset.
     */
    @ModifyVariable(method = "handleReset", at = @At("STORE"), ordinal = 0, require = 0)
    private static ServerData bsp_core$restoreServer(ServerData current) {
        ServerData saved = bsp_core$savedServer;
        // Cleared on read, so one saved value serves at most one reset.
        bsp_core$savedServer = null;
        // only take over when nothing was stored
        return current == null && saved != null ? saved : current;
    }
}
