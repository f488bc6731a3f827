// Stand-in for Minecraft's AbstractContainerScreen (the screen of a menu): a plain no-op base, never shown.
package net.minecraft.client.gui.screens.inventory;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/** The screen of a menu: the menu, the panel's size and place, and the drawing steps subclasses fill in. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {

    /** menu. */
    protected final T f_97732_;
    /** imageWidth, imageHeight. */
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    /** leftPos, topPos. */
    protected int f_97735_;
    protected int f_97736_;
    /** inventoryLabelX, inventoryLabelY: where the inventory's title is drawn. */
    protected int f_97730_ = 8;
    protected int f_97731_ = 72;
    /** titleLabelX, titleLabelY. */
    protected int f_97728_ = 8;
    protected int f_97729_ = 6;
    /** playerInventoryTitle. */
    protected final Component f_169604_;
    /** hoveredSlot: the slot under the mouse, if any (never, without a mouse). */
    @Nullable
    protected Slot f_97734_;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_169604_ = Component.m_237115_("container.inventory");
    }

    @Override
    protected void m_7856_() {
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    /** renderBg. */
    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    /** renderLabels. */
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    /** renderTooltip. */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    /** getTooltipFromContainerItem: the item's tooltip lines. */
    protected java.util.List<Component> m_280553_(net.minecraft.world.item.ItemStack stack) {
        return m_280152_(f_96541_, stack);
    }

    /** containerTick. */
    protected void m_181908_() {
    }

    /** getMenu. */
    public T m_6262_() {
        return f_97732_;
    }

    public int getGuiLeft() {
        return f_97735_;
    }

    public int getGuiTop() {
        return f_97736_;
    }

    public int getXSize() {
        return f_97726_;
    }

    public int getYSize() {
        return f_97727_;
    }

    /** The slot under the mouse: none, as there is no mouse. */
    @Nullable
    public Slot getSlotUnderMouse() {
        return null;
    }
}
