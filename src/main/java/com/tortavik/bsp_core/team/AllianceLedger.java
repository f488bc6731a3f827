package com.tortavik.bsp_core.team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-wide alliance book: the alliances plus two short-term stores.
 *
 * <ul>
 *   <li>{@link Wait} — a pair of teams whose waiting period is still running.</li>
 *   <li>{@link Former} — a record of a dissolved alliance between a pair of
 *   teams, kept until it expires.</li>
 * </ul>
 */
public class AllianceLedger extends SavedData {
	/**
	 * This name is the storage key; renaming it leaves existing saved data unread.
	 */
	private static final String DATA_NAME = "bsp_core_alliances";

	public record Wait(UUID team, UUID other, long untilMs) {}

	/**
	 * A former alliance between {@code team} and {@code other}, named
	 * {@code allianceName}, kept until {@code untilMs}.
	 */
	public record Former(UUID team, UUID other, UUID allianceId, String allianceName, long untilMs) {
		/** Whether this record is for the pair {@code a ~ b} (either direction). */
		boolean between(UUID a, UUID b) {
			return team.equals(a) && other.equals(b) || team.equals(b) && other.equals(a);
		}
	}

	private final Map<UUID, Alliance> alliances = new HashMap<>();
	/** Former-alliance records; they expire by time. */
	private final List<Former> formers = new ArrayList<>();
	/** Team → the id of its alliance. */
	private final Map<UUID, UUID> byTeam = new HashMap<>();
	/** Pair waits. */
	private final List<Wait> waits = new ArrayList<>();

