/*
 * Game tests for the mob powers, the mob drop table and the mob chamber roster, run in one batch
 * on an empty structure. Each test calls straight into the static helpers of the totem, plasma,
 * drop table, roster and recipe-viewer code, and checks the results with conditions paired with
 * failure messages. The plasma test builds its own stores and a hand-made save tag. The roster
 * test changes the shared client-side roster, so it puts the earlier list back when it finishes.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.chamber.ChamberRoster;
import com.tortavik.bsp_core.chamber.MobPowers;
import com.tortavik.bsp_core.client.TreeLayout;
import com.tortavik.bsp_core.compat.BspProcesses;
import com.tortavik.bsp_core.plasma.MobPlasma;
import com.tortavik.bsp_core.plasma.PlasmaStore;
import com.tortavik.bsp_core.projector.TotemProjectorBlockEntity;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.totem.TotemUpgrades;
import com.tortavik.bsp_core.totem.TotemUpgrades.Branch;
import com.tortavik.bsp_core.totem.TotemUpgrades.Buff;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Forge collects these tests under the bsp_core namespace, and the annotation below it turns off
 * prefixing the structure name with the class name.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class ChamberGameTests {

    /**
     * Both constants fill the two attributes of every GameTest annotation here, so all seven tests
     * share one structure name and one batch.
     */
    private static final String EMPTY = "empty";
    private static final String BATCH = "chamber";

    /** The thirteen mob powers, in Buff order. */
    private static final List<TotemUpgrades.Buff> MOB = List.of(
            TotemUpgrades.Buff.GROWTH,     TotemUpgrades.Buff.WITHER,
            TotemUpgrades.Buff.WARP_WARD,  TotemUpgrades.Buff.UNDEAD_WARD,
            TotemUpgrades.Buff.HASTE,      TotemUpgrades.Buff.SNARE,
            TotemUpgrades.Buff.WIREFRAME,  TotemUpgrades.Buff.KEEP,
            TotemUpgrades.Buff.SCORCH,     TotemUpgrades.Buff.FIRE_WARD,
            TotemUpgrades.Buff.MENDING,    TotemUpgrades.Buff.LANTERN,
            TotemUpgrades.Buff.TIDE);

    /** The totem's powers keep their places, and the mob powers come after them. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void mob_powers_come_after_every_totem_power(GameTestHelper h) {
        // These ordinal checks matter because saved arrays are indexed by ordinal with 32 slots.
        // If a mob power were inserted earlier, an old save's slot 18 would no longer land on
        // OUTPUT.
        h.m_246336_(Buff.DAMAGE.ordinal() == 0 && Buff.OUTPUT.ordinal() == 18 && Buff.TRIPWIRE.ordinal() == 31,
                "the totem's powers keep their places");
        h.m_246336_(TotemUpgrades.TOTEM_BUFFS.size() == 32 && TotemUpgrades.TOTEM_BUFFS.get(31) == Buff.TRIPWIRE,
                "32 totem powers, Tripwire last");
        // With thirteen mob powers the enum has 45 values, so GROWTH has ordinal 32 and TIDE has
        // ordinal 44.
        h.m_246336_(Buff.values().length == 32 + MOB.size(), "thirteen mob powers after them");
        for (int i = 0; i < MOB.size(); i++) {
            Buff b = MOB.get(i);
            // Each power is checked against its place in MOB, so the list order here must match
            // the enum's declaration order.
            h.m_246336_(b.ordinal() == 32 + i && b.branch() == Branch.MOB && !b.onTotem(), b + " is a mob power at " + (32 + i));
            h.m_246336_(b.maxLevel() == 3 && !b.placedOnly && b.parent() == null, b + " has levels I to III and no place on a path");
            // The translation key must resolve in the loaded language, so a missing lang entry
            // fails this check.
            h.m_246336_(Language.m_128107_().m_6722_(b.translationKey()), b + " has a name");
        }
        h.m_177412_();
    }

    /** No totem, tree node or projector channel takes a mob power. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void no_totem_can_hold_a_mob_power(GameTestHelper h) {
        var player = h.m_177368_();
        var totem = new ItemStack(ModItems.SHATTER_TOTEM.get());
        // Tier 4 with a tier function that always returns 9 gives every power its best chance, so
        // a refusal can only come from the power being a mob power.
        TotemUpgrades.setTier(totem, 4);
        for (Buff b : MOB) {
            h.m_246336_(TotemUpgrades.price(b, 0) == null, b + " has no price");
            // This check expects false, meaning the tree never opens the power.
            h.m_277053_(TotemUpgrades.unlocked(b, t -> 9, 4), b + " never opens on the tree");
            h.m_246336_(TotemUpgrades.whyNot(b, t -> 0, 4, player) != null, b + " cannot be bought");
            h.m_246336_(TreeLayout.at(b) == null, b + " has no node on the tree");
            // Setting level 2 and then reading back 0 shows that setLevel ignores mob powers
            // rather than storing them.
            TotemUpgrades.setLevel(totem, b, 2);
            h.m_246336_(TotemUpgrades.getLevel(totem, b) == 0, b + " cannot be set on a held totem");
        }
        h.m_277053_(TotemUpgrades.TOTEM_BUFFS.stream().anyMatch(MOB::contains), "the totem's list has no mob power");
        h.m_246336_(Arrays.stream(TotemProjectorBlockEntity.SENDABLE).noneMatch(MOB::contains), "no mob power takes a projector channel");
        h.m_177412_();
    }

    /** Plasma carries Growth II by amount, and an old save still loads. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_mob_power_rides_plasma_and_an_old_save_still_loads(GameTestHelper h) {
        // The store is given a supplier that always returns 1,000,000.
        PlasmaStore store = new PlasmaStore(() -> 1_000_000L);
        // The offered array is sized to every buff, so it has 45 slots, while the mob amounts go
        // in the separate table from MobPlasma.empty(), indexed by ordinal and then by level.
        int[] offered = new int[Buff.values().length];
        offered[Buff.GROWTH.ordinal()] = 2;
        long[][] mob = MobPlasma.empty();
        mob[Buff.GROWTH.ordinal()][2] = 10_000;
        store.add(10_000L, offered, mob);
        // After add, the 10,000 mB shows up only in the mob table at GROWTH level 2. The per-buff
        // offered slot and buffed amount stay at zero even though offered asked for level 2.
        h.m_246336_(store.mob(Buff.GROWTH, 2) == 10_000L && store.offered()[Buff.GROWTH.ordinal()] == 0
                && store.buffedMb(Buff.GROWTH.ordinal()) == 0L, "plasma carries Growth II by amount, never in the list of powers");

        // An old save has no mob fields, and Ward III on it still loads.
        CompoundTag old = new CompoundTag();
        old.m_128356_("T", 5_000L);
        // The arrays have exactly 32 slots, the length before mob powers existed, so load must
        // accept arrays shorter than the enum.
        long[] mb = new long[32];
        int[] lv = new int[32];
        mb[Buff.WARD.ordinal()] = 5_000;
        lv[Buff.WARD.ordinal()] = 3;
        old.m_128388_("TBuffMb", mb);
        old.m_128385_("TBuffLevel", lv);
        PlasmaStore loaded = new PlasmaStore(() -> 1_000_000L);
        loaded.load(old, "T");
        h.m_246336_(loaded.stored() == 5_000L && loaded.buffedMb(Buff.WARD.ordinal()) == 5_000L
                && loaded.offered()[Buff.WARD.ordinal()] == 3, "Ward III kept from the old save");
        // The mob slots 32 to 44 have no data in the 32-slot save, and they must read as 0 instead
        // of failing.
        h.m_246336_(MOB.stream().allMatch(b -> loaded.buffedMb(b.ordinal()) == 0L), "no mob power in an old save");
        h.m_177412_();
    }

    /** Each drop names a power, a worth, and the plasma it tags. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_drop_table_names_each_drop_its_power(GameTestHelper h) {
        // Each lookup returns an entry holding the power and worth, or null when the item only
        // drops loot. Lookups by Item and by ItemStack are both used.
        MobPowers.Entry bone = MobPowers.of(Items.f_42500_);
        h.m_246336_(bone != null && bone.power() == Buff.GROWTH && bone.worth() == 1.0, "a bone gives Growth, worth 1");
        MobPowers.Entry wither = MobPowers.of(ModItems.WITHER_BONE.get());
        h.m_246336_(wither != null && wither.power() == Buff.WITHER, "a Wither Bone gives Wither");
        MobPowers.Entry pearl = MobPowers.of(new ItemStack(Items.f_42584_));
        h.m_246336_(pearl != null && pearl.power() == Buff.WARP_WARD && pearl.worth() == 5.0, "a pearl is rare: Warp Ward, worth 5");
        h.m_246336_(MobPowers.of(Items.f_42525_).power() == Buff.LANTERN
                && MobPowers.of(Items.f_42695_).power() == Buff.TIDE
                && MobPowers.of(Items.f_42413_).power() == Buff.SCORCH
                && MobPowers.of(Items.f_42585_).power() == Buff.SCORCH, "glowstone Lantern, prismarine Tide, coal and blaze rod Scorch");
        // Both an item with no entry and the empty stack give null.
        h.m_246336_(MobPowers.of(Items.f_42402_) == null && MobPowers.of(ItemStack.f_41583_) == null, "a feather is loot only");

        // Every entry's power is gathered into an EnumSet, so the message can list exactly which
        // mob powers have no drop.
        Set<Buff> covered = EnumSet.noneOf(Buff.class);
        MobPowers.table().values().forEach(e -> covered.add(e.power()));
        h.m_246336_(covered.containsAll(MOB), "every mob power has a drop: missing "
                + MOB.stream().filter(b -> !covered.contains(b)).toList());
        // The expected values fit 24,000 mB per unit of worth at level I, halving for each level:
        // 24,000, 12,000, 6,000. A worth of 5 gives 120,000, and a spider eye's 1,200 is one
        // twentieth of a bone.
        h.m_246336_(MobPowers.mbTagged(bone, 1) == 24_000 && MobPowers.mbTagged(bone, 2) == 12_000
                && MobPowers.mbTagged(bone, 3) == 6_000, "bone: 24,000 / 12,000 / 6,000 mB");
        h.m_246336_(MobPowers.mbTagged(pearl, 1) == 120_000, "a pearl tags five times a bone");
        h.m_246336_(MobPowers.mbTagged(MobPowers.of(Items.f_42591_), 1) == 1_200, "a spider eye tags a twentieth");
        h.m_177412_();
    }

    /** A drop line is checked: item, mob power, and a worth above 0. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_drop_line_must_name_a_mob_power_and_a_worth(GameTestHelper h) {
        // The line shape is item=power,worth. Spaces and letter case are tolerated, the power must
        // be a mob power, and the worth must parse as a number above 0.
        h.m_246336_(MobPowers.parse("minecraft:bone=growth,1") != null, "a good line reads");
        h.m_246336_(MobPowers.parse(" minecraft:bone = Growth , 0.5 ").worth() == 0.5, "spaces and capitals are fine");
        h.m_246336_(MobPowers.parse("minecraft:bone=damage,1") == null, "a totem power is not a mob power");
        h.m_246336_(MobPowers.parse("minecraft:bone=growth,0") == null
                && MobPowers.parse("minecraft:bone=growth,-1") == null
                && MobPowers.parse("minecraft:bone=growth,x") == null, "the worth is a number above 0");
        h.m_246336_(MobPowers.parse("minecraft:bone") == null
                && MobPowers.parse("=growth,1") == null
                && MobPowers.parse("minecraft:bone=growth,") == null, "the shape is item=power,worth");
        // An item of a mod that could be missing reads, and is left out.
        h.m_246336_(MobPowers.parse("nomod:thing=keep,1") != null
                && MobPowers.table().keySet().stream().noneMatch(i -> "nomod".equals(ForgeRegistries.ITEMS.getKey(i).m_135827_())),
                "a line for a missing mod reads, and is left out of the table");
        h.m_177412_();
    }

    /**
     * Every mob in the spawn lists gets a recipe-viewer page, with its tank
     * size, its drop and its power.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_recipe_viewers_get_a_page_per_mob(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // The roster is built from the server's spawn lists, with one entry per entity id.
        List<ChamberRoster.Entry> roster = ChamberRoster.get(server);
        ChamberRoster.Entry zombie = roster.stream().filter(e -> e.entity().equals("minecraft:zombie")).findFirst().orElse(null);
        h.m_246336_(zombie != null && zombie.hostile() && zombie.places() > 10,
                "a zombie, hostile, spawns in many places: " + (zombie == null ? 0 : zombie.places()));
        // Only the first 24 biomes are listed; the rest are counted.
        h.m_246336_(zombie.biomes().size() == Math.min(zombie.places() - zombie.structures().size(), 24)
                && zombie.biomes().stream().sorted().toList().equals(zombie.biomes()),
                "the first 24 biomes are listed, in order, the rest counted");
        // The zombie needs a 3 by 4 tank and the enderman a height of 5. Power is stored as a buff
        // ordinal, and a negative value marks a mob that gives loot only.
        h.m_246336_(zombie.side() == 3 && zombie.height() == 4,
                "it needs a tank 3 wide and 4 tall: " + zombie.side() + " x " + zombie.height());
        h.m_246336_(zombie.drop().equals("minecraft:rotten_flesh")
                && zombie.power() == TotemUpgrades.Buff.UNDEAD_WARD.ordinal(), "its drop and power: " + zombie.drop());
        // A blaze lives in the fortress's list, and the page says so.
        ChamberRoster.Entry blaze = roster.stream().filter(e -> e.entity().equals("minecraft:blaze")).findFirst().orElse(null);
        h.m_246336_(blaze != null && blaze.structures().contains("minecraft:fortress"),
                "a blaze comes from the nether fortress's own list");
        // A cow is passive and gives loot only.
        ChamberRoster.Entry cow = roster.stream().filter(e -> e.entity().equals("minecraft:cow")).findFirst().orElse(null);
        h.m_246336_(cow != null && !cow.hostile() && cow.power() < 0, "a cow, passive, loot only");
        ChamberRoster.Entry ender = roster.stream().filter(e -> e.entity().equals("minecraft:enderman")).findFirst().orElse(null);
        h.m_246336_(ender != null && ender.height() == 5, "an enderman needs a tank 5 tall");
        h.m_246336_(roster.stream().noneMatch(e -> e.entity().equals("minecraft:armor_stand")), "nothing outside the spawn lists");
        // The hop: the roster crosses the wire.
        var buf = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        com.tortavik.bsp_core.network.ChamberRosterPacket.encode(new com.tortavik.bsp_core.network.ChamberRosterPacket(roster), buf);
        List<ChamberRoster.Entry> back = com.tortavik.bsp_core.network.ChamberRosterPacket.decode(buf).roster();
        h.m_246336_(back.equals(roster), "the roster is read back the same");
        // The client roster is shared state read by BspProcesses, so it is saved here and restored
        // in the finally block, even when a check fails.
        List<ChamberRoster.Entry> before = ChamberRoster.client();
        try {
            ChamberRoster.receive(back);
            // The viewer pages are built from the roster just received, so there is one page per
            // entry.
            List<com.tortavik.bsp_core.compat.Process> pages = BspProcesses.mobChamber();
            h.m_246336_(pages.size() == back.size(), "a page per mob: " + pages.size() + " of " + back.size());
            com.tortavik.bsp_core.compat.Process page = pages.stream()
                    .filter(p -> p.inputs().get(0).get(0).m_150930_(Items.f_42608_)).findFirst().orElse(null);
            h.m_246336_(page != null && page.outputs().get(0).m_150930_(Items.f_42583_)
                    && page.catalysts().get(0).get(0).m_150930_(ModBlocksAccess.grate()),
                    "the zombie's page: its egg, the Spawn Grate, rotten flesh");
            // The egg's tip says where it spawns; the drop's tip names the power.
            h.m_246336_(page.lines().size() == 3 && page.inputTips().get(0).size() > 2 && page.outputTips().size() == 1,
                    "three lines, where it spawns on the egg, the power on the drop");
            h.m_246336_(BspProcesses.all().containsKey("mob_chamber"), "the viewers list it as its own category");
        } finally {
            ChamberRoster.receive(before);
        }
        h.m_177412_();
    }

    /**
     * Gives the item form of the Spawn Grate block, which is what the zombie page's catalyst stack
     * is compared against.
     */
    private static final class ModBlocksAccess {
        static net.minecraft.world.item.Item grate() {
            return com.tortavik.bsp_core.registry.ModBlocks.SPAWN_GRATE.get().m_5456_();
        }
    }
}
