package com.tortavik.bsp_core.tracking;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.ModList;

/**
 * Snapshot adapter for Mekanism's machines, read by reflection since Mekanism is optional: a factory's processes
 * (kind {@code mek_factory}), any other machine's progress (kind {@code mek_machine}), each with its active lamp
 * and redstone mode. Energy, items and tanks come through the capabilities {@link MachineSnapshot} reads itself.
 */
public final class MekanismAdapter implements MachineSnapshot.Adapter {

    /** Adds the adapter once, and only while Mekanism is loaded. */
    public static void register() {
        if (!ModList.get().isLoaded("mekanism")) return;
        if (MachineSnapshot.ADAPTERS.stream().noneMatch(a -> a instanceof MekanismAdapter)) {
            // Before the broader adapters: the first that handles a block wins.
            MachineSnapshot.ADAPTERS.add(0, new MekanismAdapter());
        }
    }

    @Override
    public boolean handles(BlockEntity be) {
        return ScreenMirror.family(be.getClass(), "mekanism.");
    }

    @Override
    public void read(BlockEntity be, CompoundTag out) {
        CompoundTag x = new CompoundTag();
        Object active = call(be, "getActive");
        if (active instanceof Boolean on) x.m_128379_("active", on);
        Object redstone = call(be, "getControlType");
        if (redstone != null) x.m_128359_("redstone", redstone.toString());
        Object ticks = call(be, "getTicksRequired");
        int required = ticks instanceof Number n ? Math.max(1, n.intValue()) : 0;
        Object progress = field(be, "progress");
        if (progress instanceof int[] procs && required > 0) {
            // Each process as a percentage of the ticks a recipe takes.
            ListTag pct = new ListTag();
            for (int p : procs) pct.add(IntTag.m_128679_(Math.min(100, p * 100 / required)));
            x.m_128365_("procs", pct);
            out.m_128359_("kind", "mek_factory");
        } else {
            Object scaled = call(be, "getScaledProgress");
            if (scaled instanceof Number n) x.m_128350_("progress", n.floatValue());
            out.m_128359_("kind", "mek_machine");
        }
        out.m_128365_("x", x);
    }

    private static Object call(Object on, String name) {
        try {
            Method m = on.getClass().getMethod(name);
            return m.invoke(on);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Object field(Object on, String name) {
        for (Class<?> c = on.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(on);
            } catch (NoSuchFieldException e) {
                // Looked for on the superclass next.
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }
}
