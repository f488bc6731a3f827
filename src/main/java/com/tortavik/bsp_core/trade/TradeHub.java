package com.tortavik.bsp_core.trade;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.market.MarketDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The server's side of trading: who stands at a trade post, requests between players, and the trades that run here or with a
 * player on another server.
 */
public final class TradeHub {

    /** How long a request stays open. */
    public static final long REQUEST_MS = 30_000;
    /** Presence is sent this often. */
    public static final long PRESENCE_EVERY_MS = 5_000;
    /** Presence from another server older than this is ignored. */
    public static final long PRESENCE_TTL_MS = 15_000;
    /** How long a player counts as busy while a cross-server trade is starting. */
    public static final long SILENCE_MS = 10_000;
    public static final long HEARTBEAT_MS = 2_000;
    public static final long REPLY_MS = 10_000;
    public static final long OUTCOME_MS = 20_000;
    public static final long SWEEP_EVERY_MS = 60_000;
    public static final long ESCROW_AGE_MS = 120_000;
    public static final double REACH = 8.0;

    /** A piece of database work, run on the worker. */
    interface Work<T> { T run(TradeDb db) throws Exception; }

    /** Where database work runs and how its result comes back to the server thread. */
    private Executor worker = Runnable::run;
    /**
     * Until connect is called, and again after disconnect, database work and its result run inline
     * on the calling thread.
     */
    private Consumer<Runnable> onServer = Runnable::run;
    private LongSupplier clock = System::currentTimeMillis;

    @Nullable TradeLink link;
    @Nullable TradeDb db;
    String serverId;
    private @Nullable BiConsumer<Player, Trade> opener;
    @Nullable MinecraftServer server;

    /** A player standing at a trade post on this server. */
    public record Present(Player player, String name, @Nullable GlobalPos post) {}
    public record Trader(UUID id, String name, String server, boolean busy) {}
    public record Request(UUID from, String fromName, String fromServer, UUID to, String toServer, long expires) {}

    private final Map<UUID, Present> present = new LinkedHashMap<>();
    /** The traders of other servers as we last heard of them, and when. */
    private final Map<String, List<Trader>> remote = new HashMap<>();
    private final Map<String, Long> remoteSeen = new HashMap<>();
    /** Open requests, keyed by the asking player. */
    private final Map<UUID, Request> requests = new HashMap<>();
    private final Map<UUID, Trade> trades = new HashMap<>();
    private final Map<String, Trade> byId = new HashMap<>();
    /** Players whose cross-server trade is about to start, and until when they count as busy. */
    private final Map<UUID, Long> starting = new HashMap<>();
    private long nextPresence;
    private long nextSweep;
    private long nextShow;
    /** The posts that were shown as in use last time. */
    private final Set<GlobalPos> shown = new HashSet<>();

    public TradeHub(String serverId) {
        this.serverId = serverId;
    }

    /**
     * Hook up the link to the other servers and the database. {@code worker} runs the database work, {@code onServer} brings
     * its result back to the server thread.
     */
    public void connect(String serverId, @Nullable TradeLink link, @Nullable TradeDb db,
                        Executor worker, Consumer<Runnable> onServer) {
        this.serverId = serverId;
        this.link = link;
        this.db = db;
        this.worker = worker;
        this.onServer = onServer;
    }

    /** Drop the link and the database; what was heard from other servers is forgotten. */
    public void disconnect() {
        link = null;
        db = null;
        worker = Runnable::run;
        onServer = Runnable::run;
        remote.clear();
        remoteSeen.clear();
    }

    public String serverId() {
        return serverId;
    }

    public long now() {
        return clock.getAsLong();
    }

    /** Replace the clock; null goes back to the system clock. */
    public void useClock(@Nullable LongSupplier clock) {
        this.clock = clock == null ? System::currentTimeMillis : clock;
    }

    public void useOpener(@Nullable BiConsumer<Player, Trade> opener) {
        this.opener = opener;
    }

    /**
     * Run database work on the worker and hand its result back on the server thread.
     */
    <T> void db(String what, Work<T> work, Consumer<T> done, Runnable failed) {
        dbOr(what, work, done, untouched -> failed.run());
    }

