// Stand-in for Minecraft's client (Minecraft): a plain no-op client with a fixed-size window and no world; a set screen is laid out, never drawn.
package net.minecraft.client;

import java.io.File;

import javax.annotation.Nullable;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;

/** The client. It joins no world: player, level and connection stay null; a set screen is laid out and remembered. */
public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    /** ON_OSX. */
    public static final boolean f_91002_ = false;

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
    /** gameRenderer, mouseHandler, keyboardHandler. */
    public final GameRenderer f_91063_ = new GameRenderer();
    public final MouseHandler f_91067_ = new MouseHandler();
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    /** gameDirectory. */
    public final File f_91069_ = new File(".");
    /** hitResult: what the crosshair is on; nothing, as no world is joined. */
    @Nullable
    public net.minecraft.world.phys.HitResult f_91077_;
    /** gameMode: sends a menu's button clicks to the server. */
    @Nullable
    public MultiPlayerGameMode f_91072_ = new MultiPlayerGameMode();

    private final Window window = new Window();
    private final SoundManager sounds = new SoundManager();
    private final TextureManager textures = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainTarget = new TextureTarget(854, 480, true, false);
    private final ModelManager models = new ModelManager();
    private final BlockRenderDispatcher blocks = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entities = new EntityRenderDispatcher();
    private final SkinManager skins = new SkinManager();
    private final ItemRenderer items = new ItemRenderer();
    private final User user = new User();
    /** particleEngine. */
    public final net.minecraft.client.particle.ParticleEngine f_91061_ = new net.minecraft.client.particle.ParticleEngine();
    private final net.minecraft.client.color.item.ItemColors itemColors = new net.minecraft.client.color.item.ItemColors();

    /** getItemColors (Forge's): the item tints. */
    public net.minecraft.client.color.item.ItemColors getItemColors() {
        return itemColors;
    }

    /** Stand-in only: every screen set, in order, for the host to print. */
    public final java.util.List<Screen> shown = new java.util.ArrayList<>();

    /** getTextureAtlas: the sprites of an atlas by id; each covers the whole sheet here. */
    public java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.texture.TextureAtlasSprite> m_91258_(
            net.minecraft.resources.ResourceLocation atlas) {
        return sprite -> new net.minecraft.client.renderer.texture.TextureAtlasSprite();
    }

    /** getInstance. */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** getWindow. */
    public Window m_91268_() {
        return window;
    }

    /** setScreen: the old screen is told it is removed, the new one is laid out at the window's size. */
    public void m_91152_(@Nullable Screen screen) {
        if (f_91080_ != null && f_91080_ != screen) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen == null) return;
        shown.add(screen);
        screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** getSoundManager. */
    public SoundManager m_91106_() {
        return sounds;
    }

    /** getTextureManager. */
    public TextureManager m_91097_() {
        return textures;
    }

    /** getResourceManager: no resource pack is loaded. */
    public net.minecraft.server.packs.resources.ResourceManager m_91098_() {
        return new net.minecraft.server.packs.resources.ResourceManager() {};
    }

    /** getConnection: none, as no server is joined. */
    @Nullable
    public ClientPacketListener m_91403_() {
        return null;
    }

    /** renderBuffers. */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getMainRenderTarget. */
    public RenderTarget m_91385_() {
        return mainTarget;
    }

    /** getModelManager. */
    public ModelManager m_91304_() {
        return models;
    }

    /** getBlockRenderer. */
    public BlockRenderDispatcher m_91289_() {
        return blocks;
    }

    /** getEntityRenderDispatcher. */
    public EntityRenderDispatcher m_91290_() {
        return entities;
    }

    /** getItemRenderer. */
    public ItemRenderer m_91291_() {
        return items;
    }

    /** getSkinManager. */
    public SkinManager m_91109_() {
        return skins;
    }

    /** getUser. */
    public User m_91094_() {
        return user;
    }

    /** getFrameTime. */
    public float m_91296_() {
        return 0F;
    }

    /** isPaused. */
    public boolean m_91104_() {
        return false;
    }

    /** isLocalServer. */
    public boolean m_91091_() {
        return false;
    }

    /** getCurrentServer: none. */
    @Nullable
    public ServerData m_91089_() {
        return null;
    }

    /** pauseGame. */
    public void m_7440_(boolean pauseOnly) {
    }

    /** Runs the task at once (this thread stands for the client's). */
    public void execute(Runnable task) {
        task.run();
    }
}
