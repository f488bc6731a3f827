package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.client.tracking.Hud;
import com.tortavik.bsp_core.machine.MachineBlockEntity;
import com.tortavik.bsp_core.machine.MachineMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * A machine's screen (Tetrium Crucible, Combination Forge, Illyrium Crucible, Magnetic Centrifuge):
 * its slots where its layout puts them, the upgrade row, and its synced values as text: the job's
 * progress, the fuel burning, the lava, the RF stored, and what it lacks to work.
 */
public class MachineScreen extends TextMenuScreen<MachineMenu> {

    public MachineScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        int right = 0;
        for (Slot s : menu.f_38839_) right = Math.max(right, s.f_40220_ + 16);
        this.f_97726_ = right + 8;
        this.f_97727_ = MachineMenu.INV_Y + 58 + 16 + 8;
        this.f_97730_ = MachineMenu.INV_X;
        this.f_97731_ = MachineMenu.INV_Y - 11;
    }

    @Override
    protected void figures(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        MachineBlockEntity machine = f_97732_.machine();
        int progress = f_97732_.data().m_6413_(0), work = f_97732_.data().m_6413_(1);
        int burn = f_97732_.data().m_6413_(2), burnTotal = f_97732_.data().m_6413_(3);
        int fluid = f_97732_.data().m_6413_(4), capacity = f_97732_.data().m_6413_(5);
        int ly = y + 100;
        line(g, "machine.progress", x + 8, ly, Hud.FG, work <= 0 ? 0 : progress * 100 / work);
        if (machine.hasFuelSlot()) line(g, "machine.burn", x + 8, ly += 10, Hud.GOLD, burn, burnTotal);
        if (capacity > 0) line(g, "machine.lava", x + 8, ly += 10, Hud.COPPER, fluid, capacity);
        if (machine.takesEnergy()) line(g, "machine.energy", x + 8, ly += 10, Hud.BAD, f_97732_.data().m_6413_(6));
        for (MachineBlockEntity.Need need : machine.missing(fluid, burn > 0)) {
            g.m_280614_(f_96547_, need.text(), x + 8, ly += 10, Hud.MUTED & 0xFFFFFF, false);
        }
    }
}