    /**
     * {@link #db} whose failure is told whether the database was left untouched - always so when there is no database.
     */
    <T> void dbOr(String what, Work<T> work, Consumer<T> done, Consumer<Boolean> failed) {
        // The fields are read once. A disconnect or reconnect while the work runs does not change
        // which database it used or where its result goes.
        TradeDb d = db;
        Executor w = worker;
        Consumer<Runnable> back = onServer;
        // Without a database the failure is reported at once, on the calling thread, as untouched.
        // done is never called.
        if (d == null) {
            failed.accept(true);
            return;
        }
        w.execute(() -> {
            T result;
            try {
                result = work.run(d);
            } catch (Exception e) {
                BSPCore.LOGGER.error("BSP-Core trade: could not {}: {}", what, e.toString());
                // Only a MarketDb.Untouched failure counts as untouched. Any other exception may
                // have left changes behind.
                boolean untouched = e instanceof MarketDb.Untouched;
                // The failure, like the result, is handed back through onServer.
                back.accept((Runnable) () -> failed.accept(untouched));
                return;
            }
            back.accept(() -> done.accept(result));
        });
    }

    void send(String toServer, CompoundTag message) {
        TradeLink l = link;
        // Without a link the message is dropped without notice.
        if (l != null) {
            l.send(toServer, message);
        }
    }

    static CompoundTag msg(String type) {
        CompoundTag t = new CompoundTag();
        // The type sits under the key t, which onMessage switches on.
        t.m_128359_("t", type);
        return t;
    }

    /** A player has stepped up to a trade post and may trade. */
    public void join(Player player, @Nullable GlobalPos post) {
        // The server is taken from the first player who joins.
        if (server == null) {
            // Later joins never replace it. stopAll resets it to null.
            server = player.m_20194_();
        }
        // A second join replaces the entry, which moves the player to the new post. The map keeps
        // join order, and presence lists and traders follow that order.
        present.put(player.m_20148_(), new Present(player, player.m_36316_().getName(), post));
        // Presence goes out on the next tick.
        nextPresence = 0;
    }

    /** The player leaves the post: a standing trade is left, pending requests end. */
    public void leave(Player player, String reasonKey) {
        UUID id = player.m_20148_();
        String name = player.m_36316_().getName();
        present.remove(id);
        starting.remove(id);
        // Presence goes out on the next tick.
        nextPresence = 0;

        // The player's own request ends first, then every request addressed to them. The other
        // side is told in each case.
        Request mine = requests.remove(id);
        if (mine != null) {
            endRequestFor(mine.to, mine.toServer, mine.from, name, "request_ended");
        }
        // Iterating over a copy, since matching requests are removed inside the loop.
        for (Request r : new ArrayList<>(requests.values())) {
            if (r.to.equals(id)) {
                requests.remove(r.from);
                endRequestFor(r.from, r.fromServer, r.to, name, "away");
            }
        }

        Trade t = trades.get(id);
        if (t != null && !t.finished()) {
            t.leave(id, reasonKey, name);
        }
    }

    /** Tell the other side that its request is gone - locally as a chat message, remotely as a message to its server. */
    private void endRequestFor(UUID who, String where, UUID other, String otherName, String key) {
        // A local player is only told while still present and connected, as tell requires.
        if (where.equals(serverId)) {
            tell(who, Component.m_237110_("message.bsp_core.trade." + key, otherName));
        } else {
            CompoundTag m = msg("ended");
            m.m_128362_("who", who);
            m.m_128362_("other", other);
            m.m_128359_("name", otherName);
            m.m_128359_("key", key);
            send(where, m);
        }
    }

    /** A trade post was broken - whoever stood there leaves and its menu is closed. */
    public void postBroken(GlobalPos post) {
        // A copy, because leave removes from present.
        for (Present p : new ArrayList<>(present.values())) {
            if (post.equals(p.post)) {
                leave(p.player, "broken");
                // Only a menu for this very post is closed. A player with another screen open
                // keeps it.
                if (p.player instanceof ServerPlayer sp && sp.f_36096_ instanceof TradePostMenu m
                        && post.equals(m.post)) {
                    sp.m_6915_();
                }
            }
        }
    }

