package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws {@link Fitted} screens scaled so the panel fits the window. On small
 * windows the scale shrinks (down to 0.5); on a large window the panel grows
 * up to {@link Fitted#grow()} (never past the window). Mouse input is mapped
 * into the <em>scaled</em> frame.
 */
@Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
public final class ScreenFit {

  private ScreenFit() {}

  /**
   * A screen that should get the fit scaling instead of being drawn at native
   * size.
   */
  public interface Fitted {
    int panelWidth();

    int panelHeight();

    /**
     * Max size-up factor (above 1) for large windows. Default 1 (no growth);
     * the panel is still never drawn past the window.
     */
    default float grow() {
      return 1f;
    }
  }

  private static final int MARGIN = 4;

  private static float drawing = 1f;

  /** Current scale for the screen (1 when it is not {@link Fitted}). */
  static float scale(Screen screen) {
    if (!(screen instanceof Fitted fitted)) return 1f;
    Window w = Minecraft.m_91087_().m_91268_();
    float fit = Math.min(
      (float) (w.m_85445_() - MARGIN) / fitted.panelWidth(),
      (float) (w.m_85446_() - MARGIN) / fitted.panelHeight());
    // Grow values below 1 count as 1. The 0.5 floor wins over fit, so a very small window can clip
    // the panel. Example: panel 200x150 in a 304x204 window gives fit min(1.5, 1.33) = 1.33.
    return Math.max(0.5f, Math.min(Math.max(1f, fitted.grow()), fit));
  }

  /**
   * Scissor in scaled coordinates, converted with the <em>current</em> draw
   * scale and rounded outwards.
   */
  static void scissor(GuiGraphics g, int x0, int y0, int x1, int y1) {
    // Only holds the scale inside a scaled draw; any other caller gets 1. Example: x0=3, x1=10 at
    // s=1.5 gives 4..15, so partly covered pixels stay inside the clip.
    float s = drawing;
    g.m_280588_((int) Math.floor(x0 * s), (int) Math.floor(y0 * s),
      (int) Math.ceil(x1 * s), (int) Math.ceil(y1 * s));
  }

  @SubscribeEvent
  public static void onInit(ScreenEvent.Init.Pre event) {
    if (!(event.getScreen() instanceof Fitted)) return;
    // Set the scale-adjusted frame before the screen places its widgets.
    var w = Minecraft.m_91087_().m_91268_();
    float s = scale(event.getScreen());
    // Example: a 304-wide window at s=1.33 gives a 228-wide frame.
    event.getScreen().f_96543_ = Math.round(w.m_85445_() / s);
    event.getScreen().f_96544_ = Math.round(w.m_85446_() / s);
  }

  @SubscribeEvent
  public static void onRender(ScreenEvent.Render.Pre event) {
    Screen screen = event.getScreen();
    if (!(screen instanceof Fitted)) return;
    float s = scale(screen);

    // Live resize: when the scaled frame changes, go through resize() so the
    // screen is re-initialised with the new frame.
    var win = Minecraft.m_91087_().m_91268_();
    // Same rounding as onInit, so an unchanged window never triggers a resize.
    int fw = Math.round(win.m_85445_() / s);
    int fh = Math.round(win.m_85446_() / s);
    if (screen.f_96543_ != fw || screen.f_96544_ != fh)
      screen.m_6574_(Minecraft.m_91087_(), win.m_85445_(), win.m_85446_());

    // Checked only after the resize, because the frame also depends on s at native scale.
    if (s == 1f) return; // native scale, drawn normally
    event.setCanceled(true); // we perform the (scaled) draw below

    GuiGraphics g = event.getGuiGraphics();
    g.m_280168_().m_85836_();
    g.m_280168_().m_85841_(s, s, 1f);
    drawing = s;
    // The finally block resets the scale and pops the pose even if drawing throws, so the stack
    // stays balanced.
    try {
      screen.m_280264_(g, (int) (event.getMouseX() / s), (int) (event.getMouseY() / s),
        event.getPartialTick());
    } finally {
      drawing = 1f;
      g.m_280168_().m_85849_();
    }
  }

  @SubscribeEvent
  public static void onClick(ScreenEvent.MouseButtonPressed.Pre event) {
    // Non-Fitted screens get 1 and pass through untouched.
    float s = scale(event.getScreen());
    if (s == 1f) return;
    event.setCanceled(true);
    event.getScreen().m_6375_(event.getMouseX() / s, event.getMouseY() / s, event.getButton());
  }

  @SubscribeEvent
  public static void onRelease(ScreenEvent.MouseButtonReleased.Pre event) {
    float s = scale(event.getScreen());
    if (s == 1f) return;
    event.setCanceled(true);
    event.getScreen().m_6348_(event.getMouseX() / s, event.getMouseY() / s, event.getButton());
  }

  @SubscribeEvent
  public static void onDrag(ScreenEvent.MouseDragged.Pre event) {
    float s = scale(event.getScreen());
    if (s == 1f) return;
    event.setCanceled(true);
    // Drag deltas are divided too, so movement matches the scaled frame.
    event.getScreen().m_7979_(event.getMouseX() / s, event.getMouseY() / s,
      event.getMouseButton(), event.getDragX() / s, event.getDragY() / s);
  }

  @SubscribeEvent
  public static void onScroll(ScreenEvent.MouseScrolled.Pre event) {
    float s = scale(event.getScreen());
    if (s == 1f) return;
    event.setCanceled(true);
    event.getScreen().m_6050_(event.getMouseX() / s, event.getMouseY() / s, event.getScrollDelta());
  }
}