	public static AllianceLedger get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(AllianceLedger::load, AllianceLedger::new, DATA_NAME);
	}

	@Nullable
	public Alliance alliance(UUID id) {
		return alliances.get(id);
	}

	@Nullable
	public Alliance allianceOf(UUID teamId) {
		UUID id = byTeam.get(teamId);
		return id == null ? null : alliances.get(id);
	}

	@Nullable
	public Alliance byName(String name) {
		for (Alliance a : alliances.values())
			if (a.name.equalsIgnoreCase(name))
				return a;
		return null;
	}

	public Collection<Alliance> all() {
		return alliances.values();
	}

	void add(Alliance a) {
		alliances.put(a.id, a);
		for (UUID t : a.teams().keySet())
			byTeam.put(t, a.id);
		m_77762_();
	}

	/** A member joined — register the index entry for the new team. */
	void joined(Alliance a, UUID teamId) {
		byTeam.put(teamId, a.id);
		m_77762_();
	}

	/** A team left — drop its index entry. */
	void left(UUID teamId) {
		byTeam.remove(teamId);
		m_77762_();
	}

	void remove(Alliance a) {
		alliances.remove(a.id);
		// Drops every index entry pointing at this alliance, whoever it names.
		byTeam.values().removeIf(a.id::equals);
		m_77762_();
	}

	/** Store the alliance, taking its members out of any other alliance they were in. */
	void replace(Alliance a) {
		// Members are first pulled out of other alliances. Those alliances stay stored even if
		// left empty.
		for (UUID t : a.teams().keySet()) {
			UUID before = byTeam.get(t);
			Alliance other = before == null || before.equals(a.id) ? null : alliances.get(before);
			if (other != null)
				other.remove(t);
		}
		Alliance old = alliances.put(a.id, a);
		// Clears index entries for teams that are no longer members of the replaced alliance.
		if (old != null)
			byTeam.values().removeIf(a.id::equals);
		for (UUID t : a.teams().keySet())
			byTeam.put(t, a.id);
		m_77762_();
	}

	/** Mark a caller-side alliance change (e.g. marking posts read, seat edits). */
	void changed() {
		m_77762_();
	}

	/**
	 * The latest expiry of the unexpired waits between {@code team} and
	 * {@code other}, in either direction; 0 when there is none.
	 */
	public long waitUntil(UUID team, UUID other, long nowMs) {
		// Expired waits are ignored here but not removed.
		long until = 0;
		for (Wait w : waits)
			if (w.untilMs() > nowMs
					&& (w.team().equals(team) && w.other().equals(other)
					|| w.team().equals(other) && w.other().equals(team)))
				until = Math.max(until, w.untilMs());
		return until;
	}

	public List<Wait> waits() {
		return waits;
	}

	/** Open (or extend) a pair wait — one slot per pair, latest expiry wins. */
	void addWait(Wait w) {
		// The slot is keyed by direction: (a, b) and (b, a) are separate entries, though waitUntil
		// reads both.
		long longest = w.untilMs();
		for (Wait x : waits)
			if (x.team().equals(w.team()) && x.other().equals(w.other()))
				longest = Math.max(longest, x.untilMs());
		// The merged wait is re-added at the end of the list.
		waits.removeIf(old -> old.team().equals(w.team()) && old.other().equals(w.other()));
		waits.add(new Wait(w.team(), w.other(), longest));
		m_77762_();
	}

	/** Add several waits at once, then drop expired entries. */
	void mergeWaits(List<Wait> fresh) {
		fresh.forEach(this::addWait);
		// Uses the wall clock rather than a caller's time.
		dropOldWaits(System.currentTimeMillis());
		m_77762_();
	}

	/** Drop every wait and former record past its expiry. */
	void dropOldWaits(long nowMs) {
		// The non-short-circuit | makes both lists purge even when the first changed.
		if (waits.removeIf(w -> w.untilMs() <= nowMs) | formers.removeIf(f -> f.untilMs() <= nowMs))
			m_77762_();
	}

	/** The unexpired former record between {@code a} and {@code b} that expires latest, if any. */
	@Nullable
	public Former former(UUID a, UUID b, long nowMs) {
		Former best = null;
		for (Former f : formers)
			if (f.untilMs() > nowMs && f.between(a, b) && (best == null || f.untilMs() > best.untilMs()))
				best = f;
		return best;
	}

	/** A team's unexpired former records, on either side. */
	public List<Former> formersOf(UUID team, long nowMs) {
		List<Former> out = new ArrayList<>();
		for (Former f : formers)
			if (f.untilMs() > nowMs && (f.team().equals(team) || f.other().equals(team)))
				out.add(f);
		return out;
	}

	public List<Former> formers() {
		return formers;
	}

	/** Record a former alliance, replacing the pair's existing record. */
	void addFormer(Former f) {
		// between() ignores direction, so this keeps one record per unordered pair.
		formers.removeIf(x -> x.between(f.team(), f.other()));
		formers.add(f);
		m_77762_();
	}

	/** Drop every former record involving {@code team}. */
	void spendFormers(UUID team) {
		if (formers.removeIf(f -> f.team().equals(team) || f.other().equals(team)))
			m_77762_();
	}

	/**
	 * Replace the former records with {@code fresh} plus {@code added} (one per
	 * pair), skipping any that involve a {@code spent} team and dropping expired ones.
	 */
	void replaceFormers(List<Former> fresh, List<Former> added, Set<UUID> spent, long nowMs) {
		// Fresh records are not deduplicated against each other. An added record is skipped when
		// its pair is already present, so fresh wins.
		formers.clear();
		for (Former f : fresh)
			if (!spent.contains(f.team()) && !spent.contains(f.other()))
				formers.add(f);
		for (Former f : added)
			if (!spent.contains(f.team()) && !spent.contains(f.other())
					&& formers.stream().noneMatch(x -> x.between(f.team(), f.other())))
				formers.add(f);
		// Expiry is applied last, so an expired fresh record can still block an unexpired added
		// one for the same pair.
		formers.removeIf(stale -> stale.untilMs() <= nowMs);
		m_77762_();
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag list = new ListTag();
		for (Alliance a : alliances.values())
			list.add(a.save());
		tag.m_128365_("Alliances", list);
		ListTag w = new ListTag();
		for (Wait x : waits) {
			CompoundTag t = new CompoundTag();
			t.m_128362_("Team", x.team());
			t.m_128362_("Other", x.other());
			t.m_128356_("Until", x.untilMs());
			w.add(t);
		}
		tag.m_128365_("Waits", w);
		ListTag fl = new ListTag();
		for (Former f : formers) {
			CompoundTag t = new CompoundTag();
			t.m_128362_("Team", f.team());
			t.m_128362_("Other", f.other());
			t.m_128362_("Alliance", f.allianceId());
			t.m_128359_("Name", f.allianceName());
			t.m_128356_("Until", f.untilMs());
			fl.add(t);
		}
		tag.m_128365_("Formers", fl);
		return tag;
	}

	public static AllianceLedger load(CompoundTag tag) {
		AllianceLedger l = new AllianceLedger();
		for (Tag x : tag.m_128437_("Alliances", 10)) {
			Alliance a = Alliance.load((CompoundTag) x);
			l.alliances.put(a.id, a);
			// The index is rebuilt from the members. A team listed in two alliances points at
			// whichever loads last.
			for (UUID t : a.teams().keySet())
				l.byTeam.put(t, a.id);
		}
		for (Tag x : tag.m_128437_("Waits", 10)) {
			CompoundTag t = (CompoundTag) x;
			l.waits.add(new Wait(t.m_128342_("Team"), t.m_128342_("Other"), t.m_128454_("Until")));
		}
		for (Tag x : tag.m_128437_("Formers", 10)) {
			CompoundTag t = (CompoundTag) x;
			l.formers.add(new Former(t.m_128342_("Team"), t.m_128342_("Other"), t.m_128342_("Alliance"), t.m_128461_("Name"), t.m_128454_("Until")));
		}
		return l;
	}
}
