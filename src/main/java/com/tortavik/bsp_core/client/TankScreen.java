package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.chamber.ChamberSpawner;
import com.tortavik.bsp_core.chamber.MobPowers;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.ChamberActionPacket;
import com.tortavik.bsp_core.network.ChunkActionPacket;
import com.tortavik.bsp_core.network.TankViewPacket;
import com.tortavik.bsp_core.network.ValveSetPacket;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The plasma view a tank, an interface's network or a valve sends: its plasma, its ports, runs
 * and powers, and a chamber's tab. Clicking the chamber's mode line steps the spawn mode and its
 * feed line stops the feed; below it, each drop with a mob power its loot holds, clicked, becomes the
 * feed at the feed's level, or, already the feed, steps its level 1 to 3; on a valve, the limit line
 * steps the limit by a tenth of the most and the redstone line flips the switch. It asks for a fresh view about once a second.
 */
public class TankScreen extends Screen {

    private static final int TEXT = 0xE6EAF2, MUTED = 0x9AA3B5, LINE_H = 11;

    private TankViewPacket view;
    private int ticks;

    private TankScreen(TankViewPacket view) {
        super(Component.m_237115_("gui.bsp_core.tank"));
        this.view = view;
    }

    /** A fresh view: shown on an open screen of the same block, else in a new screen. */
    public static void receive(TankViewPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof TankScreen open && open.view.pos().equals(msg.pos())) open.view = msg;
        else mc.m_91152_(new TankScreen(msg));
    }

    /** A valve's view: one port line at the valve itself. */
    private boolean valve() {
        return view.w() == 0 && view.ports().size() == 1 && view.ports().get(0).pos().equals(view.pos())
                && view.cables().isEmpty();
    }

    private List<Component> lines() {
        List<Component> out = new ArrayList<>();
        if (valve()) {
            TankViewPacket.Port p = view.ports().get(0);
            out.add(Component.m_237110_("gui.bsp_core.valve.limit", p.in()));
            out.add(Component.m_237115_(p.mode() == 1 ? "gui.bsp_core.valve.redstone_on" : "gui.bsp_core.valve.redstone_off"));
            out.add(Component.m_237110_("gui.bsp_core.valve.flow", p.out()));
            return out;
        }
        if (view.w() > 0) out.add(Component.m_237110_("gui.bsp_core.tank.size", view.w(), view.h(), view.d()));
        out.add(Component.m_237110_("gui.bsp_core.tank.stored", String.format("%,d", view.stored()),
                String.format("%,d", view.capacity())));
        if (view.w() > 0) out.add(Component.m_237110_("gui.bsp_core.tank.pools", view.plain(), view.totem()));
        TankViewPacket.Chamber c = view.chamber();
        if (c != null) {
            out.add(Component.m_237110_("gui.bsp_core.chamber.mode", c.mode(), c.alive(), c.maxAlive(), c.nextSeconds()));
            out.add(Component.m_237110_("gui.bsp_core.chamber.feed", c.feedItem(), c.feedLevel()));
            for (String id : feeds(c)) out.add(Component.m_237110_("gui.bsp_core.chamber.feed_pick", id));
            for (TankViewPacket.Spawn s : c.spawns())
                out.add(Component.m_237110_("gui.bsp_core.chamber.spawn", s.entity(), s.permille(), s.drop()));
        }
        for (TankViewPacket.Port p : view.ports())
            out.add(Component.m_237110_("gui.bsp_core.tank.port", p.pos().m_123341_(), p.pos().m_123342_(),
                    p.pos().m_123343_(), p.in(), p.out()));
        TotemUpgrades.Buff[] buffs = TotemUpgrades.Buff.values();
        for (TankViewPacket.Power p : view.powers())
            if (p.ordinal() >= 0 && p.ordinal() < buffs.length)
                out.add(Component.m_237110_("gui.bsp_core.tank.power",
                        Component.m_237115_(buffs[p.ordinal()].translationKey()), p.level(), p.mB()));
        return out;
    }

    /** The ids of the drops with a mob power the chamber's loot holds, each once. */
    private static List<String> feeds(TankViewPacket.Chamber c) {
        List<String> out = new ArrayList<>();
        for (ItemStack s : c.loot()) {
            String id = String.valueOf(ForgeRegistries.ITEMS.getKey(s.m_41720_()));
            if (MobPowers.of(s) != null && !out.contains(id)) out.add(id);
        }
        return out;
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_86600_() {
        if (++ticks % 20 == 0) {
            BSPNetwork.CHANNEL.sendToServer(valve()
                    ? new ValveSetPacket(view.pos(), ValveSetPacket.VIEW, 0, false)
                    : new ChunkActionPacket(view.pos(), ChunkActionPacket.VIEW, 0, 0));
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int line = (int) ((mouseY - 20) / LINE_H);
        if (valve()) {
            TankViewPacket.Port p = view.ports().get(0);
            int step = Math.max(1, (int) (view.capacity() / 10));
            if (line == 0) {
                int limit = button == 1 ? Math.max(0, p.in() - step) : p.in() + step;
                BSPNetwork.CHANNEL.sendToServer(new ValveSetPacket(view.pos(), ValveSetPacket.SET, limit, p.mode() == 1));
            } else if (line == 1) {
                BSPNetwork.CHANNEL.sendToServer(new ValveSetPacket(view.pos(), ValveSetPacket.SET, p.in(), p.mode() != 1));
            }
            return true;
        }
        TankViewPacket.Chamber c = view.chamber();
        int first = view.w() > 0 ? 3 : 1;
        if (c != null && line == first) {
            BSPNetwork.CHANNEL.sendToServer(new ChamberActionPacket(view.pos(), ChamberActionPacket.MODE,
                    (c.mode() + 1) % ChamberSpawner.Mode.values().length, ""));
        } else if (c != null && line == first + 1) {
            BSPNetwork.CHANNEL.sendToServer(new ChamberActionPacket(view.pos(), ChamberActionPacket.FEED_OFF, 0, ""));
        } else if (c != null && line > first + 1 && line - first - 2 < feeds(c).size()) {
            String id = feeds(c).get(line - first - 2);
            BSPNetwork.CHANNEL.sendToServer(new ChamberActionPacket(view.pos(), ChamberActionPacket.FEED,
                    id.equals(c.feedItem()) ? c.feedLevel() % 3 + 1 : c.feedLevel(), id));
        }
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        m_280273_(gui);
        gui.m_280614_(f_96547_, f_96539_, 10, 8, MUTED, false);
        int y = 20;
        for (Component line : lines()) {
            gui.m_280614_(f_96547_, line, 10, y, TEXT, false);
            y += LINE_H;
        }
        super.m_88315_(gui, mouseX, mouseY, partialTick);
    }
}