    public Optional<Present> present(UUID id) {
        return Optional.ofNullable(present.get(id));
    }

    public boolean busy(UUID id) {
        Trade t = trades.get(id);
        // A starting hold counts as busy even without a trade, so a player waiting for a
        // cross-server start can neither ask nor be asked.
        return t != null && !t.finished() || starting.containsKey(id);
    }

    /** Is this player in an actual trade - a starting one does not count. */
    public boolean inTrade(UUID id) {
        Trade t = trades.get(id);
        return t != null && !t.finished();
    }

    /** A trader on another server, if that server was heard from recently. */
    private @Nullable Trader remoteTrader(UUID id) {
        long now = now();
        for (var e : remote.entrySet()) {
            // A server never heard from reads as seen at 0 and so counts as stale. Its list is
            // skipped, not removed.
            if (now - remoteSeen.getOrDefault(e.getKey(), 0L) > PRESENCE_TTL_MS) {
                continue;
            }
            for (Trader t : e.getValue()) {
                if (t.id().equals(id)) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Everyone else present across all servers. */
    public List<Trader> traders(UUID viewer) {
        List<Trader> out = new ArrayList<>();
        for (Present p : present.values()) {
            if (!p.player.m_20148_().equals(viewer)) {
                // Local players get their busy state computed now. Remote ones keep what their
                // last presence message said.
                out.add(new Trader(p.player.m_20148_(), p.name, serverId, busy(p.player.m_20148_())));
            }
        }
        long now = now();
        remote.forEach((srv, list) -> {
            if (now - remoteSeen.getOrDefault(srv, 0L) <= PRESENCE_TTL_MS) {
                // A remote entry for someone also present here is skipped, so nobody is listed
                // twice.
                list.stream().filter(t -> !t.id().equals(viewer) && !present.containsKey(t.id()))
                        .forEach(out::add);
            }
        });
        return out;
    }

    public Optional<Request> requestFrom(UUID from) {
        return Optional.ofNullable(requests.get(from));
    }

    /** Requests addressed to someone, oldest first. */
    public List<Request> requestsTo(UUID to) {
        // Every request lives REQUEST_MS, so the earliest expiry is the oldest request.
        return requests.values().stream().filter(r -> r.to.equals(to))
                .sorted((x, y) -> Long.compare(x.expires, y.expires)).toList();
    }

    /**
     * One asks another to trade: locally as a chat message, on another server as a message to that server. Returns a key for
     * the asker's message - "ok" or why the request does not go out.
     */
    public String ask(Player from, UUID to) {
        UUID id = from.m_20148_();
        // The checks run in this order, so only the first failing one gives its key: not_here,
        // self, away, busy, waiting.
        if (!present.containsKey(id)) {
            return "not_here";
        }
        if (id.equals(to)) {
            return "self";
        }
        Present here = present.get(to);
        Trader there = here == null ? remoteTrader(to) : null;
        if (here == null && there == null) {
            return "away";
        }
        // A remote target's busy state is only as fresh as its server's last presence message.
        if (busy(id) || (here != null ? busy(to) : there.busy())) {
            return "busy";
        }
        // Each asker has at most one open request. Another can follow only after this one is
        // withdrawn, answered or expired.
        if (requests.containsKey(id)) {
            return "waiting"; // the old request has not run out yet
        }

        String name = from.m_36316_().getName();
        String where = here != null ? serverId : there.server();
        // The request is stored here even when the target is remote, and the target's server keeps
        // its own copy keyed by the asker. Asked at 1 000 ms, it stays open until 31 000 ms.
        requests.put(id, new Request(id, name, serverId, to, where, now() + REQUEST_MS));
        if (here != null) {
            tell(to, Component.m_237110_("message.bsp_core.trade.asked", name));
        } else {
            CompoundTag m = msg("request");
            m.m_128362_("from", id);
            m.m_128359_("fromName", name);
            m.m_128362_("to", to);
            send(where, m);
        }
        return "ok";
    }

    /** The asker waits no longer. */
    public void withdraw(UUID from) {
        Request r = requests.remove(from);
        if (r != null) {
            endRequestFor(r.to, r.toServer, r.from, r.fromName, "request_ended");
        }
    }

    /** The other answers. "gone" when there is nothing to answer anymore. */
    public String answer(Player to, UUID from, boolean accept) {
        Request r = requests.get(from);
        // An expired request is gone even before tick removes it.
        if (r == null || !r.to.equals(to.m_20148_()) || now() >= r.expires) {
            return "gone";
        }
        // Removed before anything else, so the same request cannot be answered twice.
        requests.remove(from);
        String toName = to.m_36316_().getName();
        // The asker is on another server, which hosts the trade. This side only answers and waits.
        if (!r.fromServer.equals(serverId)) {
            // An acceptance only goes out while the answering player is still here and free; otherwise it becomes a decline.
            if (accept && (busy(to.m_20148_()) || !present.containsKey(to.m_20148_()))) {
                accept = false;
            }
            CompoundTag m = msg("answer");
            m.m_128362_("from", from);
            m.m_128362_("to", to.m_20148_());
            m.m_128359_("toName", toName);
            m.m_128379_("accept", accept);
            m.m_128359_("key", accept ? "ok" : "declined");
            send(r.fromServer, m);
            if (accept) {
                // The answering player's own open request is withdrawn, as they are about to
                // trade.
                withdraw(to.m_20148_());
                // Held busy until now + 10 000 ms, until the host sends start or refuse, or until
                // tick drops the hold.
                starting.put(to.m_20148_(), now() + SILENCE_MS);
                return "ok";
            }
            return "declined";
        }
        if (!accept) {
            tell(from, Component.m_237110_("message.bsp_core.trade.declined", toName));
            return "declined";
        }
        // Both players must still be present and free when the answer comes. The request is
        // already removed either way.
        Present asker = present.get(from);
        if (asker == null || !present.containsKey(to.m_20148_())) {
            return "away";
        }
        if (busy(from) || busy(to.m_20148_())) {
            return "busy";
        }
        withdraw(to.m_20148_());
        // Both players are here, so the session is hosted here with two local sides.
        TradeSession s = new TradeSession(this, newId(), to.m_20194_(),
            new TradeSession.Side(asker.player), new TradeSession.Side(to));
        started(s, asker.player, to);
        return "ok";
    }

    private String newId() {
        // The random part lies in [2^40, 2^41), which always takes eight base-36 digits. The
        // server id prefix keeps ids from different servers apart.
        return serverId + "-" + Long.toString(ThreadLocalRandom.current()
                .nextLong(1L << 40, 1L << 41), 36);
    }

    /**
     * first or second is null for a side on another server. Only local players get a trades entry,
     * lose their starting hold and have the screen opened.
     */
    private void started(Trade t, @Nullable Player first, @Nullable Player second) {
        byId.put(t.id(), t);
        for (Player p : new Player[]{first, second}) {
            if (p != null) {
                trades.put(p.m_20148_(), t);
                starting.remove(p.m_20148_());
                if (opener != null) {
                    opener.accept(p, t);
                }
            }
        }
        nextPresence = 0; // whoever now stands in a trade is sent as busy on the next tick
        BSPCore.LOGGER.info("BSP-Core trade {}: started", t.id());
    }

    public Optional<Trade> trade(UUID player) {
        Trade t = trades.get(player);
        return t == null || t.finished() ? Optional.empty() : Optional.of(t);
    }

    /** The player's trade, if it is a session hosted here. */
    public Optional<TradeSession> session(UUID player) {
        return trade(player).filter(t -> t instanceof TradeSession).map(t -> (TradeSession) t);
    }

    /** A trade has ended - whoever still has its screen open is sent back to the post. */
    void ended(Trade t) {
        byId.remove(t.id());
        // Every player mapped to this trade is dropped, compared by identity.
        trades.values().removeIf(x -> x == t);
        nextPresence = 0; // whoever now stands without a trade is sent as free on the next tick
        for (Present p : new ArrayList<>(present.values())) {
            // Only players whose open trade menu shows this very trade are handled.
            if (!t.has(p.player.m_20148_()) || !(p.player instanceof ServerPlayer sp)
                    || !(sp.f_36096_ instanceof TradeMenu m) || m.trade() != t) {
                continue;
            }
            sp.m_6915_();
            // They go back to the post's market tab only while still present at a post, with an
            // opener set and still connected.
            if (p.post != null && present.containsKey(p.player.m_20148_()) && opener != null && !sp.m_9232_()) {
                TradePostMenu.open(sp, new TradePostBlock.Opening(p.post, TradePostBlock.Tab.MARKET));
            }
        }
    }

    /**
     * A message from another server.
     */
    public void onMessage(String fromServer, CompoundTag m) {
        if (fromServer.equals(serverId)) {
            return; // messages sent to all servers come back to us as well
        }
        switch (m.m_128461_("t")) {
            case "presence" -> {
                List<Trader> list = new ArrayList<>();
                ListTag l = m.m_128437_("list", 10);
                for (int i = 0; i < l.size(); i++) {
                    CompoundTag e = l.m_128728_(i);
                    list.add(new Trader(e.m_128342_("id"), e.m_128461_("name"), fromServer, e.m_128471_("busy")));
                }
                // The whole list for that server is replaced, and its seen time is when the
                // message arrived here.
                remote.put(fromServer, list);
                remoteSeen.put(fromServer, now());
            }
            case "request" -> {
                UUID from = m.m_128342_("from");
                UUID to = m.m_128342_("to");
                String fromName = m.m_128461_("fromName");
                // A request is only kept when the target stands here and is free. Otherwise a
                // decline goes straight back with busy or away.
                if (present.containsKey(to) && !busy(to)) {
                    requests.put(from, new Request(from, fromName, fromServer, to, serverId, now() + REQUEST_MS));
                    tell(to, Component.m_237110_("message.bsp_core.trade.asked", fromName));
                } else {
                    CompoundTag answer = msg("answer");
                    answer.m_128362_("from", from);
                    answer.m_128362_("to", to);
                    // The name is ? when the target is not present here.
                    answer.m_128359_("toName", present(to).map(Present::name).orElse("?"));
                    answer.m_128379_("accept", false);
                    answer.m_128359_("key", present.containsKey(to) ? "busy" : "away");
                    send(fromServer, answer);
                }
            }
            case "ended" -> {
                UUID who = m.m_128342_("who");
                UUID other = m.m_128342_("other");
                // Requests between the pair are dropped in either direction.
                requests.values().removeIf(r -> (r.from.equals(other) && r.to.equals(who))
                        || (r.from.equals(who) && r.to.equals(other)));
                tell(who, Component.m_237110_("message.bsp_core.trade." + m.m_128461_("key"), m.m_128461_("name")));
            }
            case "answer" -> onAnswer(fromServer, m);
            case "start" -> {
                UUID b = m.m_128342_("b");
                Present p = present.get(b);
                // A start without a starting hold, such as one that ran out in tick, is turned
                // into a cancel for the host.
                if (p == null || !starting.containsKey(b)) {
                    // Nobody here waits for this trade any more - the host is told to cancel it.
                    CompoundTag act = msg("act");
                    act.m_128359_("trade", m.m_128461_("trade"));
                    act.m_128359_("op", "cancel");
                    act.m_128359_("key", "closed");
                    act.m_128359_("by", p == null ? "?" : p.name);
                    send(fromServer, act);
                    return;
                }
                RemoteTrade t = new RemoteTrade(this, m.m_128461_("trade"), fromServer,
                    p.player, m.m_128342_("a"), m.m_128461_("aName"));
                // Only the local player is registered here. The host side is reached through
                // messages.
                started(t, null, p.player);
            }
            case "refuse" -> {
                UUID to = m.m_128342_("to");
                starting.remove(to);
                tell(to, Component.m_237110_("message.bsp_core.trade." + m.m_128461_("key"), m.m_128461_("name")));
            }
            default -> {
                // Anything else is routed by trade id. An unknown or ended id is ignored.
                Trade t = byId.get(m.m_128461_("trade"));
                if (t instanceof TradeSession s) {
                    s.onRemote(m);
                } else if (t instanceof RemoteTrade r) {
                    r.onHost(m);
                }
            }
        }
    }

    private void onAnswer(String fromServer, CompoundTag m) {
        UUID from = m.m_128342_("from");
        UUID to = m.m_128342_("to");
        String toName = m.m_128461_("toName");
        Request r = requests.get(from);
        boolean accept = m.m_128471_("accept");
        // An acceptance for a request that expired or was withdrawn releases the other server's
        // hold with the key gone.
        if (r == null || !r.to.equals(to)) {
            // No matching request any more: an acceptance has its starting hold on the other server released.
            if (accept) {
                refuse(fromServer, to, "gone", "");
            }
            return;
        }
        requests.remove(from);
        if (!accept) {
            String key = m.m_128461_("key");
            tell(from, Component.m_237110_("message.bsp_core.trade."
                + (key.equals("busy") || key.equals("away") ? key : "declined"), toName));
            return;
        }
        Present asker = present.get(from);
        if (asker == null || busy(from)) {
            // The asker is gone or busy: the starting hold on the other server is released.
            refuse(fromServer, to, asker == null ? "away" : "busy", asker == null ? r.fromName : asker.name);
            return;
        }
        TradeSession s = new TradeSession(this, newId(), asker.player.m_20194_(),
            new TradeSession.Side(asker.player),
            new TradeSession.Side(to, toName, fromServer));
        CompoundTag st = msg("start");
        st.m_128359_("trade", s.id);
        st.m_128362_("a", from);
        st.m_128359_("aName", asker.name);
        st.m_128362_("b", to);
        // The other server registers its own side when start arrives. Only the asker is registered
        // here.
        send(fromServer, st);
        started(s, asker.player, null);
    }

    /**
     * Remote trades that still have to settle; they are ticked until they report that they are done.
     */
    private final List<RemoteTrade> settling = new ArrayList<>();

    void keepSettling(RemoteTrade t) {
        // A trade is listed at most once.
        if (!settling.contains(t)) {
            settling.add(t);
        }
    }

    /** Tell the other server to drop the starting hold of this player. */
    private void refuse(String where, UUID to, String key, String name) {
        CompoundTag m = msg("refuse");
        m.m_128362_("to", to);
        m.m_128359_("key", key);
        m.m_128359_("name", name);
        send(where, m);
    }

    /**
     * Expire requests and holds, tick the trades, refresh the posts, send presence and return old escrow.
     */
    public void tick() {
        long now = now();
        // A trade leaves the list once tickParked reports it done.
        settling.removeIf(t -> t.tickParked(now));
        requests.values().removeIf(r -> {
            if (now >= r.expires) {
                // Only the asker's server tells of the expiry. A copy held for a remote asker ends
                // without a message.
                if (r.fromServer.equals(serverId)) {
                    tell(r.from, Component.m_237110_("message.bsp_core.trade.no_answer",
                        present(r.to).map(Present::name).orElseGet(() -> {
                            Trader t = remoteTrader(r.to);
                            return t == null ? "?" : t.name();
                        })));
                }
                return true;
            }
            return false;
        });
        // Starting holds that never became a trade run out.
        starting.values().removeIf(until -> now >= until);
        // Iteration over a copy: an ending trade removes itself from the map while the round runs
        for (Trade t : new ArrayList<>(new LinkedHashSet<>(trades.values()))) {
            t.tick(now);
        }
        // The post displays are refreshed twice a second.
        if (now >= nextShow) {
            nextShow = now + 500;
            showPosts();
        }
        // Presence goes out to all other servers.
        if (link != null && now >= nextPresence) {
            nextPresence = now + PRESENCE_EVERY_MS;
            CompoundTag m = msg("presence");
            ListTag l = new ListTag();
            present.forEach((id, p) -> {
                CompoundTag e = new CompoundTag();
                e.m_128362_("id", id);
                e.m_128359_("name", p.name);
                e.m_128379_("busy", busy(id));
                l.add(e);
            });
            m.m_128365_("list", l);
            // * reaches every server, this one included, and onMessage drops the echo.
            send("*", m);
        }
        // Escrow left behind by unfinished trades goes back to its owners once it is old enough.
        if (db != null && now >= nextSweep) {
            nextSweep = now + SWEEP_EVERY_MS;
            long before = now - ESCROW_AGE_MS;
            db("return old trade escrow", d -> d.sweep(before), n -> {
                if (n > 0) {
                    BSPCore.LOGGER.info("BSP-Core trade: {} stack(s) of an unfinished trade's escrow went back to their owners", n);
                }
            }, () -> {});
        }
    }

    /**
     * Show on each trade post how many stand at it and who trades there. Posts no one stands at any more are reset; only
     * loaded posts are written.
     */
    public void showPosts() {
        MinecraftServer srv = server;
        if (srv == null) {
            return;
        }
        Map<GlobalPos, int[]> users = new HashMap<>();
        Map<GlobalPos, List<String>> names = new HashMap<>();
        for (Present p : present.values()) {
            if (p.post == null) {
                continue;
            }
            // A one-element array serves as a mutable counter per post.
            users.computeIfAbsent(p.post, k -> new int[1])[0]++;
            Trade t = trades.get(p.player.m_20148_());
            // The first trading player found at a post, in join order, supplies its names.
            if (t != null && !t.finished() && !names.containsKey(p.post)) {
                names.put(p.post, t.names());
            }
        }
        Set<GlobalPos> now = new HashSet<>(users.keySet());
        // Posts shown last time that no one stands at now are reset to zero users and no names.
        for (GlobalPos g : new HashSet<>(shown)) {
            if (!now.contains(g)) {
                show(srv, g, 0, List.of());
            }
        }
        for (GlobalPos g : now) {
            show(srv, g, users.get(g)[0], names.getOrDefault(g, List.of()));
        }
        shown.clear();
        shown.addAll(now);
    }

    private static void show(MinecraftServer srv, GlobalPos g, int users, List<String> names) {
        ServerLevel level = srv.m_129880_(g.m_122640_());
        // Posts in unloaded chunks or without the block entity are skipped.
        if (level == null || !level.m_46749_(g.m_122646_())
                || !(level.m_7702_(g.m_122646_()) instanceof TradePostBlockEntity be)) {
            return;
        }
        // The first two names are shown, and missing ones become empty.
        be.show(users, names.isEmpty() ? "" : names.get(0),
            names.size() < 2 ? "" : names.get(1));
    }

    /**
     * Every present player leaves their unfinished trade with the key stopping, then the state
     * kept here is cleared. Lists heard from other servers stay.
     */
    public void stopAll() {
        // Everyone still present leaves their standing trade before all state is cleared.
        for (Trade t : new ArrayList<>(new LinkedHashSet<>(trades.values()))) {
            for (Present p : new ArrayList<>(present.values())) {
                if (t.has(p.player.m_20148_()) && !t.finished()) {
                    t.leave(p.player.m_20148_(), "stopping", "");
                }
            }
        }
        present.clear();
        requests.clear();
        trades.clear();
        byId.clear();
        starting.clear();
        server = null;
        shown.clear();
    }

    // A chat message to a player present here who is still connected.
    void tell(UUID to, Component c) {
        Present p = present.get(to);
        if (p != null && p.player instanceof ServerPlayer sp && !sp.m_9232_()) {
            sp.m_5661_(c, false);
        }
    }

    // Item lists to and from NBT; empty stacks are dropped on load.
    static ListTag save(List<ItemStack> items) {
        ListTag l = new ListTag();
        items.forEach(s -> l.add(s.m_41739_(new CompoundTag())));
        return l;
    }

    static List<ItemStack> load(ListTag l) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) {
            ItemStack s = ItemStack.m_41712_(l.m_128728_(i));
            // A loaded list can therefore be shorter than the saved one, with later stacks moved
            // forward.
            if (!s.m_41619_()) {
                out.add(s);
            }
        }
        return out;
    }
}
