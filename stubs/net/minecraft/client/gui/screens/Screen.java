// Stand-in for Minecraft's Screen (a GUI screen): a plain no-op base, never shown by the no-op client.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/** A screen: a title, a size, its widgets and the input methods subclasses override. */
public abstract class Screen implements GuiEventListener {

    /** title. */
    protected final Component f_96539_;
    /** width, height. */
    public int f_96543_;
    public int f_96544_;
    /** minecraft. */
    @Nullable
    protected Minecraft f_96541_;
    /** font. */
    protected Font f_96547_;

    /** renderables (the code reaches it by reflection). */
    private final List<Object> f_169369_ = new ArrayList<>();
    private final List<GuiEventListener> widgets = new ArrayList<>();
    @Nullable
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** init. */
    protected void m_7856_() {
    }

    /** init: remembers the client and size, then lays the screen out between Forge's init events. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this))) m_232761_();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this::m_142416_));
    }

    /** resize: sets the size and lays the screen out again. */
    public void m_6574_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    /** rebuildWidgets. */
    protected void m_232761_() {
        widgets.clear();
        f_169369_.clear();
        focused = null;
        m_7856_();
    }

    /** addRenderableWidget. */
    protected <T extends GuiEventListener> T m_142416_(T widget) {
        widgets.add(widget);
        f_169369_.add(widget);
        return widget;
    }

    /** children. */
    public List<? extends GuiEventListener> m_6702_() {
        return widgets;
    }

    /** getFocused. */
    @Nullable
    public GuiEventListener m_7222_() {
        return focused;
    }

    /** setFocused. */
    public void m_7522_(@Nullable GuiEventListener listener) {
        if (focused != null) focused.m_93692_(false);
        focused = listener;
        if (listener != null) listener.m_93692_(true);
    }

    @Override
    public void m_93692_(boolean focused) {
    }

    @Override
    public boolean m_93696_() {
        return false;
    }

    /** render. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** renderWithTooltip. */
    public void m_280264_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderBackground. */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** tick. */
    public void m_86600_() {
    }

    /** removed. */
    public void m_7861_() {
    }

    /** onClose. */
    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    /** isPauseScreen. */
    public boolean m_7043_() {
        return true;
    }

    /** getTooltipFromItem: the item's name. */
    public static List<Component> m_280152_(Minecraft minecraft, ItemStack stack) {
        return List.of(stack.m_41786_());
    }

    /** hasShiftDown: no keys are ever down. */
    public static boolean m_96638_() {
        return false;
    }
}
