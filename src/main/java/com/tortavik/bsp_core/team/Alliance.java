package com.tortavik.bsp_core.team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * A named alliance of teams. {@link #teams()} maps each member team to its
 * {@link Seat}; the alliance also keeps a shared message board with a read
 * cursor per player.
 */
public final class Alliance {
	/** One membership's seat: join time, perk tier and coordinate sharing. */
	public static final class Seat {
		public final long joinedMs;
		/** The member's perk tier. */
		public int perks;
		/** Whether the member shares coordinates with the alliance. */
		public boolean shareCoords;

		public Seat(long joinedMs, int perks, boolean shareCoords) {
			this.joinedMs = joinedMs;
			this.perks = perks;
			this.shareCoords = shareCoords;
		}

		public Seat copy() {
			return new Seat(joinedMs, perks, shareCoords);
		}
	}

	/** One entry on the alliance message board: who posted, for which team, what text. */
	public record Message(int seq, long ms, UUID author, String authorName, String teamName, int colour, String text) {
		CompoundTag save() {
			CompoundTag t = new CompoundTag();
			t.m_128405_("Seq", seq);
			t.m_128356_("Ms", ms);
			t.m_128362_("By", author);
			t.m_128359_("ByName", authorName);
			t.m_128359_("Team", teamName);
			t.m_128405_("Colour", colour);
			t.m_128359_("Text", text);
			return t;
		}

		static Message load(CompoundTag t) {
			return new Message(t.m_128451_("Seq"), t.m_128454_("Ms"), t.m_128342_("By"), t.m_128461_("ByName"), t.m_128461_("Team"), t.m_128451_("Colour"), t.m_128461_("Text"));
		}
	}

	public final UUID id;
	public String name;
	public final long createdMs;

	/**
	 * Insertion order keeps teams in join order when iterating and saving.
	 */
	private final Map<UUID, Seat> teams = new LinkedHashMap<>();

	/** The shared message board, trimmed to the last posts on each post. */
	private final List<Message> messages = new ArrayList<>();
	private int messageSeq;
	/** Per-player read cursor — the highest seq each player has read. */
	private final Map<UUID, Integer> reads = new HashMap<>();

	public Alliance(UUID id, String name, long createdMs) {
		this.id = id;
		this.name = name;
		this.createdMs = createdMs;
	}

	/** Member teams mapped to their seat. */
	public Map<UUID, Seat> teams() { return teams; }

	/** Whether {@code rootId} is a member of the alliance. */
	public boolean has(UUID rootId) { return teams.containsKey(rootId); }

	public int size() { return teams.size(); }

	/** Seat a new member (or no-op to keep an existing seat's join time + perks). */
	void join(UUID rootId, long nowMs) {
		// An existing member keeps its join time, perks and sharing flag.
		teams.putIfAbsent(rootId, new Seat(nowMs, 0, false));
	}

	/** Remove a member, returning its seat, or null if it wasn't there. */
	Seat remove(UUID rootId) {
		return teams.remove(rootId);
	}

	/** The latest posted seq — the counter, surviving the board's trimming. */
	public int messageSeq() {
		return messageSeq;
	}

	/** Restore the counter. Never lowers it, so a trimmed board can't renumber. */
	public void setMessageSeq(int seq) {
		messageSeq = Math.max(messageSeq, seq);
	}

	public List<Message> messages() {
		return messages;
	}

	public Map<UUID, Integer> reads() {
		return reads;
	}

	/** Append a post (trimming to the last {@code keep}) and mark it read by its author. */
	Message post(UUID author, String authorName, String teamName, int colour, String text, long nowMs, int keep) {
		// The first post gets seq 1, so a read cursor of 0 means nothing has been read.
		Message m = new Message(++messageSeq, nowMs, author, authorName, teamName, colour, text);
		messages.add(m);
		// The oldest posts go first. With keep ≤ 0 the board empties, but the counter still
		// advances and the author is still marked read.
		while (messages.size() > Math.max(0, keep))
			messages.remove(0);
		reads.put(author, messageSeq);
		return m;
	}

	/** The highest seq {@code player} has read. */
	public int readSeq(UUID player) {
		return reads.getOrDefault(player, 0);
	}

	/** Posts {@code player} hasn't read. */
	public int unread(UUID player) {
		// Only posts still on the board are counted; trimmed posts never show as unread.
		int read = readSeq(player);
		int n = 0;
		for (Message x : messages)
			if (x.seq() > read)
				n++;
		return n;
	}

	void markRead(UUID player) {
		// Reads up to the latest seq, including posts already trimmed.
		reads.put(player, messageSeq);
	}

	public Alliance copy() {
		Alliance a = new Alliance(id, name, createdMs);
		// Seats are copied because they are mutable. Message records are shared, and the reads map
		// is a new map.
		teams.forEach((k, v) -> a.teams.put(k, v.copy()));
		a.messages.addAll(messages);
		a.messageSeq = messageSeq;
		a.reads.putAll(reads);
		return a;
	}

	public CompoundTag save() {
		CompoundTag t = new CompoundTag();
		t.m_128362_("Id", id);
		t.m_128359_("Name", name);
		t.m_128356_("Created", createdMs);
		ListTag list = new ListTag();
		for (Map.Entry<UUID, Seat> e : teams.entrySet()) {
			CompoundTag s = new CompoundTag();
			s.m_128362_("Team", e.getKey());
			s.m_128356_("Joined", e.getValue().joinedMs);
			s.m_128405_("Perks", e.getValue().perks);
			s.m_128379_("Share", e.getValue().shareCoords);
			list.add(s);
		}
		t.m_128365_("Teams", list);
		ListTag msgs = new ListTag();
		for (Message m : messages)
			msgs.add(m.save());
		t.m_128365_("Messages", msgs);
		t.m_128405_("Seq", messageSeq);
		ListTag read = new ListTag();
		for (Map.Entry<UUID, Integer> e : reads.entrySet()) {
			CompoundTag r = new CompoundTag();
			r.m_128362_("Id", e.getKey());
			r.m_128405_("Seq", e.getValue());
			read.add(r);
		}
		t.m_128365_("Reads", read);
		return t;
	}

	public static Alliance load(CompoundTag t) {
		Alliance a = new Alliance(t.m_128342_("Id"), t.m_128461_("Name"), t.m_128454_("Created"));
		for (Tag x : t.m_128437_("Teams", 10)) {
			CompoundTag s = (CompoundTag) x;
			a.teams.put(s.m_128342_("Team"), new Seat(s.m_128454_("Joined"), s.m_128451_("Perks"), s.m_128471_("Share")));
		}
		for (Tag x : t.m_128437_("Messages", 10))
			a.messages.add(Message.load((CompoundTag) x));
		// Read directly, not through setMessageSeq, so the saved value may lower the counter.
		a.messageSeq = t.m_128451_("Seq");
		for (Tag x : t.m_128437_("Reads", 10)) {
			CompoundTag r = (CompoundTag) x;
			a.reads.put(r.m_128342_("Id"), r.m_128451_("Seq"));
		}
		return a;
	}
}
