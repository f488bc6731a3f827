package com.tortavik.bsp_core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.registry.ModItems;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** A test on a server of the stand-in host with the mod loaded, on a fresh world folder. */
public abstract class HostTest {

    @TempDir
    protected Path world;
    protected Host host;
    private final List<Consumer<?>> listeners = new ArrayList<>();

    /** Starts the server on the world folder and logs the players in; their login lines are dropped. */
    protected void start(String... players) {
        host = Host.start(world);
        for (String p : players) host.login(p);
        host.take();
    }

    @AfterEach
    void stopHost() {
        listeners.forEach(MinecraftForge.EVENT_BUS::unregister);
        if (host != null) host.stop();
    }

    /** The events of the type posted on the Forge bus from now until the test ends, as another mod's listener sees them. */
    protected <E extends Event> List<E> posted(Class<E> type) {
        List<E> seen = new ArrayList<>();
        Consumer<E> listener = seen::add;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, type, listener);
        listeners.add(listener);
        return seen;
    }

    protected static void has(List<String> printed, String line) {
        assertTrue(printed.contains(line), () -> "expected " + line + " in " + printed);
    }

    protected static void mentions(List<String> printed, String text) {
        assertTrue(printed.stream().anyMatch(l -> l.contains(text)), () -> "expected " + text + " in " + printed);
    }

    /** alice tosses the totem she holds with every main slot full of diamonds: the toss is refused, the totem kept. */
    protected static void tossWithAFullInventoryAndKeep(ServerPlayer alice) {
        ItemStack held = alice.m_21205_().m_41777_();
        for (int i = 0; i < alice.m_150109_().f_35974_.size(); i++) alice.m_150109_().m_6836_(i, new ItemStack(Items.f_42415_, 64));
        ItemTossEvent toss = new ItemTossEvent(new ItemEntity(alice.m_9236_(), 0, 0, 0, held), alice);
        MinecraftForge.EVENT_BUS.post(toss);
        assertTrue(toss.isCanceled());
        assertEquals(1, alice.m_150109_().m_18947_(ModItems.SHATTER_TOTEM.get()), "the totem stays with her");
    }

    /** The player's bank balance in pieces. */
    protected long pieces(String who) {
        return Bank.pieces(host.server, host.player(who).m_20148_());
    }

    /** How many of the item the player carries. */
    protected int count(String who, Item item) {
        ServerPlayer p = host.player(who);
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            if (p.m_150109_().m_8020_(i).m_150930_(item)) n += p.m_150109_().m_8020_(i).m_41613_();
        }
        return n;
    }

    /** Previews the season reset and returns the code it asks for. */
    protected String code() {
        Matcher m = Pattern.compile("season reset confirm (\\d{4}) ").matcher(String.join("\n", host.run("console", "/bsp season reset")));
        assertTrue(m.find());
        return m.group(1);
    }
}
