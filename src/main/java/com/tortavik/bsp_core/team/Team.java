package com.tortavik.bsp_core.team;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** One team: its roster, pinned note and message board. */
public final class Team {
    public final UUID id;
    public String name;
    public ChatFormatting colour;
    public UUID leader;
    public final long createdMs;

    public static final class Member {
        public String name;
        public final long joinedMs;
        /** The last team message seq this member has read —
         * {@link Team#unread} counts from here. */
        public int readSeq;
        /** Last-seen time (epoch ms); starts at the join time. */
        public long seenMs;
        /** Where they were last seen online ("" = unknown). */
        public String onlineServer = "";

        public Member(String name, long joinedMs, int readSeq) {
            this.name = name;
            this.joinedMs = joinedMs;
            this.readSeq = readSeq;
            // Last-seen starts at the join time, so a member never seen online still has a value.
            this.seenMs = joinedMs;
        }

        /**
         * Copies every field. The player UUID is the map key and not part of the member.
         */
        public Member copy() {
            Member m = new Member(name, joinedMs, readSeq);
            m.seenMs = seenMs;
            m.onlineServer = onlineServer;
            return m;
        }
    }

    /** One team-chat line; {@code seq} numbers the lines of the team's board. */
    public record Message(int seq, long ms, java.util.UUID author, String authorName, String text) {
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128405_("Seq", seq);
            t.m_128356_("Ms", ms);
            t.m_128362_("By", author);
            t.m_128359_("ByName", authorName);
            t.m_128359_("Text", text);
            return t;
        }

        static Message load(CompoundTag t) {
            return new Message(t.m_128451_("Seq"), t.m_128454_("Ms"), t.m_128342_("By"),
                    t.m_128461_("ByName"), t.m_128461_("Text"));
        }
    }

    /** The pinned team note. */
    public record Note(String text, java.util.UUID by, String byName, long ms) {}

    private final Map<UUID, Member> members = new LinkedHashMap<>();
    /** The pinned team note, if any. */
    @Nullable private Note pinned;
    /** The board: team-local chat lines, newest last, capped on append. */
    private final List<Message> messages = new ArrayList<>();
    /** Last assigned {@link Message#seq}; survives truncation — seqs never recycle. */
    private int messageSeq;

    public Team(UUID id, String name, ChatFormatting colour, UUID leader, long createdMs) {
        this.id = id;
        this.name = name;
        this.colour = colour;
        this.leader = leader;
        this.createdMs = createdMs;
    }

    public Map<UUID, Member> members() { return members; }

    public boolean has(UUID player) { return members.containsKey(player); }

    public int size() { return members.size(); }

    public boolean isLeader(UUID player) { return leader.equals(player); }

    void join(UUID player, String name, long nowMs) {
        // A new member's read mark starts at the current seq, so earlier board lines never count
        // as unread. Joining again replaces the old entry, including joinedMs.
        members.put(player, new Member(name, nowMs, messageSeq));
    }

    @Nullable
    Member remove(UUID player) { return members.remove(player); }

    @Nullable
    public Note pinned() { return pinned; }

    public void pin(@Nullable Note note) { this.pinned = note; }

    public int messageSeq() { return messageSeq; }

    /** Raise the seq if the given one is further along; it never rewinds. */
    public void setMessageSeq(int seq) { this.messageSeq = Math.max(messageSeq, seq); }

    public List<Message> messages() { return messages; }

    /**
     * Append a line, stamp the poster's own read high-water (own chat is never
     * unread), and truncate to the keep-window.
     */
    Message post(UUID author, String authorName, String text, long nowMs, int keep) {
        // The seq is raised before the line is built, so the first line ever gets 1.
        Message m = new Message(++messageSeq, nowMs, author, authorName, text);
        // With keep 3 and three lines, appending a fourth drops the oldest. A keep of 0 or less
        // empties the board, but messageSeq still advances.
        messages.add(m);
        while (messages.size() > Math.max(0, keep)) messages.remove(0);
        Member self = members.get(author);
        // An author who is not a member posts without any read update.
        if (self != null) self.readSeq = messageSeq;
        return m;
    }

    /** Board lines newer than the reader's read seq; 0 for non-members. */
    public int unread(UUID player) {
        Member m = members.get(player);
        if (m == null) return 0;
        int n = 0;
        // Only lines still on the board are counted, so unread never exceeds the board size after
        // a long absence.
        for (Message msg : messages) if (msg.seq > m.readSeq) n++;
        return n;
    }

    /** Open the board at the head: every current line is read. */
    void markRead(UUID player) {
        Member m = members.get(player);
        if (m != null) m.readSeq = messageSeq;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128362_("Id", id);
        t.m_128359_("Name", name);
        t.m_128359_("Colour", colour.m_126666_());
        t.m_128362_("Leader", leader);
        t.m_128356_("Created", createdMs);
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Member> e : members.entrySet()) {
            CompoundTag m = new CompoundTag();
            m.m_128362_("Id", e.getKey());
            m.m_128359_("Name", e.getValue().name);
            m.m_128356_("Joined", e.getValue().joinedMs);
            m.m_128405_("Read", e.getValue().readSeq);
            // onlineServer is not saved, so loaded members start with "".
            m.m_128356_("Seen", e.getValue().seenMs);
            list.add(m);
        }
        t.m_128365_("Members", list);
        if (pinned != null) {
            CompoundTag p = new CompoundTag();
            p.m_128359_("Text", pinned.text());
            p.m_128362_("By", pinned.by());
            p.m_128359_("ByName", pinned.byName());
            p.m_128356_("Ms", pinned.ms());
            t.m_128365_("Pinned", p);
        }
        ListTag board = new ListTag();
        for (Message m : messages) board.add(m.save());
        t.m_128365_("Messages", board);
        t.m_128405_("Seq", messageSeq);
        return t;
    }

    public static Team load(CompoundTag t) {
        ChatFormatting colour = ChatFormatting.m_126657_(t.m_128461_("Colour"));
        // A colour that doesn't parse, or fails the check, falls back to AQUA.
        Team team = new Team(t.m_128342_("Id"), t.m_128461_("Name"),
                colour != null && colour.m_126664_() ? colour : ChatFormatting.AQUA,
                t.m_128342_("Leader"), t.m_128454_("Created"));
        // Only compound entries (tag type 10) are read.
        for (Tag tag : t.m_128437_("Members", 10)) {
            CompoundTag m = (CompoundTag) tag;
            Member member = new Member(m.m_128461_("Name"), m.m_128454_("Joined"), m.m_128451_("Read"));
            // A save without Seen falls back to the join time.
            member.seenMs = m.m_128441_("Seen") ? m.m_128454_("Seen") : member.joinedMs;
            team.members.put(m.m_128342_("Id"), member);
        }
        if (t.m_128441_("Pinned")) {
            CompoundTag p = t.m_128469_("Pinned");
            team.pinned = new Note(p.m_128461_("Text"), p.m_128342_("By"),
                    p.m_128461_("ByName"), p.m_128454_("Ms"));
        }
        for (Tag tag : t.m_128437_("Messages", 10)) {
            team.messages.add(Message.load((CompoundTag) tag));
        }
        // Set directly rather than through setMessageSeq. A tag without Seq gives 0.
        team.messageSeq = t.m_128451_("Seq");
        return team;
    }
}
