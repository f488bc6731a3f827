// Stand-in for Minecraft's SkinManager (player skins): every player wears the default skin.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceLocation;

/** Skins. */
public class SkinManager {

    /** getInsecureSkinLocation. */
    public ResourceLocation m_240306_(GameProfile profile) {
        return DefaultPlayerSkin.m_118627_(profile.getId());
    }
}
