package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.api.BspKits;
import com.tortavik.bsp_core.api.BspShops;
import com.tortavik.bsp_core.api.event.KitEvent;
import com.tortavik.bsp_core.kit.Kit;
import com.tortavik.bsp_core.kit.KitSync;
import com.tortavik.bsp_core.kit.Kits;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for the kit API: the edit stamp, the full read, the choices, and the
 * changed events announced when a kit is saved, deleted, or read from the other servers.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class KitApiGameTests {

	private static final String EMPTY = "empty";
	private static final String BATCH = "kit_api";

	private static MinecraftServer server(GameTestHelper h) {
		return h.m_177100_().m_7654_();
	}

	private static String freshId(String prefix) {
		var id = (prefix + "_" + java.lang.Long.toString(System.nanoTime() % 1_000_000_000L, 36))
				.toLowerCase(Locale.ROOT);
		// Base 36 keeps the suffix to at most six characters, since 1,000,000,000 is below 36^6
		// (2,176,782,336). The cut at 24 only eats into the suffix when a prefix is longer than 17
		// characters; "stamp" gives at most 12.
		return id.substring(0, Math.min(24, id.length()));
	}

	/** Builds and saves a one-item kit for a test to delete afterwards. */
	private static Kit saved(GameTestHelper h, String prefix) {
		var k = new Kit(freshId(prefix), "Api " + prefix, java.lang.System.currentTimeMillis());
		k.items.add(new ItemStack(Items.f_42406_, 4));
		var out = Kits.put(server(h), k);
		h.m_246336_(out.ok(), "the kit saves: " + out.message());
		return k;
	}

	//region edit stamps
	/**
	 * Every save moves the stamp on, and the saved NBT keeps it: a kit from before the stamp
	 * existed reads as 0.
	 */
	@GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
	public void kit_api_every_save_moves_the_edit_stamp_on_and_storage_keeps_it(GameTestHelper h) {
		var server = server(h);
		// Taken before the save, so a stamp from the save clock can only be equal to it or later.
		var before = java.lang.System.currentTimeMillis();
		var k = saved(h, "stamp");
		try {
			var first = Kits.kit(server, k.id).edited;
			h.m_246336_(first >= before, "a new kit is stamped with the save time: " + first + " vs " + before);

			// Two more saves.
			var edit = Kits.kit(server, k.id).copy();
			edit.price = 25;
			Kits.put(server, edit);
			var second = Kits.kit(server, k.id).edited;

			var again = Kits.kit(server, k.id).copy();
			again.price = 30;
			Kits.put(server, again);
			var third = Kits.kit(server, k.id).edited;
			h.m_246336_(second > first && third > second,
					"each save moves the stamp on: " + first + ", " + second + ", " + third);

			// A draft with no stamp still moves it on.
			var stale = Kits.kit(server, k.id).copy();
			// A zeroed stamp on the draft must not hold the stored stamp back; the save stamps it
			// afresh.
			stale.edited = 0;
			Kits.put(server, stale);
			h.m_246336_(Kits.kit(server, k.id).edited > third,
					"a save from a draft with no stamp still moves it on");

			var now = Kits.kit(server, k.id);
			h.m_246336_(Kit.load(now.save()).edited == now.edited, "save and load keep the stamp");
			h.m_246336_(now.copy().edited == now.edited, "a copy keeps the stamp");

			// A kit saved before the field existed still loads.
			var legacy = new Kit("old_kit", "Old", 1000L).save();
			// Dropping the key reproduces NBT written before the stamp existed, which must load as
			// 0 rather than fail.
			legacy.m_128473_("Edited");
			h.m_246336_(Kit.load(legacy).edited == 0L, "a kit saved before stamps reads 0");

			h.m_246336_(BspKits.detail(server, k.id).orElseThrow().edited() == now.edited,
					"the read answers the stamp");
		} finally {
			// Deleted in finally so a failed check does not leave the kit behind for later runs in
			// the batch.
			Kits.delete(server, k.id);
		}
		h.m_177412_();
	}
	//endregion

	//region detail
	/** The full read: every rule of the kit, the items with their NBT as text, counts as stored. */
	@GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
	public void kit_api_detail_reads_a_kit_whole_with_items_as_text(GameTestHelper h) {
		var server = server(h);
		var k = new Kit(freshId("detail"), "Api detail", java.lang.System.currentTimeMillis());
		var sword = new ItemStack(Items.f_42388_);
		sword.m_41663_(Enchantments.f_44977_, 3);
		k.items.add(sword);
		k.items.add(new ItemStack(Items.f_42412_, 32));
		k.icon = new ItemStack(Items.f_42411_);
		k.description = "For testing";
		k.once = true;
		k.cooldownSeconds = 60;
		k.price = 120;
		k.ranks.add("vip");
		k.servers.add("spawn");
		k.conditions.add("no_totem");
		k.grant = Kit.Grant.SERVERS;
		k.grantServers.add("survival");
		k.enabled = false;
		k.inBrowser = false;
		h.m_246336_(Kits.put(server, k).ok(), "the kit saves");
		try {
			// Found by id in any case.
			var d = BspKits.detail(server, k.id.toUpperCase(Locale.ROOT)).orElse(null);
			h.m_246336_(d != null, "found by id in any case");

			h.m_246336_(d.id().equals(k.id) && d.name().equals("Api detail") && d.description().equals("For testing"),
					"id, name, description");
			h.m_246336_(d.items().size() == 2, "two item rows: " + d.items());
			var first = d.items().get(0);
			h.m_246336_(first.item().equals("minecraft:diamond_sword") && first.count() == 1
					&& first.nbt().contains("sharpness"), "the sword as text with its enchantment: " + first);
			h.m_246336_(d.items().get(1).equals(new BspKits.ItemRow("minecraft:arrow", 32, "")),
					"the arrows, no NBT: " + d.items().get(1));
			h.m_246336_(d.icon().item().equals("minecraft:bow") && d.icon().count() == 1, "the icon as set: " + d.icon());
			h.m_246336_(!d.enabled() && !d.inBrowser() && d.once() && d.cooldownSeconds() == 60 && d.price() == 120,
					"the rules");
			h.m_246336_(d.ranks().equals(List.of("vip")) && d.servers().equals(List.of("spawn"))
					&& d.conditions().equals(List.of("no_totem")), "ranks, servers, conditions");
			h.m_246336_(d.grant().equals("SERVERS") && d.grantServers().equals(List.of("survival")),
					"the grant and its servers");
			// created comes from the constructor's time, while edited comes from the save, so they
			// are compared to different sources.
			h.m_246336_(d.created() == k.createdMs && d.edited() == Kits.kit(server, k.id).edited
					&& d.taken() == 0 && d.lastTakenBy().isEmpty() && d.missing() == 0, "stamps and counts");

			// In the list as well; an answer is a snapshot.
			h.m_246336_(BspKits.details(server).stream().anyMatch(x -> x.id().equals(k.id)), "the list has it");
			var edit = Kits.kit(server, k.id).copy();
			edit.items.clear();
			Kits.put(server, edit);
			// d was read before the edit and still holds two rows, while a fresh read sees none.
			h.m_246336_(d.items().size() == 2
					&& BspKits.detail(server, k.id).orElseThrow().items().isEmpty(),
					"an answer is a snapshot");

			// Unknown ones answer nothing.
			h.m_246336_(BspKits.detail(server, "no_such_kit_here").isEmpty()
					&& BspKits.detail(server, null).isEmpty(), "an unknown id answers nothing");
		} finally {
			Kits.delete(server, k.id);
		}

		// No icon set: the row is empty.
		var plain = saved(h, "noicon");
		try {
			// A kit with no icon answers an empty row, never an absent one.
			h.m_246336_(BspKits.detail(server, plain.id).orElseThrow().icon().equals(new BspKits.ItemRow("", 0, "")),
					"no icon set reads as an empty row");
		} finally {
			Kits.delete(server, plain.id);
		}
		h.m_177412_();
	}
	//endregion

	//region choices
	/** What a kit's settings are picked from: every fixed option the editor offers. */
	@GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
	public void kit_api_choices_list_what_a_kit_is_picked_from(GameTestHelper h) {
		var server = server(h);
		var c = BspKits.choices(server);
		h.m_246336_(BspKits.VERSION == 3, "version 3: " + BspKits.VERSION);
		// With no network configured, this server counts as having read everything, so both APIs
		// report ready.
		h.m_246336_(BspKits.ready(server), "alone, this server answers for every kit");
		h.m_246336_(NetworkStorage.kitsRead() && NetworkStorage.shopsRead() && BspShops.ready(server),
				"alone, kits and shops count as read and both apis are ready");
		h.m_246336_(c.kitsOn() == Kits.enabled(), "the kits switch as this server has it: " + c.kitsOn());
		h.m_246336_(c.grants().equals(List.of("NONE", "NETWORK", "SERVERS")), "the grant kinds: " + c.grants());
		h.m_246336_(c.maxItems() == Kits.maxItems() && c.maxItems() >= 1 && c.maxItems() <= 36,
				"the item limit: " + c.maxItems());
		// The server list always starts with this server's own id.
		h.m_246336_(!c.servers().isEmpty() && c.servers().get(0).equals(c.thisServer())
				&& c.thisServer().equals(Kits.serverId()), "this server first: " + c.servers());
		var noTotem = c.conditions().stream().filter(x -> x.key().equals("no_totem")).findFirst().orElse(null);
		h.m_246336_(noTotem != null, "no_totem is offered: " + c.conditions());
		h.m_246336_(noTotem.label().equals("Owns no Shatter Totem anywhere on the network"),
				"with the editor's sentence: " + noTotem.label());
		// Only checks for a list; its contents depend on whether LuckPerms is present.
		h.m_246336_(c.ranks() != null, "ranks are a list (empty without LuckPerms)");
		h.m_177412_();
	}
	//endregion

	//region change events
	/**
	 * A changed event comes for every save and every delete of a kit this server knows —
	 * saved here, or read in from the other servers — once the copy here really changed.
	 * A read that changes nothing is quiet, and so is a delete of something already gone.
	 */
	@GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
	public void kit_api_changed_events_come_for_edits_and_deletes_here_and_from_elsewhere(GameTestHelper h) {
		var server = server(h);
		var id = freshId("events");
		var seen = new ArrayList<KitEvent.Changed>();
		// Filtered by id so that events for other kits saved at the same time are not counted.
		Consumer<KitEvent.Changed> listener = e -> {
			if (e.getKitId().equals(id)) seen.add(e);
		};
		MinecraftForge.EVENT_BUS.addListener(listener);
		try {
			var k = new Kit(id, "Api events", java.lang.System.currentTimeMillis());
			k.items.add(new ItemStack(Items.f_42410_));

			// Saved here: one event, not heard.
			Kits.put(server, k);
			h.m_246336_(seen.size() == 1 && !seen.get(0).isDeleted() && !seen.get(0).isHeard()
					&& seen.get(0).getKitName().equals("Api events"), "a save here posts one, not heard");

			// A read with the same stamp — this server's own write coming back — is quiet.
			var same = Kits.kit(server, id).copy();
			// Only the taken count differs and the stamp is the same, so the read must post
			// nothing.
			same.taken = 5;
			KitSync.apply(server, List.of(same), id);
			h.m_246336_(seen.size() == 1, "a re-read with the same stamp posts nothing: " + seen.size());

			// The same kit at a newer stamp, read in from another server: one event, heard.
			var newer = Kits.kit(server, id).copy();
			newer.name = "Renamed elsewhere";
			// A later stamp is what makes the read count as a real change.
			newer.edited += 10;
			KitSync.apply(server, List.of(newer), id);
			h.m_246336_(seen.size() == 2 && seen.get(1).isHeard() && !seen.get(1).isDeleted()
					&& seen.get(1).getKitName().equals("Renamed elsewhere"), "an edit read from elsewhere posts one, heard");

			// Read from elsewhere as gone: one event, heard and deleted. Read as gone again: quiet.
			KitSync.apply(server, List.of(), id);
			h.m_246336_(seen.size() == 3 && seen.get(2).isHeard() && seen.get(2).isDeleted(),
					"a delete read from elsewhere posts one, heard and deleted");
			KitSync.apply(server, List.of(), id);
			h.m_246336_(seen.size() == 3, "a delete of a kit already gone posts nothing");

			// Deleted here: one event, not heard. Deleting it again is quiet.
			var back = new Kit(id, "Api events", java.lang.System.currentTimeMillis());
			back.items.add(new ItemStack(Items.f_42410_));
			Kits.put(server, back);
			Kits.delete(server, id);
			// The re-save posts the fourth event and the delete posts the fifth, so index 4 is the
			// delete.
			h.m_246336_(seen.size() == 5 && seen.get(4).isDeleted() && !seen.get(4).isHeard(),
					"a delete here posts one, not heard");
			Kits.delete(server, id);
			h.m_246336_(seen.size() == 5, "deleting nothing posts nothing");
		} finally {
			// Unregistered in finally so the listener does not stay on the shared bus after the
			// test.
			MinecraftForge.EVENT_BUS.unregister(listener);
			Kits.delete(server, id);
		}
		h.m_177412_();
	}

	/**
	 * A full read or a single-kit read that started before this server saved a kit never
	 * undoes or prunes that save.
	 */
	@GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
	public void kit_api_a_read_older_than_a_save_here_never_undoes_it(GameTestHelper h) {
		var server = server(h);
		// The mark is taken before the save, so the save counts as newer.
		long asked = KitSync.mark();
		var k = saved(h, "race");
		String id = k.id;
		try {
			var mine = Kits.kit(server, id);
			// A read asked before the save, carrying an older copy.
			var older = mine.copy();
			older.name = "From the database";
			older.edited = mine.edited - 1;
			// The mark from before the save is passed, so this older copy must lose to the local
			// save.
			KitSync.apply(server, List.of(older), id, false, asked);
			h.m_246336_(Kits.kit(server, id).name.equals(mine.name) && Kits.kit(server, id).edited == mine.edited,
					"the save made here stays");

			// An empty read — that kit, no longer there as far as the read saw — must not
			// delete the kit we just made here either.
			KitSync.apply(server, List.of(), id, false, asked);
			h.m_246336_(Kits.kit(server, id) != null,
					"an empty read from before the save does not delete the kit made here");

			// A full read that missed the kit entirely must not prune it.
			var others = new ArrayList<Kit>();
			for (var o : Kits.all(server)) if (!o.id.equals(id)) others.add(o.copy());
			// true with no id is a full read; the kit's absence from it must not count as a delete
			// while the read predates the save.
			KitSync.apply(server, others, null, true, asked);
			h.m_246336_(Kits.kit(server, id) != null,
					"a full read from before the kit was made does not prune it");

			// A read that did start after the save is taken at its word.
			long later = KitSync.mark();
			var newer = mine.copy();
			newer.name = "Edited elsewhere";
			// The stamp is also moved past the local one, so both the mark and the stamp favour
			// the read.
			newer.edited = mine.edited + 5;
			KitSync.apply(server, List.of(newer), id, false, later);
			h.m_246336_(Kits.kit(server, id).name.equals("Edited elsewhere"), "a read started after the save is taken");
		} finally {
			Kits.delete(server, id);
		}
		h.m_177412_();
	}
	//endregion
}
