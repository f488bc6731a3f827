package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.totem.TotemOwner;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** Player skins for totems that wear their owner's head. */
public final class PlayerSkins {

    private PlayerSkins() {}

    /** The owner's skin: an online player's own, else the profile looked up once and kept (the board's cache). */
    public static ResourceLocation get(TotemOwner owner) {
        return Minecraft.m_91087_().m_91109_().m_240306_(BountyBoardRenderer.profile(owner.uuid(), owner.name()));
    }
}
