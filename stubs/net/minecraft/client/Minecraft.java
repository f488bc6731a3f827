// Stand-in for Minecraft's client (Minecraft): a plain no-op client with a fixed-size window, no world and no screen.
package net.minecraft.client;

import javax.annotation.Nullable;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;

/** The client. It joins no world: player, level and connection stay null; a set screen is only remembered. */
public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    /** player. */
    @Nullable
    public LocalPlayer f_91074_;
    /** level. */
    @Nullable
    public ClientLevel f_91073_;
    /** screen. */
    @Nullable
    public Screen f_91080_;
    /** font. */
    public final Font f_91062_ = new Font();
    /** options. */
    public final Options f_91066_ = new Options();

    private final Window window = new Window();
    private final SoundManager sounds = new SoundManager();
    private final TextureManager textures = new TextureManager();

    /** getInstance. */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** getWindow. */
    public Window m_91268_() {
        return window;
    }

    /** setScreen. */
    public void m_91152_(@Nullable Screen screen) {
        f_91080_ = screen;
    }

    /** getSoundManager. */
    public SoundManager m_91106_() {
        return sounds;
    }

    /** getTextureManager. */
    public TextureManager m_91097_() {
        return textures;
    }

    /** getConnection: none, as no server is joined. */
    @Nullable
    public ClientPacketListener m_91403_() {
        return null;
    }
}
