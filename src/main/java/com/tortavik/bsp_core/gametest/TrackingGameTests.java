/*
 * Exercises the machine-tracking rules on a live test server, mostly with mock survival players
 * and blocks placed in an empty structure. Most tests call a rule method such as TrackerRules,
 * RemoteOperate, TransmitterMenu, GridLayout or WatchService, then read the result back from the
 * per-server TrackerOwners store instead of trusting the return value. Rule methods answer with a
 * refusal string, and null means the action went through. Tests that write a player's record
 * mostly finish with forgetForTest so later tests in the batch start with no record. The relay
 * test clears TrackerRelay's shared state before and after it runs.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.admin.PlayerReset;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.network.TrackerActionPacket;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.tracking.BspMachineAdapter;
import com.tortavik.bsp_core.tracking.GridLayout;
import com.tortavik.bsp_core.tracking.InventoryLink;
import com.tortavik.bsp_core.tracking.MachineSnapshot;
import com.tortavik.bsp_core.tracking.MekanismAdapter;
import com.tortavik.bsp_core.tracking.RemoteOperate;
import com.tortavik.bsp_core.tracking.RemoteTransmitterBlockEntity;
import com.tortavik.bsp_core.tracking.RemoteTransmitterBlockItem;
import com.tortavik.bsp_core.tracking.TrackedTag;
import com.tortavik.bsp_core.tracking.TrackerActions;
import com.tortavik.bsp_core.tracking.TrackerOwners;
import com.tortavik.bsp_core.tracking.TrackerRecord;
import com.tortavik.bsp_core.tracking.TrackerRelay;
import com.tortavik.bsp_core.tracking.TrackerRules;
import com.tortavik.bsp_core.tracking.TransmitterLedger;
import com.tortavik.bsp_core.tracking.TransmitterMenu;
import com.tortavik.bsp_core.tracking.WatchService;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for machine tracking: slots, tags, the remote unlock, the
 * Remote Transmitter, the Inventory Link and the Holo Grid layout. They run
 * in their own batch because they write the players' tracker records.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class TrackingGameTests {

    private static final String BATCH = "player_data";

    /**
     * Each test that uses TrackerOwners, TransmitterLedger, TrackerRelay or WatchService passes
     * the MinecraftServer returned here, so all of them share the same per-server stores.
     */
    private static net.minecraft.server.MinecraftServer server(GameTestHelper h) {
        return h.m_177100_().m_7654_();
    }

    /**
     * Adds up the counts of every inventory slot that holds the tier's coin, so a split stack
     * still counts in full; for example, stacks of 11 and 11 Copper give 22.
     */
    private static int coins(ServerPlayer p, CoinTier tier) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack st = p.m_150109_().m_8020_(i);
            if (st.m_150930_(tier.coin())) n += st.m_41613_();
        }
        return n;
    }

    /** Reads what the server holds for a player, not what a packet promised. */
    private static TrackerRecord record(GameTestHelper h, ServerPlayer p) {
        // Each call asks TrackerOwners.record again rather than keeping a copy, so a test also
        // sees the season pruning that this lookup applies, which the season test compares with
        // rawForTest.
        return TrackerOwners.get(server(h)).record(server(h), p.m_20148_());
    }

    // --- slots ---------------------------------------------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_slots_cost_rising_copper_and_stop_at_the_cap(GameTestHelper h) {
        var server = server(h);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // The season is read once and passed to every slot and price query, because bought slots
        // only count in the season they were bought in.
        int season = TrackerOwners.season(server);
        int free = TrackerRules.freeSlots();

        // A fresh mock player has no record yet, so the count is just the configured free slots.
        h.m_246336_(TrackerRules.slots(record(h, p), season) == free, "a new player has the free slots only");
        h.m_246336_(TrackerRules.nextPrice(record(h, p), season) == 8, "the first slot costs 8 Copper");
        // With an empty inventory the purchase is refused by name and nothing is stored.
        h.m_246336_("no_copper".equals(TrackerRules.buySlot(p)), "no coins, no slot");

        // 8 + 16 = 24 Copper for the first two slots, and the price keeps rising.
        p.m_150109_().m_36054_(new ItemStack(CoinTier.COPPER.coin(), 30));
        // Worked numbers: 30 Copper minus the first price of 8 leaves 22, and the second purchase
        // at 16 leaves 6, which is less than the third price.
        h.m_246336_(TrackerRules.buySlot(p) == null && coins(p, CoinTier.COPPER) == 22, "the first slot takes 8 Copper");
        h.m_246336_(TrackerRules.nextPrice(record(h, p), season) == 16, "the next costs 16");
        h.m_246336_(TrackerRules.buySlot(p) == null && coins(p, CoinTier.COPPER) == 6, "the second takes 16");
        h.m_246336_(TrackerRules.slots(record(h, p), season) == free + 2, "two slots on top of the free ones");
        h.m_246336_("no_copper".equals(TrackerRules.buySlot(p)) && coins(p, CoinTier.COPPER) == 6,
                "6 Copper cannot buy a 24 Copper slot, and nothing is taken");

        // The cap is on the slots themselves, not the price.
        TrackerRecord full = record(h, p);
        // Sets bought so that free plus bought equals maxSlots in the current season, and stores
        // it with put so the queries below read a full record. nextPrice then answers -1 instead
        // of a price.
        full.bought = TrackerRules.maxSlots() - free;
        full.boughtSeason = season;
        TrackerOwners.get(server).put(server, p.m_20148_(), full);
        h.m_246336_(TrackerRules.nextPrice(record(h, p), season) == -1 && "slots_max".equals(TrackerRules.buySlot(p)),
                "every slot bought: none for sale");
        // Drops this player's record from the shared store so that no later test in the batch sees
        // these purchases.
        TrackerOwners.get(server).forgetForTest(p.m_20148_());
        h.m_177412_();
    }

    // --- the remote-monitoring unlock ----------------------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_remote_unlock_costs_diamond_coins_once(GameTestHelper h) {
        var server = server(h);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        int season = TrackerOwners.season(server);

        // The test checks both the refusal string and the stored record, so a refusal that still
        // set the unlock would fail.
        h.m_246336_("no_diamond".equals(TrackerRules.unlockRemote(p)) && !record(h, p).remoteIn(season),
                "no Diamond coins, no unlock");

        // The player gets price + 1 coins so that exactly one must remain after a single charge;
        // for a price of 5, the player holds 6 and keeps 1.
        int price = TrackerRules.remotePrice();
        p.m_150109_().m_36054_(new ItemStack(CoinTier.DIAMOND.coin(), price + 1));
        h.m_246336_(TrackerRules.unlockRemote(p) == null && record(h, p).remoteIn(season), "the unlock is bought");
        h.m_246336_(coins(p, CoinTier.DIAMOND) == 1, "it took " + price + " Diamond coins");

        // Once, for the season — not again, and not for free either.
        h.m_246336_("remote_owned".equals(TrackerRules.unlockRemote(p)) && coins(p, CoinTier.DIAMOND) == 1,
                "a second unlock is refused and charges nothing");
        // Removes the record, because the stored unlock would otherwise carry over to any later
        // test that uses the same player id.
        TrackerOwners.get(server).forgetForTest(p.m_20148_());
        h.m_177412_();
    }

    // --- tagging -------------------------------------------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_tags_only_machines_and_only_into_a_free_slot(GameTestHelper h) {
        var server = server(h);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        int free = TrackerRules.freeSlots();

        // A non-machine block is tried first, so the not_machine refusal comes before any slot is
        // used.
        BlockPos stone = h.m_177449_(new BlockPos(0, 1, 0));
        h.m_177100_().m_46597_(stone, Blocks.f_50069_.m_49966_());
        h.m_246336_("not_machine".equals(TrackerRules.tag(p, h.m_177100_(), stone).refusal()), "a plain block is no machine");

        // Machines for real: one more than the free slots.
        BlockPos[] chests = new BlockPos[free + 1];
        // Places free + 1 machine blocks in a row along x at y 1, z 1. With 3 free slots, for
        // example, the blocks sit at x 1 to 4, and the fourth one overflows.
        for (int i = 0; i < chests.length; i++) {
            chests[i] = h.m_177449_(new BlockPos(1 + i, 1, 1));
            h.m_177100_().m_46597_(chests[i], Blocks.f_50094_.m_49966_());
        }
        // An empty tag name means no custom name is stored; the rename test shows that an empty
        // name falls back to the block's own name.
        TrackerRules.TagResult first = TrackerRules.tag(p, h.m_177100_(), chests[0]);
        h.m_246336_(first.refusal() == null && first.tag() != null && first.tag().name().isEmpty(),
                "a furnace is tagged, under its own name");
        h.m_246336_("already_tagged".equals(TrackerRules.tag(p, h.m_177100_(), chests[0]).refusal()),
                "the same machine twice is refused");

        // The free slots take the rest — and that is all of them.
        for (int i = 1; i < free; i++) {
            // The loop starts at index 1 because block 0 already holds a tag, so it fills the
            // other free - 1 slots.
            h.m_246336_(TrackerRules.tag(p, h.m_177100_(), chests[i]).refusal() == null, "free slot " + (i + 1) + " takes a tag");
        }
        // chests[free] is the extra block, and with every free slot taken and none bought it has
        // to be refused.
        h.m_246336_("slots_full".equals(TrackerRules.tag(p, h.m_177100_(), chests[free]).refusal()),
                "every slot used: the next is refused");

        // Untagging frees a slot again.
        h.m_246336_(TrackerRules.untagAt(p, h.m_177100_(), chests[0]), "untagging frees a slot");
        // The block that overflowed before can now be tagged, which shows that untagAt released
        // the slot in the stored record.
        h.m_246336_(TrackerRules.tag(p, h.m_177100_(), chests[free]).refusal() == null, "and the freed slot takes a new tag");
        // Trace: 1 tag, then free - 1 from the loop, then one untagged and one added, ends at
        // exactly free tags.
        h.m_246336_(record(h, p).tags.size() == free, "as many tags as slots");
        TrackerOwners.get(server).forgetForTest(p.m_20148_());
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_names_are_cleaned_and_capped(GameTestHelper h) {
        var server = server(h);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos at = h.m_177449_(new BlockPos(1, 1, 1));
        h.m_177100_().m_46597_(at, Blocks.f_50094_.m_49966_());
        // The id of the returned tag is what the rename calls use; the checks read the name back
        // from the stored record, not from t.
        TrackedTag t = TrackerRules.tag(p, h.m_177100_(), at).tag();
        h.m_246336_(t != null, "tagged");

        // No colour codes, no excess spaces, a hard cap.
        h.m_246336_(TrackerRules.rename(p, t.id(), "  \u00a7cBig\u00a7r   Bertha  ") == null, "renamed");
        h.m_246336_("Big Bertha".equals(record(h, p).tags.get(0).name()),
                "colour codes go, spaces are squeezed: '" + record(h, p).tags.get(0).name() + "'");

        // This name is 44 characters long; the check asks only that the stored name has 24 or
        // fewer, not where it was cut.
        TrackerRules.rename(p, t.id(), "A very long machine name that goes on and on");
        h.m_246336_(record(h, p).tags.get(0).name().length() <= 24, "at most 24 characters");

        // Empty names the block again.
        TrackerRules.rename(p, t.id(), "   ");
        // A name that is only spaces is empty after cleaning, and an empty stored name means the
        // block's own name is shown.
        h.m_246336_(record(h, p).tags.get(0).name().isEmpty(), "a blank name gives the block's own name back");
        // 'nope0000' matches no tag id in this player's record, so the rename is refused before
        // anything is stored.
        h.m_246336_("no_tag".equals(TrackerRules.rename(p, "nope0000", "x")), "an unknown tag is refused");
        TrackerOwners.get(server).forgetForTest(p.m_20148_());
        h.m_177412_();
    }

    // --- a machine that breaks loses its tag -----------------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_a_broken_machine_loses_its_tag(GameTestHelper h) {
        var server = server(h);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos at = h.m_177449_(new BlockPos(1, 1, 1));
        h.m_177100_().m_46597_(at, Blocks.f_50094_.m_49966_());
        h.m_246336_(TrackerRules.tag(p, h.m_177100_(), at).refusal() == null, "tagged");
        TrackedTag t = record(h, p).tags.get(0);

        // stillThere answers from the block that is at the tag's position now, so replacing that
        // block turns the answer to false.
        h.m_246336_(TrackerRules.stillThere(h.m_177100_(), t), "the furnace is still there");
        h.m_177100_().m_46597_(at, Blocks.f_50069_.m_49966_());
        h.m_246336_(!TrackerRules.stillThere(h.m_177100_(), t), "a different block now");

        // machineGone gets only the level and the position, with no player, yet the mock player's
        // record loses its tag, so the removal reaches whichever record tagged that spot.
        TrackerRules.machineGone(h.m_177100_(), at);
        h.m_246336_(record(h, p).tags.isEmpty(), "the tag is removed and its slot free");
        TrackerOwners.get(server).forgetForTest(p.m_20148_());
        h.m_177412_();
    }

    // --- reset ----------------------------------------------------------------

    /** Everything a player bought, for the reset to wipe and keep the layout. */
    private static TrackerRecord full(net.minecraft.server.MinecraftServer server, int season) {
        // Builds a record with 3 bought slots and the unlock, both in the given season, one tag
        // stamped at time 1 so that any real reset time is later, and a layout. The layout's
        // 'pages' entry is only a string marker that the checks compare after a reset.
        TrackerRecord r = new TrackerRecord();
        r.bought = 3;
        r.boughtSeason = season;
        r.remote = true;
        r.remoteSeason = season;
        r.tags.add(new TrackedTag("abcd1234", TrackerRules.serverId(), new ResourceLocation("minecraft", "overworld"),
                new BlockPos(5, 64, 5), "Smelter", new ResourceLocation("minecraft", "furnace"), season, 1L));
        CompoundTag layout = new CompoundTag();
        layout.m_128359_("pages", "my layout");
        r.layout = layout;
        return r;
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 40)
    public void tracking_player_reset_clears_tags_slots_and_unlock_but_keeps_the_layout(GameTestHelper h) {
        var server = server(h);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        UUID id = p.m_20148_();
        int season = TrackerOwners.season(server);
        // Stores the full record so that the reset has bought slots, an unlock, a tag and a layout
        // to act on.
        TrackerOwners.get(server).put(server, id, full(server, season));

        // The callback ignores its result because the test reads the outcome from the store
        // afterwards.
        PlayerReset.reset(server, id, p.m_36316_().getName(), "test admin", p, result -> {});

        TrackerRecord r = record(h, p);
        // boughtIn and remoteIn ask about the current season, so 0 and false mean the reset
        // removed this season's purchases.
        h.m_246336_(r.tags.isEmpty() && r.boughtIn(season) == 0 && !r.remoteIn(season),
                "tags, bought slots and the unlock are gone");
        h.m_246336_(TrackerRules.slots(r, season) == TrackerRules.freeSlots(), "back to the free slots");
        h.m_246336_("my layout".equals(r.layout.m_128461_("pages")), "the Holo Grid layout and presets stay");
        // A positive resetMs shows that the reset left its time on the record, and later copies
        // are compared against that time.
        h.m_246336_(r.resetMs > 0, "the record carries the reset's stamp");
        TrackerOwners.get(server).forgetForTest(id);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_a_late_reset_keeps_what_changed_after_it_and_old_copies_stay_reset(GameTestHelper h) {
        var server = server(h);
        TrackerOwners owners = TrackerOwners.get(server);
        // The store is keyed by UUID, so a random id gives a separate record without creating a
        // player entity.
        UUID id = UUID.randomUUID();
        int season = TrackerOwners.season(server);

        // A full record, plus one tag made after the reset's time.
        TrackerRecord before = full(server, season);
        // The reset time is one minute in the past. That is earlier than the record's last update
        // and the tag stamped resetAt + 1000, but later than the full() tag stamped 1.
        long resetAt = System.currentTimeMillis() - 60_000L;
        before.tags.add(new TrackedTag("aaaa0000", TrackerRules.serverId(), new ResourceLocation("minecraft", "overworld"),
                new BlockPos(9, 64, 9), "After", new ResourceLocation("minecraft", "furnace"), season, resetAt + 1000L));
        owners.put(server, id, before);

        // The reset turns up late, though the record changed since.
        long changed = owners.rawForTest(id).updatedMs;
        // changed holds the stored update time, which is after resetAt. The reset still applies
        // item by item according to each stamp: the tag stamped 1 goes, and the tag stamped
        // resetAt + 1000 stays.
        h.m_246336_(owners.resetPlayer(server, id, resetAt, false),
                "a late reset drops what was made before it, though the copy changed after it");
        TrackerRecord kept = owners.rawForTest(id);
        h.m_246336_(kept.tags.size() == 1 && kept.tags.get(0).id().equals("aaaa0000"),
                "the tag made after the reset stays: " + kept.tags);
        // resetMs must equal resetAt exactly, not the current time, so later comparisons use the
        // reset's own moment.
        h.m_246336_(kept.bought == 0 && !kept.remote && kept.resetMs == resetAt,
                "slots and the unlock bought before it go; the stamp is raised");
        h.m_246336_("my layout".equals(kept.layout.m_128461_("pages")), "the layout stays");

        // A newer reset clears the tag made before it, too.
        h.m_246336_(owners.resetPlayer(server, id, changed + 1000L, false), "a newer reset clears the tag made before it");
        h.m_246336_(owners.rawForTest(id).tags.isEmpty(), "cleared");

        // And a copy changed before the reset does not bring things back.
        TrackerRecord old = full(server, season);
        // This copy claims an update 500 ms before the stored reset time of changed + 1000 and
        // carries resetMs 0. arrived must keep the reset, so the copy's tag, slots and unlock are
        // discarded.
        old.updatedMs = changed + 500L;
        old.resetMs = 0;
        // The copy comes in as saved NBT, through the same path a record arriving from elsewhere
        // takes.
        owners.arrived(server, id, old.save());
        h.m_246336_(owners.rawForTest(id).tags.isEmpty() && owners.rawForTest(id).bought == 0,
                "a copy from before the reset brings nothing back");

        // A copy changed after it is kept as it is.
        TrackerRecord mine = owners.rawForTest(id);
        TrackerRecord newer = full(server, season);
        // This is 10 seconds after the stored update and so after the reset. Its one tag carries
        // that same time, so nothing in this copy is older than the reset.
        newer.updatedMs = mine.updatedMs + 10_000L;
        newer.resetMs = 0;
        newer.tags.clear();
        newer.tags.add(new TrackedTag("ffff0000", TrackerRules.serverId(), new ResourceLocation("minecraft", "overworld"),
                new BlockPos(1, 1, 1), "New", new ResourceLocation("minecraft", "furnace"), season, newer.updatedMs));
        owners.arrived(server, id, newer.save());
        TrackerRecord got = owners.rawForTest(id);
        // The incoming copy had resetMs 0, yet the stored stamp is still changed + 1000.
        h.m_246336_(got.resetMs == changed + 1000L, "the reset stamp is never lost");
        h.m_246336_(got.tags.size() == 1 && got.tags.get(0).id().equals("ffff0000"), "a copy changed after the reset is kept as it is");
        owners.forgetForTest(id);
        h.m_177412_();
    }

    // --- seasons --------------------------------------------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_an_earlier_seasons_slots_unlock_and_tags_count_for_nothing(GameTestHelper h) {
        var server = server(h);
        TrackerOwners owners = TrackerOwners.get(server);
        UUID id = UUID.randomUUID();
        int season = TrackerOwners.season(server);

        // The record is built for the previous season, so every purchase and the tag belong to
        // season - 1.
        owners.put(server, id, full(server, season - 1));
        // record() applies the season rules while reading, and rawForTest below shows whether the
        // stored copy was changed too.
        TrackerRecord r = owners.record(server, id);
        h.m_246336_(r.tags.isEmpty() && r.boughtIn(season) == 0 && !r.remoteIn(season),
                "nothing from the earlier season counts");
        h.m_246336_(TrackerRules.slots(r, season) == TrackerRules.freeSlots(), "the free slots only");
        h.m_246336_("my layout".equals(r.layout.m_128461_("pages")), "the layout is kept");

        // And the stored record is pruned too, not just read around.
        h.m_246336_(owners.rawForTest(id).tags.isEmpty(), "the stored record is pruned too");
        // prune returns true when it removed something; a record from this season, pruned for
        // season + 1, loses its slots, its unlock and its tag.
        TrackerRecord now = full(server, season);
        h.m_246336_(now.prune(season + 1) && now.bought == 0 && !now.remote && now.tags.isEmpty(), "a season end prunes the lot");
        owners.forgetForTest(id);
        h.m_177412_();
    }

    // --- the tool -------------------------------------------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_tagger_tags_on_right_click_and_untags_when_sneaking(GameTestHelper h) {
        var server = server(h);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos at = h.m_177449_(new BlockPos(1, 1, 1));
        h.m_177100_().m_46597_(at, Blocks.f_50094_.m_49966_());
        // The tagger is placed in the main hand, the same hand the use context below names.
        ItemStack tagger = new ItemStack(ModItems.MACHINE_TAGGER.get());
        p.m_21008_(InteractionHand.MAIN_HAND, tagger);

        // Right in front: tags it, even though the block has an interface.
        BlockHitResult hitAt = new BlockHitResult(net.minecraft.world.phys.Vec3.m_82512_(at), Direction.UP, at, false);
        net.minecraft.world.item.context.UseOnContext ctx =
                new net.minecraft.world.item.context.UseOnContext(p, InteractionHand.MAIN_HAND, hitAt);
        // onItemUseFirst runs before the block's own use handling, so a consuming result here
        // means the block's screen never opens.
        InteractionResult used = tagger.m_41720_().onItemUseFirst(tagger, ctx);
        h.m_246336_(used.m_19077_(), "the right-click is the tagger's, so the furnace does not open: " + used);
        h.m_246336_(record(h, p).tags.size() == 1, "the furnace is tagged");

        // Sneaking + right-click: untags.
        p.m_20260_(true);
        tagger.m_41720_().onItemUseFirst(tagger, ctx);
        h.m_246336_(record(h, p).tags.isEmpty(), "sneaking untags it");

        // On anything else: the click is passed on.
        BlockPos stone = h.m_177449_(new BlockPos(2, 1, 1));
        h.m_177100_().m_46597_(stone, Blocks.f_50069_.m_49966_());
        net.minecraft.world.item.context.UseOnContext onStone =
                new net.minecraft.world.item.context.UseOnContext(p, InteractionHand.MAIN_HAND,
                        new BlockHitResult(net.minecraft.world.phys.Vec3.m_82512_(stone), Direction.UP, stone, false));
        // A block that is not a machine gets PASS, so the normal handling of the click goes on.
        h.m_246336_(tagger.m_41720_().onItemUseFirst(tagger, onStone) == InteractionResult.PASS, "a plain block is passed on");
        TrackerOwners.get(server).forgetForTest(p.m_20148_());
        h.m_177412_();
    }

    // --- the holo-grid feed ---------------------------------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_a_machine_reading_has_its_items_and_says_when_it_is_gone(GameTestHelper h) {
        var server = server(h);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos at = h.m_177449_(new BlockPos(1, 1, 1));
        h.m_177100_().m_46597_(at, Blocks.f_50094_.m_49966_());
        // The cast only succeeds if the block entity is an AbstractFurnaceBlockEntity; if it were
        // not, no item would be put in and the item check would fail.
        if (h.m_177100_().m_7702_(at) instanceof AbstractFurnaceBlockEntity f) {
            f.m_6836_(1, new ItemStack(net.minecraft.world.item.Items.f_42413_, 9)); // the furnace's fuel slot
        }
        TrackedTag t = TrackerRules.tag(p, h.m_177100_(), at).tag();
        h.m_246336_(t != null, "tagged");

        // readHere builds one tag's reading as player p sees it. A new empty HashMap is passed on
        // each call, so the two readings share nothing.
        CompoundTag reading = WatchService.readHere(server, t, p, new HashMap<>());
        // st is a status byte: 0 is expected while the block is loaded, and 2 below once it has
        // been replaced.
        h.m_246336_(reading.m_128445_("st") == 0, "a loaded machine reads OK");
        h.m_246336_(reading.m_128451_("slots") == 3, "the furnace's three slots: " + reading.m_128451_("slots"));
        // 10 is the NBT type id for compound tags, so each entry is one item compound.
        ListTag items = reading.m_128437_("items", 10);
        // Each item entry stores its id as a string and its count under 'n', and only the one
        // non-empty slot appears.
        h.m_246336_(items.size() == 1 && items.m_128728_(0).m_128461_("id").equals("minecraft:coal")
                && items.m_128728_(0).m_128451_("n") == 9, "the coal in its fuel slot: " + items);

        // Once it is gone, the reading says so — and nothing about the
        // machine that is no longer there.
        h.m_177100_().m_46597_(at, Blocks.f_50069_.m_49966_());
        CompoundTag gone = WatchService.readHere(server, t, p, new HashMap<>());
        h.m_246336_(gone.m_128445_("st") == 2 && !gone.m_128441_("items"), "a broken machine reads GONE, with nothing else");
        TrackerOwners.get(server).forgetForTest(p.m_20148_());
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_a_player_watches_only_their_own_tags_and_at_most_the_cap(GameTestHelper h) {
        var server = server(h);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos at = h.m_177449_(new BlockPos(1, 1, 1));
        h.m_177100_().m_46597_(at, Blocks.f_50094_.m_49966_());
        TrackedTag t = TrackerRules.tag(p, h.m_177100_(), at).tag();

        // A client may name any ids, and repeat them; only its own are watched, once.
        List<String> asked = new java.util.ArrayList<>();
        // The request holds 42 ids: the player's own id 41 times and one id that belongs to none
        // of this player's tags.
        asked.add(t.id());
        asked.add("deadbeef");
        for (int i = 0; i < 40; i++) asked.add(t.id());
        WatchService.watch(p, asked);
        // watching returns the set stored for this UUID, so repeated ids collapse to one and only
        // ids the player owns remain.
        java.util.Set<String> watching = WatchService.watching(p.m_20148_());
        h.m_246336_(watching.equals(java.util.Set.of(t.id())), "only their own tag, once: " + watching);

        // An empty list stops watching.
        WatchService.watch(p, List.of());
        h.m_246336_(WatchService.watching(p.m_20148_()).isEmpty(), "an empty list stops watching");
        TrackerOwners.get(server).forgetForTest(p.m_20148_());
        h.m_177412_();
    }

    // --- the layout -----------------------------------------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_a_layout_from_a_client_is_cut_to_the_rules(GameTestHelper h) {
        CompoundTag in = new CompoundTag();
        ListTag pages = new ListTag();
        // Page 0 has a coloured name with grid size 99 x 1, and each other page has a blank name
        // with grid size 12 x 8.
        for (int i = 0; i < 12; i++) { // more pages than are kept
            CompoundTag page = new CompoundTag();
            page.m_128359_("name", i == 0 ? "\u00a7aMain base" : "");
            page.m_128405_("cols", i == 0 ? 99 : 12);
            page.m_128405_("rows", i == 0 ? 1 : 8);
            ListTag boxes = new ListTag();
            boxes.add(box(0, 0, 5, 3, "map"));
            // This box covers x 2 to 5 and y 1 to 4, which overlaps the first box at x 0 to 4 and
            // y 0 to 2.
            boxes.add(box(2, 1, 4, 4, "tag:abcd1234")); // overlaps the first
            boxes.add(box(20, 0, 50, 50, "tag:bad id!")); // off the grid, bad id
            page.m_128365_("boxes", boxes);
            pages.add(page);
        }
        in.m_128365_("pages", pages);

        // clean returns the cut layout, and the checks below read only from out.
        CompoundTag out = GridLayout.clean(in);
        ListTag outPages = out.m_128437_("pages", 10);
        // 12 pages go in and 9 are kept.
        h.m_246336_(outPages.size() == 9, "at most 9 pages: " + outPages.size());
        CompoundTag first = outPages.m_128728_(0);
        // cols 99 is brought down to 32 and rows 1 is raised to 3, so the boxes on this page must
        // fit in a 32 x 3 grid.
        h.m_246336_(first.m_128451_("cols") == 32 && first.m_128451_("rows") == 3,
                "the grid size is clamped: " + first.m_128451_("cols") + " x " + first.m_128451_("rows"));
        // The blank page at index 1 becomes 'Page 2', so blank names are numbered by position
        // starting at 1.
        h.m_246336_("Main base".equals(first.m_128461_("name")) && "Page 2".equals(outPages.m_128728_(1).m_128461_("name")),
                "names are cleaned, blank ones numbered");
        ListTag boxes = first.m_128437_("boxes", 10);
        // Three boxes went in and the overlapping second one was dropped, so index 1 now holds
        // what was the third box.
        h.m_246336_(boxes.size() == 2, "the overlapping box is dropped: " + boxes);
        CompoundTag clamped = boxes.m_128728_(1);
        // x 20 is kept, and the width shrinks to at most 12 so that x plus width stays within 32;
        // the height stays within 3 because y is 0.
        h.m_246336_(clamped.m_128451_("x") == 20 && clamped.m_128451_("x") + clamped.m_128451_("w") <= 32
                && clamped.m_128451_("y") + clamped.m_128451_("h") <= 3, "a box is kept inside its grid");
        // The source 'tag:bad id!' contains a space and '!'; the box itself is kept and only its
        // source is emptied.
        h.m_246336_(clamped.m_128461_("src").isEmpty(), "a source that is no tag id is emptied");
        h.m_177412_();
    }

    private static CompoundTag box(int x, int y, int w, int hgt, String src) {
        // Builds one layout box in the shape that GridLayout.clean reads: integer x, y, w and h,
        // and a string src.
        CompoundTag b = new CompoundTag();
        b.m_128405_("x", x);
        b.m_128405_("y", y);
        b.m_128405_("w", w);
        b.m_128405_("h", hgt);
        b.m_128359_("src", src);
        return b;
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_layout_saves_are_kept_through_a_reset_and_limited_in_a_burst(GameTestHelper h) {
        var server = server(h);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        CompoundTag layout = new CompoundTag();
        ListTag pages = new ListTag();
        CompoundTag page = new CompoundTag();
        page.m_128359_("name", "Power");
        pages.add(page);
        layout.m_128365_("pages", pages);
        // saveLayout returns true when the layout was stored in the player's record.
        h.m_246336_(TrackerActions.saveLayout(p, layout), "saved");
        h.m_246336_("Power".equals(record(h, p).layout.m_128437_("pages", 10).m_128728_(0).m_128461_("name")),
                "the layout is in the record");

        // A reset does not empty the grid builder's work.
        TrackerOwners.get(server).resetPlayer(server, p.m_20148_(), System.currentTimeMillis() + 5L, true);
        h.m_246336_("Power".equals(record(h, p).layout.m_128437_("pages", 10).m_128728_(0).m_128461_("name")),
                "a reset keeps it");

        // And bursts are limited, so the save cannot be used to flood.
        boolean refused = false;
        // 25 saves are made in a row, and the page name changes each time so each save carries a
        // different layout. The check needs only one refusal, not a particular count.
        for (int i = 0; i < 25; i++) {
            page.m_128359_("name", "Power " + i);
            refused |= !TrackerActions.saveLayout(p, layout);
        }
        h.m_246336_(refused, "a flood of layout saves is cut off");
        TrackerOwners.get(server).forgetForTest(p.m_20148_());
        h.m_177412_();
    }

    // --- another server's watches ---------------------------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_a_watch_from_another_server_is_kept_until_stopped(GameTestHelper h) {
        var server = server(h);
        // TrackerRelay keeps its watchers beyond a single test, so they are cleared before and
        // after this test to keep other tests' watches out.
        TrackerRelay.clearForTest();
        UUID player = UUID.randomUUID();
        String here = TrackerRules.serverId();
        BlockPos at = h.m_177449_(new BlockPos(1, 1, 1));
        // The dimension id of this test's level, as a string, so the watch names the place where
        // the block really is.
        String dim = h.m_177100_().m_46472_().m_135782_().toString();

        // Meant for another server: ignored.
        TrackerRelay.onWatch(server, "other-server|survival-9|" + player + "|abcd1234;" + dim + ";"
                + at.m_123341_() + ";" + at.m_123342_() + ";" + at.m_123343_() + ";minecraft:furnace");
        // If this server's own id were 'other-server', the message would be meant for it, so in
        // that case the emptiness check is skipped.
        h.m_246336_(here.equals("other-server") || TrackerRelay.remoteWatchers().isEmpty(),
                "a watch meant for another server is ignored");

        // For here: a trailing junk field does not stop the watch.
        TrackerRelay.onWatch(server, here + "|survival-9|" + player + "|abcd1234;" + dim + ";"
                + at.m_123341_() + ";" + at.m_123342_() + ";" + at.m_123343_() + ";minecraft:furnace|junk");
        // Fields are split by '|': target server id, a second field, the player's UUID, then the
        // watch list. Each entry in the list is split by ';' into tag id, dimension, x, y, z and
        // block id.
        h.m_246336_(TrackerRelay.remoteWatchers().contains(player), "a player elsewhere watches a machine here");

        // An empty list ends the watch.
        TrackerRelay.onWatch(server, here + "|survival-9|" + player);
        // A message that stops after the player's UUID has an empty watch list and removes that
        // player from the remote watchers.
        h.m_246336_(!TrackerRelay.remoteWatchers().contains(player), "a watch with no tags stops it");
        TrackerRelay.clearForTest();
        h.m_177412_();
    }

    // --- the Remote Transmitter -----------------------------------------------

    private static RemoteTransmitterBlockEntity transmitter(GameTestHelper h, BlockPos rel, ServerPlayer owner,
                                                            int cards, int fe) {
        // Places a Remote Transmitter at rel, sets its owner, records it in the server's
        // TransmitterLedger under the owner's UUID, and optionally adds range cards and FE.
        BlockPos at = h.m_177449_(rel);
        h.m_177100_().m_46597_(at, ModBlocks.REMOTE_TRANSMITTER.get().m_49966_());
        RemoteTransmitterBlockEntity tx = (RemoteTransmitterBlockEntity) h.m_177100_().m_7702_(at);
        tx.setOwner(owner.m_20148_(), owner.m_36316_().getName());
        TransmitterLedger.get(server(h)).add(h.m_177100_(), at, owner.m_20148_());
        // All cards go into slot 0, capped at 64 items; the pipe test's 10 cards fit within that
        // cap.
        if (cards > 0) tx.getCards().setStackInSlot(0, new ItemStack(ModItems.RANGE_CARD.get(), Math.min(64, cards)));
        if (fe > 0) tx.fillForTest(fe);
        return tx;
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_transmitter_range_grows_by_card_to_the_cap_and_draws_once_a_tick(GameTestHelper h) {
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        RemoteTransmitterBlockEntity tx = transmitter(h, new BlockPos(2, 1, 2), p, 0, 0);

        // The transmitter was built with 0 cards, so this is the base range.
        h.m_246336_(tx.range() == 16, "no cards: 16 blocks: " + tx.range());
        // Range is 16 plus 16 per card: 1 card gives 32, and 64 cards give 16 + 1024 = 1040.
        h.m_246336_(RemoteTransmitterBlockEntity.range(1) == 32 && RemoteTransmitterBlockEntity.range(64) == 1040,
                "16 more per card");
        // 191 cards give 16 + 3056 = 3072, which is the cap; 192 cards would give 3088 but stay at
        // 3072.
        h.m_246336_(RemoteTransmitterBlockEntity.range(191) == 3072
                        && RemoteTransmitterBlockEntity.range(192) == 3072,
                "191 cards reach the 3072 cap, more change nothing");
        h.m_246336_(!tx.getCards().isItemValid(0, new ItemStack(Items.f_42516_)), "only range cards go in");

        // Four cards: a cube of 80 each way.
        tx.getCards().setStackInSlot(1, new ItemStack(ModItems.RANGE_CARD.get(), 4));
        // Slot 1 receives 4 cards while slot 0 stays empty, so cards are counted across slots: 16
        // + 64 = 80. An offset of (80, -80, 80) is inside the cube and (81, 0, 0) is outside it.
        BlockPos at = tx.m_58899_();
        h.m_246336_(tx.range() == 80 && tx.covers(at.m_7918_(80, -80, 80)) && !tx.covers(at.m_7918_(81, 0, 0)),
                "a cube of 80 each way with 4 cards");

        // Power: nothing without FE, and it never draws more than one tick's
        // worth however often machines try to operate in that tick.
        h.m_246336_(!tx.powered() && !tx.operate(), "no FE, no operating");
        tx.fillForTest(1000);
        // The stored energy is read before the two operate calls, so the difference afterwards is
        // the total drawn in this tick.
        int before = tx.energyStored();
        h.m_246336_(tx.operate() && tx.operate(), "powered: operating works, twice in one tick");
        // fePerTick is 20 plus 1 per card, so 20 + 4 = 24, drawn once even though operate ran
        // twice.
        h.m_246336_(before - tx.energyStored() == tx.fePerTick() && tx.fePerTick() == 24,
                "one tick's draw (20 + 1 per card), however many operate: " + (before - tx.energyStored()));
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_transmitters_are_limited_per_player_and_serve_only_their_team(GameTestHelper h) {
        var server = server(h);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        ServerPlayer stranger = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // The per-player limit comes from the config, falling back to 4.
        int max = BSPConfig.getOr(BSPConfig.TRANSMITTER_MAX_PER_PLAYER, 4);

        // Places max transmitters for p along z 4, at x 1 to max.
        for (int i = 0; i < max; i++) transmitter(h, new BlockPos(1 + i, 1, 4), p, 0, 0);
        h.m_246336_(RemoteTransmitterBlockItem.overLimit(p), "at the limit, no more");
        h.m_246336_(!RemoteTransmitterBlockItem.overLimit(stranger), "another player may still place theirs");

        // Breaking one frees its place again.
        h.m_177100_().m_46597_(h.m_177449_(new BlockPos(1, 1, 4)), Blocks.f_50016_.m_49966_());
        // The test replaces the block without calling the ledger, yet p is under the limit again,
        // so the count follows what is still placed.
        h.m_246336_(!RemoteTransmitterBlockItem.overLimit(p), "a broken one frees its place");

        // The owner may use it, a stranger may not.
        h.m_246336_(RemoteOperate.mayUse(server, p.m_20148_(), p.m_20148_()), "the owner uses it");
        h.m_246336_(!RemoteOperate.mayUse(server, p.m_20148_(), stranger.m_20148_()), "a stranger does not");
        // Clears the transmitters still standing at x 2 to max; the one at x 1 was already
        // replaced above.
        for (int i = 2; i <= max; i++) h.m_177100_().m_46597_(h.m_177449_(new BlockPos(i, 1, 4)), Blocks.f_50016_.m_49966_());
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_operating_needs_the_unlock_and_a_powered_transmitter_in_range(GameTestHelper h) {
        var server = server(h);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos furnace = h.m_177449_(new BlockPos(1, 1, 1));
        h.m_177100_().m_46597_(furnace, Blocks.f_50094_.m_49966_());
        TrackedTag t = TrackerRules.tag(p, h.m_177100_(), furnace).tag();
        h.m_246336_(t != null, "tagged");

        // No unlock: the tag reads, it does not operate.
        h.m_246336_("op_locked".equals(RemoteOperate.open(p, t.id())), "no unlock: no operating");

        // Unlocked, but no transmitter in reach.
        TrackerRecord r = record(h, p);
        // Grants the unlock directly in the stored record for the current season, skipping the
        // coin purchase that is tested elsewhere.
        r.remote = true;
        r.remoteSeason = TrackerOwners.season(server);
        TrackerOwners.get(server).put(server, p.m_20148_(), r);
        // Puts the player at the centre of the machine in x and 2.5 blocks off in z; with no
        // transmitter placed yet, open refuses with op_no_transmitter.
        p.m_6034_(furnace.m_123341_() + 0.5, furnace.m_123342_(), furnace.m_123343_() + 2.5);
        h.m_246336_("op_no_transmitter".equals(RemoteOperate.open(p, t.id())), "no transmitter in range: read-only");

        // Placed but without FE: it covers the machine, yet does not operate.
        RemoteTransmitterBlockEntity tx = transmitter(h, new BlockPos(3, 1, 3), p, 0, 0);
        // A transmitter with no cards at relative (3,1,3) has a range of 16, enough to cover both
        // the machine at (1,1,1) and the player standing next to it.
        h.m_246336_(RemoteOperate.transmitterFor(p, h.m_177100_(), furnace) == tx, "the transmitter covers the player and the machine");
        h.m_246336_("op_no_power".equals(RemoteOperate.open(p, t.id())), "without FE: no operating");

        // Unknown tags are refused.
        h.m_246336_("no_tag".equals(RemoteOperate.open(p, "00000000")), "an unknown tag is refused");
        // The player's current menu was not opened through RemoteOperate, and stillValid returns
        // null for it, which the message reads as leaving the game's own check in place.
        h.m_246336_(RemoteOperate.stillValid(p, p.f_36096_) == null, "a screen not opened from the grid keeps Minecraft's own check");

        // Out of reach again: no transmitter serves even an unlocked player.
        p.m_6034_(furnace.m_123341_() + 200, furnace.m_123342_(), furnace.m_123343_());
        // 200 blocks along x is well beyond the 16-block range, so transmitterFor finds nothing.
        h.m_246336_(RemoteOperate.transmitterFor(p, h.m_177100_(), furnace) == null, "out of range, no transmitter serves");
        h.m_177100_().m_46597_(tx.m_58899_(), Blocks.f_50016_.m_49966_());
        TrackerOwners.get(server).forgetForTest(p.m_20148_());
        h.m_177412_();
    }

    // --- the Inventory Link ---------------------------------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_inventory_link_is_bought_by_the_owner_and_kept_when_mined(GameTestHelper h) {
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        ServerPlayer stranger = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        RemoteTransmitterBlockEntity tx = transmitter(h, new BlockPos(2, 1, 2), p, 0, 0);
        h.m_246336_(!tx.inventoryLink(), "a new transmitter has no Inventory Link");

        // Only the placer buys it — and Illyrium coins pay for it.
        h.m_246336_("link_owner_only".equals(TransmitterMenu.buyLink(stranger, tx)), "only its placer may buy it");
        // When linkPrice is 0 there can be no coin refusal, so that check and the coin grant are
        // skipped; the purchase below must succeed either way.
        int price = TransmitterMenu.linkPrice();
        if (price > 0) {
            h.m_246336_("no_illyrium".equals(TransmitterMenu.buyLink(p, tx)), "without Illyrium coins it is refused");
            p.m_150109_().m_36054_(new ItemStack(CoinTier.ILLYRIUM.coin(), price));
        }
        h.m_246336_(TransmitterMenu.buyLink(p, tx) == null && tx.inventoryLink(), "the placer buys it");
        // Exactly price coins were given, so zero remaining shows that the whole price was taken.
        h.m_246336_(p.m_150109_().m_18947_(CoinTier.ILLYRIUM.coin()) == 0, "the coins were taken");
        h.m_246336_("link_owned".equals(TransmitterMenu.buyLink(p, tx)), "it is bought once");

        // Mined with it, it stays bought.
        List<ItemStack> drops = Block.m_49869_(tx.m_58900_(), h.m_177100_(), tx.m_58899_(), tx);
        // The drop's item NBT carries a BlockEntityTag compound with an InventoryLink boolean,
        // which is how the purchase stays with the item.
        h.m_246336_(!drops.isEmpty() && drops.get(0).m_41783_() != null
                        && drops.get(0).m_41783_().m_128469_("BlockEntityTag").m_128471_("InventoryLink"),
                "the mined transmitter keeps it: " + drops);
        // A new block entity with the same position and state loads that compound, just as placing
        // the dropped item would.
        RemoteTransmitterBlockEntity placed = new RemoteTransmitterBlockEntity(tx.m_58899_(), tx.m_58900_());
        placed.m_142466_(drops.get(0).m_41783_().m_128469_("BlockEntityTag"));
        h.m_246336_(placed.inventoryLink(), "and has it again when placed");
        h.m_177100_().m_46597_(tx.m_58899_(), Blocks.f_50016_.m_49966_());
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_locked_screen_keeps_items_in_the_machine(GameTestHelper h) {
        var server = server(h);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos furnace = h.m_177449_(new BlockPos(1, 1, 1));
        h.m_177100_().m_46597_(furnace, Blocks.f_50094_.m_49966_());
        TrackedTag t = TrackerRules.tag(p, h.m_177100_(), furnace).tag();
        TrackerRecord r = record(h, p);
        r.remote = true;
        r.remoteSeason = TrackerOwners.season(server);
        TrackerOwners.get(server).put(server, p.m_20148_(), r);
        p.m_6034_(furnace.m_123341_() + 0.5, furnace.m_123342_(), furnace.m_123343_() + 2.5);
        // 100,000 FE is loaded, so power is never what stops the screen from opening in this test.
        RemoteTransmitterBlockEntity tx = transmitter(h, new BlockPos(3, 1, 3), p, 0, 100_000);

        // No Inventory Link — but the player's inventory is there, with the
        // screen showing whose it is.
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42406_, 5));
        // The bread checks later count from the 5 items put in inventory slot 0 just above.
        h.m_246336_(RemoteOperate.open(p, t.id()) == null, "the furnace's screen opened");
        var menu = p.f_36096_;
        h.m_246336_(InventoryLink.locked(menu), "without the Inventory Link the screen is locked");
        // Finds the first menu slot that InventoryLink treats as the player's. It must be past
        // index 0, because the machine's slots come first.
        int playerSlot = -1;
        for (int i = 0; i < menu.f_38839_.size(); i++) if (InventoryLink.playerSlot(menu.f_38839_.get(i))) { playerSlot = i; break; }
        h.m_246336_(playerSlot > 0, "the furnace screen shows the player's inventory");

        // Clicking: the machine's own slots work, the player's do not.
        h.m_246336_(InventoryLink.allowClick(menu, 0, 0, ClickType.PICKUP), "the machine's own slots work");
        h.m_246336_(!InventoryLink.allowClick(menu, playerSlot, 0, ClickType.PICKUP), "the player's slots do not");
        // Slot 2 belongs to the machine, but a quick-move from it would send the items into the
        // locked player inventory.
        h.m_246336_(!InventoryLink.allowClick(menu, 2, 0, ClickType.QUICK_MOVE), "no shift-click out");
        h.m_246336_(!InventoryLink.allowClick(menu, 0, 0, ClickType.SWAP), "no hotbar swap");
        h.m_246336_(!InventoryLink.allowClick(menu, 0, 0, ClickType.THROW), "no dropping out");
        // -999 is a click outside the screen.
        h.m_246336_(!InventoryLink.allowClick(menu, -999, 0, ClickType.PICKUP),
                "no dropping what is held");
        // In the game's drag handling, the QUICK_CRAFT click that starts a drag uses slot -999, so
        // this is the one outside click that is allowed.
        h.m_246336_(InventoryLink.allowClick(menu, -999, 0, ClickType.QUICK_CRAFT),
                "a drag may start");

        // When items from the machine get into the inventory, they are put back.
        AbstractFurnaceBlockEntity fbe = (AbstractFurnaceBlockEntity) h.m_177100_().m_7702_(furnace);
        // afterButton runs once after slot 0 is set to 5 ore. Then the machine drops to 2 while
        // the inventory gains 3, a matched move out of the machine, which is undone to 5 in the
        // machine and 0 in the inventory.
        fbe.m_6836_(0, new ItemStack(Items.f_41834_, 5));
        InventoryLink.afterButton(menu);
        fbe.m_8020_(0).m_41774_(3);
        p.m_150109_().m_36054_(new ItemStack(Items.f_41834_, 3));
        InventoryLink.afterButton(menu);
        h.m_246336_(fbe.m_8020_(0).m_41613_() == 5 && p.m_150109_().m_18947_(Items.f_41834_) == 0,
                "ore handed to the inventory went back into the machine: " + String.valueOf(fbe.m_8020_(0)));

        // Bread moved from the inventory into the machine comes back too.
        p.m_150109_().m_8020_(0).m_41774_(2);
        // The inventory's bread goes from 5 to 3 while machine slot 1 gains 2, a matched move into
        // the machine, which is undone to 5 in the inventory and an empty machine slot.
        fbe.m_6836_(1, new ItemStack(Items.f_42406_, 2));
        InventoryLink.afterButton(menu);
        h.m_246336_(p.m_150109_().m_18947_(Items.f_42406_) == 5 && fbe.m_8020_(1).m_41619_(),
                "bread put into the machine came back");

        // A player's own inventory edit is no move.
        p.m_150109_().m_6836_(7, p.m_150109_().m_8020_(0).m_41777_());
        // A copy of slot 0 goes to slot 7 and slot 0 is emptied. The inventory total stays 5 and
        // the machine is unchanged, so nothing is reverted.
        p.m_150109_().m_6836_(0, ItemStack.f_41583_);
        InventoryLink.afterButton(menu);
        h.m_246336_(p.m_150109_().m_18947_(Items.f_42406_) == 5 && fbe.m_8020_(1).m_41619_() && fbe.m_8020_(0).m_41613_() == 5,
                "sorting one's own inventory moves nothing");

        // And a difference on one side only is left alone.
        p.m_150109_().m_8020_(7).m_41774_(1);
        // Only the inventory loses 1, with no matching gain in the machine, so the count stays at
        // 4.
        InventoryLink.afterButton(menu);
        h.m_246336_(p.m_150109_().m_18947_(Items.f_42406_) == 4 && fbe.m_8020_(1).m_41619_(),
                "a change on one side only is left alone");

        // Closing the screen with ingots held puts them back into the
        // machine, and not into the inventory.
        fbe.m_6836_(0, ItemStack.f_41583_);
        // Machine slot 0 is emptied and afterButton sees that state before the held stack is set,
        // so on closing there is room to put the 5 ingots back.
        InventoryLink.afterButton(menu);
        menu.m_142503_(new ItemStack(Items.f_42416_, 5));
        p.m_9230_();
        h.m_246336_(fbe.m_8020_(0).m_150930_(Items.f_42416_) && fbe.m_8020_(0).m_41613_() == 5,
                "the held ingots went back in: " + String.valueOf(fbe.m_8020_(0)));
        h.m_246336_(p.m_150109_().m_18947_(Items.f_42416_) == 0, "none reached the inventory");

        // And when there is no room back, the held items are dropped beside
        // the machine, not put into the player's own inventory.
        fbe.m_6836_(0, new ItemStack(Items.f_42329_, 64));
        // Slot 0 already holds a full stack of 64, so the 7 held items have no room back and must
        // land as item entities within 2 blocks of the machine.
        h.m_246336_(RemoteOperate.open(p, t.id()) == null, "opened again");
        p.f_36096_.m_142503_(new ItemStack(Items.f_42329_, 7));
        p.m_9230_();
        List<ItemEntity> dropped = h.m_177100_().m_45976_(ItemEntity.class, new net.minecraft.world.phys.AABB(furnace).m_82400_(2.0));
        h.m_246336_(dropped.stream().anyMatch(e -> e.m_32055_().m_150930_(Items.f_42329_) && e.m_32055_().m_41613_() == 7),
                "the full machine's held dirt dropped beside it");
        h.m_246336_(p.m_150109_().m_18947_(Items.f_42329_) == 0, "and not into the inventory");
        dropped.forEach(e -> e.m_146870_());

        // With the Inventory Link the same screen carries the inventory.
        tx.setInventoryLink(true);
        h.m_246336_(RemoteOperate.open(p, t.id()) == null, "opened with the Inventory Link");
        h.m_246336_(!InventoryLink.locked(p.f_36096_), "not locked");
        // The playerSlot index found on the locked screen is used again here, which relies on the
        // same menu having the same slot order.
        h.m_246336_(InventoryLink.allowClick(p.f_36096_, playerSlot, 0, ClickType.QUICK_MOVE),
                "the inventory works");
        p.m_9230_();
        h.m_177100_().m_46597_(tx.m_58899_(), Blocks.f_50016_.m_49966_());
        h.m_177100_().m_46597_(furnace, Blocks.f_50016_.m_49966_());
        TrackerOwners.get(server).forgetForTest(p.m_20148_());
        h.m_177412_();
    }

    // --- BSP Core and Mekanism machines shown natively ------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_bsp_and_mekanism_machines_give_their_own_readings(GameTestHelper h) {
        server(h);
        // Both adapters are registered before any reading, so the readings below can carry the
        // kinds these adapters provide.
        MekanismAdapter.register();
        BspMachineAdapter.register();

        // The Tetrium Crucible is a BSP-Core machine; its reading carries
        // its progress.
        BlockPos crucible = h.m_177449_(new BlockPos(1, 1, 1));
        h.m_177245_(new BlockPos(1, 1, 1), ModBlocks.TETRIUM_CRUCIBLE.get());
        // Each reading has a 'kind' string and an 'x' compound with the details specific to that
        // kind.
        CompoundTag bsp = MachineSnapshot.read(h.m_177100_(), h.m_177100_().m_7702_(crucible));
        h.m_246336_("bsp_machine".equals(bsp.m_128461_("kind")) && bsp.m_128469_("x").m_128441_("progress"),
                "a BSP-Core machine reads as one: " + bsp);

        // Mekanism's factories are read through Forge's own energy
        // capability and their processes; checked only when Mekanism is there.
        var factoryBlock = net.minecraftforge.registries.ForgeRegistries.BLOCKS
                .getValue(new ResourceLocation("mekanism", "basic_smelting_factory"));
        // The lookup result is compared with null and with Blocks.f_50016_, and the Mekanism
        // checks run only when it is neither.
        if (factoryBlock != null && factoryBlock != Blocks.f_50016_) {
            BlockPos factory = h.m_177449_(new BlockPos(3, 1, 1));
            h.m_177100_().m_46597_(factory, factoryBlock.m_49966_());
            CompoundTag mek = MachineSnapshot.read(h.m_177100_(), h.m_177100_().m_7702_(factory));
            h.m_246336_("mek_factory".equals(mek.m_128461_("kind")), "a Mekanism factory reads as one: " + mek.m_128461_("kind"));
            // 3 is the NBT type id for int tags, so 'procs' is read as a list of ints with one
            // entry per process.
            h.m_246336_(mek.m_128469_("x").m_128437_("procs", 3).size() == 3,
                    "a basic factory has three processes: " + String.valueOf(mek.m_128469_("x")));
            h.m_246336_(mek.m_128469_("x").m_128441_("redstone") && mek.m_128469_("x").m_128441_("active"),
                    "with its redstone mode and active lamp");
            h.m_246336_(mek.m_128441_("feMax"), "and its energy, through Forge's energy capability");
        }
        h.m_177412_();
    }

    // --- a record from a later season -----------------------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_a_server_behind_on_seasons_keeps_the_new_seasons_tags(GameTestHelper h) {
        var server = server(h);
        int season = TrackerOwners.season(server);
        // The record is built for the next season, as a copy from a server that has already moved
        // on would be.
        TrackerRecord later = full(server, season + 1);
        // prune returns false because nothing is older than the given season, so the tag, the 3
        // slots and the unlock all stay.
        h.m_246336_(!later.prune(season) && later.tags.size() == 1 && later.bought == 3 && later.remote,
                "nothing of a later season is pruned");
        h.m_246336_(later.boughtIn(season) == 0 && !later.remoteIn(season),
                "but it does not count here until this server is in that season");
        h.m_177412_();
    }

    // --- the layout's total cap -----------------------------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_a_layout_keeps_at_most_the_total_box_budget(GameTestHelper h) {
        CompoundTag in = new CompoundTag();
        ListTag presets = new ListTag();
        // 10 presets of 9 pages of 64 boxes give 5,760 boxes in.
        for (int p = 0; p < 10; p++) {
            ListTag pages = new ListTag();
            for (int i = 0; i < 9; i++) {
                CompoundTag page = new CompoundTag();
                page.m_128405_("cols", 32);
                page.m_128405_("rows", 24);
                ListTag boxes = new ListTag();
                // b % 32 and b / 32 lay out 64 boxes of size 1 x 1 over rows 0 and 1 of a 32-wide
                // grid, so none overlap and none fall off the grid; only the total budget can cut
                // them.
                for (int b = 0; b < 64; b++) boxes.add(box(b % 32, b / 32, 1, 1, "map"));
                page.m_128365_("boxes", boxes);
                pages.add(page);
            }
            CompoundTag preset = new CompoundTag();
            preset.m_128365_("pages", pages);
            presets.add(preset);
        }
        in.m_128365_("presets", presets);

        CompoundTag out = GridLayout.clean(in);
        int total = 0;
        for (net.minecraft.nbt.Tag pr : out.m_128437_("presets", 10)) {
            for (net.minecraft.nbt.Tag pg : ((CompoundTag) pr).m_128437_("pages", 10)) {
                total += ((CompoundTag) pg).m_128437_("boxes", 10).size();
            }
        }
        // 5,760 boxes go in and exactly 400 come out, counted across every preset and page. The
        // next check requires the string form of the packet's layout to stay under 131,068
        // characters.
        h.m_246336_(total == 400, "every box together is capped: " + total);
        // The heaviest save the cap allows stays under the size limit.
        h.m_246336_(new TrackerActionPacket(4, "", "", out).layout().toString().length() < 131_068,
                "and stays small");
        h.m_177412_();
    }

    // --- range cards through the transmitter's side ----------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void tracking_pipes_put_range_cards_in_but_never_take_them_out(GameTestHelper h) {
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // The transmitter starts with 10 cards in slot 0 and no FE.
        RemoteTransmitterBlockEntity tx = transmitter(h, new BlockPos(2, 1, 2), p, 10, 0);
        // The item handler is requested from the bottom face, as a pipe below the block would
        // request it; orElse(null) turns a missing capability into null, which the first check
        // rejects.
        net.minecraftforge.items.IItemHandler cap = tx.getCapability(
                net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER, Direction.DOWN).orElse(null);
        // Extracting from the card slot gives an empty stack, and the count stays at 10.
        h.m_246336_(cap != null
                && cap.extractItem(0, 64, false).m_41619_()
                && tx.cardCount() == 10, "nothing comes out through a pipe");
        // An empty remainder means all 5 cards went into slot 1, giving 10 + 5 = 15.
        h.m_246336_(cap.insertItem(1, new ItemStack(ModItems.RANGE_CARD.get(), 5), false).m_41619_()
                && tx.cardCount() == 15, "cards go in");
        h.m_177100_().m_46597_(tx.m_58899_(), Blocks.f_50016_.m_49966_());
        h.m_177412_();
    }
}
