package com.tortavik.bsp_core.trade;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.market.Market;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * This side of a cross-server trade: two mirror containers, the same
 * negotiation, and the host's verdict. Every action is sent to the host,
 * which answers with state; silence from the host ends the trade here.
 */
public final class RemoteTrade implements Trade {
    private final TradeHub hub;
    private final String id;
    private final String host;

    private final Player me;
    private final UUID meId;
    private final UUID theirId;
    private final String meName;
    private final String theirName;

    /** My own offer, mirrored to the host on every change. */
    private final SimpleContainer mine = new SimpleContainer(12);
    /** The host's echo of my partner's offer — never edited on this side. */
    private final SimpleContainer theirs = new SimpleContainer(12);

    /**
     * While set, the offer listener stays silent, so clears and restores made here are not sent to
     * the host as my edits.
     */
    private boolean quiet;
    private boolean finished;

    private String hostState = "OPEN";
    private long myPieces;
    private long theirPieces;
    private long left;
    private boolean myReady;
    private boolean theirReady;
    private List<TradeSession.Line> chat = new ArrayList<>();

    /** Last time the host said anything — the silence detector. */
    private long lastHeard;
    /**
     * Starts at 0, so the first tick pings at once.
     */
    private long nextBeat;
    /** The attempt the host has in flight, waiting on an outcome. */
    private String attempt = "";
    private boolean waitingOutcome;
    private long outcomeBy;

    /** Offered items whose escrow write has an unknown fate — held in memory until it is known. */
    @Nullable private List<ItemStack> parked;
    /** The parked escrow's attempt, fixed when it parked — never the live one. */
    private String parkedAt = "";
    /**
     * 0 means no retry is scheduled.
     */
    private long parkedRetry;

    RemoteTrade(TradeHub hub, String id, String host,
                Player me, UUID theirId, String theirName) {
        this.hub = hub;
        this.id = id;
        this.host = host;
        this.me = me;
        this.meId = me.m_20148_();
        this.meName = me.m_36316_().getName();
        this.theirId = theirId;
        this.theirName = theirName;
        this.lastHeard = hub.now();
        // Every change to my container is sent as the full offer, not as a diff.
        mine.m_19164_(c -> {
            if (quiet || finished) return;
            CompoundTag msg = act("offer");
            msg.m_128365_("items", TradeHub.save(items(mine)));
            send(msg);
        });
    }

    @Override public String id() { return id; }

    @Override public boolean has(UUID player) { return meId.equals(player) || theirId.equals(player); }

    @Override public boolean finished() { return finished; }

    /**
     * unready is the one action still allowed during COUNTDOWN. It checks its own narrower set.
     */
    @Override public boolean locked() {
        return finished
                || waitingOutcome
                || hostState.equals("COUNTDOWN")
                || hostState.equals("SETTLING");
    }

    // ---------- state the client displays ----------

    @Override public Container mine(UUID player) { return mine; }
    @Override public Container theirs(UUID player) { return theirs; }
    public boolean myReady() { return myReady; }
    public boolean theirReady() { return theirReady; }
    public long myPieces() { return myPieces; }
    public long theirPieces() { return theirPieces; }
    public String hostState() { return hostState; }
    public long countdownLeft() { return left; }
    @Override public List<TradeSession.Line> chat() { return List.copyOf(chat); }

    /**
     * Their name comes first, then mine.
     */
    @Override public List<String> names() { return List.of(theirName, meName); }

    @Override
    public TradeMenu.State state(UUID player) {
        // While this side waits on an outcome, the pane shows SETTLING whatever the host last
        // said.
        return new TradeMenu.State(theirName, host,
                myPieces, theirPieces, myReady, theirReady,
                waitingOutcome ? "SETTLING" : hostState, left,
                locked(), Bank.pieces(me.m_20194_(), meId), chat());
    }

    // ---------- actions: send, then hope ----------

    private CompoundTag act(String op) {
        CompoundTag msg = TradeHub.msg("act");
        msg.m_128359_("trade", id);
        msg.m_128359_("op", op);
        return msg;
    }

    private void send(CompoundTag msg) {
        hub.send(host, msg);
    }

    @Override
    public String setPieces(UUID player, long pieces) {
        if (locked()) return "locked";
        // Clamped to 0..1,000,000,000,000, so a negative request becomes 0.
        long p = Math.max(0, Math.min(pieces, 1000000000000L));
        // An unchanged amount sends nothing.
        if (p == myPieces) return "ok";
        myPieces = p; // local echo; the host's state corrects it if refused
        CompoundTag msg = act("pieces");
        msg.m_128356_("pieces", myPieces);
        send(msg);
        return "ok";
    }

    @Override
    public String ready(UUID player) {
        if (locked()) return "locked";
        if (items(mine).stream().anyMatch(Market::refused)) return "refused";
        if (myPieces > Bank.pieces(me.m_20194_(), meId)) return "short";
        send(act("ready"));
        return "ok";
    }

    @Override
    public String unready(UUID player) {
        if (finished || waitingOutcome || hostState.equals("SETTLING")) return "locked";
        send(act("unready"));
        return "ok";
    }

    @Override
    public void say(UUID player, String text) {
        String t = TradeSession.clean(text);
        // An empty message after cleaning, or one sent after the trade has finished, is neither
        // logged nor sent.
        if (t.isEmpty() || finished) return;
        // this side keeps a local trail too
        BSPCore.LOGGER.info("BSP-Core trade {}: {}: {}", id, meName, t);
        CompoundTag msg = act("say");
        msg.m_128359_("text", t);
        send(msg);
    }

    @Override
    public void leave(UUID player, String reasonKey, String by) {
        if (finished) return;
        CompoundTag msg = act("cancel");
        msg.m_128359_("key", reasonKey);
        msg.m_128359_("by", by);
        send(msg);
        // Leaving is LOCAL: this side ends whether or not the cancel arrives.
        end(!waitingOutcome, Component.m_237110_(
                "message.bsp_core.trade.cancelled." + reasonKey, by));
    }

    // ---------- host messages ----------

    void onHost(CompoundTag msg) {
        // Any message, of any type, resets the silence detector.
        lastHeard = hub.now();
        switch (msg.m_128461_("t")) {
            case "state" -> {
                hostState = msg.m_128461_("state");
                left = msg.m_128454_("left");
                theirPieces = msg.m_128454_("theirPieces");
                theirReady = msg.m_128471_("theirReady");
                myPieces = msg.m_128454_("myPieces");
                myReady = msg.m_128471_("myReady");
                List<ItemStack> items = TradeHub.load(msg.m_128437_("theirs", 10));
                // Cleared and refilled from the host's list. Entries past the 12 slots are
                // dropped.
                theirs.m_6211_();
                for (int i = 0; i < items.size() && i < 12; i++) {
                    theirs.m_6836_(i, items.get(i));
                }
                List<TradeSession.Line> lines = new ArrayList<>();
                ListTag list = msg.m_128437_("chat", 10);
                for (int i = 0; i < list.size(); i++) {
                    lines.add(new TradeSession.Line(list.m_128728_(i).m_128461_("name"),
                            list.m_128728_(i).m_128461_("text")));
                }
                // Chat is replaced whole, never appended.
                chat = lines;
            }
            case "prepare" -> {
                String at = msg.m_128461_("attempt");
                List<ItemStack> coming = TradeHub.load(msg.m_128437_("items", 10));
                prepare(at, coming);
            }
            case "outcome" -> {
                // Outcomes for any other attempt, or arriving when none is awaited, are ignored.
                if (waitingOutcome && msg.m_128461_("attempt").equals(attempt)) {
                    resolve(msg.m_128461_("outcome"), false);
                }
            }
            case "cancel" -> {
                // A cancel is ignored while an outcome is pending; the outcome decides instead.
                if (!waitingOutcome) {
                    end(true, Component.m_237110_(
                            "message.bsp_core.trade.cancelled." + msg.m_128461_("key"),
                            msg.m_128461_("by")));
                }
            }
            default -> { }
        }
    }

    /**
     * The item walk is MY step: a full inventory is my refusal to make, answered
     * before anything is escrowed.
     */
    private void prepare(String at, List<ItemStack> coming) {
        if (finished) return;
        // The attempt is recorded even when the answer is "short".
        attempt = at;
        int room = TradeSession.fits(me.m_150109_(), coming);
        // Short on room: nothing is escrowed and waitingOutcome stays false, so trading goes on.
        if (room < coming.size()) {
            CompoundTag short_ = TradeHub.msg("short");
            short_.m_128359_("trade", id);
            short_.m_128359_("attempt", at);
            short_.m_128405_("room", room);
            short_.m_128405_("need", coming.size());
            send(short_);
            // the host drops offer changes while it settles, so it gets mine again
            resyncOffer();
            return;
        }
        List<ItemStack> offered = items(mine);
        quiet = true;
        // Cleared first so the items are never both offered and escrowed. quiet keeps the clear
        // from going out as an empty offer.
        mine.m_6211_(); // the offer leaves the container before the escrow write
        quiet = false;
        waitingOutcome = true;
        // After 20 seconds without an outcome, tick asks the database to decide.
        outcomeBy = hub.now() + TradeHub.OUTCOME_MS;
        // The host is answered whatever the escrow said
        hub.dbOr("put a trade offer in escrow", db -> {
            db.escrow(at, meId, offered);
            return true;
        }, result -> {
            CompoundTag msg = TradeHub.msg("escrowed");
            msg.m_128359_("trade", id);
            msg.m_128359_("attempt", at);
            msg.m_128379_("ok", true);
            msg.m_128365_("items", TradeHub.save(offered));
            send(msg);
        }, untouched -> {
            waitingOutcome = false;
            if (untouched) {
                // nothing was written: the offer goes back and trading goes on, or to me if the
                // trade has ended
                if (finished) give(offered); else backIntoOffer(offered);
                escrowRefused(at);
                resyncOffer();
            } else {
                // the write may or may not have landed: park the items and ask
                // the database what became of the escrow
                parked = offered;
                parkedAt = at;
                // the session must not be forgotten while its parked items wait on an answer
                if (finished) hub.keepSettling(this);
                recoverParked();
            }
        });
    }

    /** Tells the host this side's escrow did not happen. */
    private void escrowRefused(String at) {
        CompoundTag msg = TradeHub.msg("escrowed");
        msg.m_128359_("trade", id);
        msg.m_128359_("attempt", at);
        msg.m_128379_("ok", false);
        send(msg);
    }

    /** Asks what became of the parked escrow; a failed ask is retried 5 seconds later. */
    private void recoverParked() {
        // Captured so the callback asks about the attempt that parked, even if parkedAt changes
        // meanwhile.
        String at = parkedAt;
        hub.db("find out what became of a trade escrow",
                db -> db.recoverEscrow(at, meId),
                this::settleParked,
                () -> parkedRetry = hub.now() + 5_000);
    }

    private void settleParked(TradeDb.Recovered rec) {
        List<ItemStack> memory = parked;
        String at = parkedAt;
        parked = null;
        parkedRetry = 0;
        // Nothing parked: an earlier answer already settled these items.
        if (memory == null) return;
        // a trade that finished, or an escrow already emptied, leaves my items
        // in pending — take them
        if (rec.outcome().equals("done")
                || rec.escrowed() && rec.items().isEmpty()) {
            hub.db("deliver a trade", db -> db.takePending(meId),
                    this::give, () -> { });
        }
        if (rec.outcome().equals("done")) {
            BSPCore.LOGGER.warn(
                    "BSP-Core trade {}: attempt {} was found done after its escrow's "
                            + "answer was lost", id, at);
            return;
        }
        // the escrow row's items if there is one, memory otherwise
        List<ItemStack> back = rec.escrowed() ? rec.items() : memory;
        // After the trade ends there is no offer to restore, so the items go straight to me.
        if (finished) {
            give(back);
        } else {
            backIntoOffer(back);
            escrowRefused(at);
            resyncOffer();
        }
    }

    /** Retry a parked escrow's question — true once nothing is parked. */
    boolean tickParked(long now) {
        if (parked == null) return true;
        // Only a failed ask sets parkedRetry, so an ask still in flight is not repeated.
        if (parkedRetry > 0 && now >= parkedRetry) {
            parkedRetry = 0;
            recoverParked();
        }
        return false;
    }

    private void resolve(String outcome, boolean end) {
        waitingOutcome = false;
        // Captured before the async calls, since attempt can change before they answer.
        String at = attempt;
        if (outcome.equals("done")) {
            hub.db("deliver a trade", db -> db.takePending(meId),
                    this::give, () -> { });
            // finished is set at once. Delivery from pending runs asynchronously.
            finished = true;
            tell(Component.m_237110_("message.bsp_core.trade.done", theirName));
            hub.ended(this);
            return;
        }
        // This attempt aborted: take the offer back out of escrow.
        hub.db("take a trade offer back from escrow", db -> db.takeEscrow(at, meId),
                back -> {
                    // end is true when the abort came from the silence path, so the trade is
                    // ending and the items go straight to me.
                    if (finished || end) {
                        give(back);
                    } else {
                        backIntoOffer(back);
                        resyncOffer();
                    }
                }, () -> { });
        if (end) {
            end(false, Component.m_237110_(
                    "message.bsp_core.trade.cancelled.lost", theirName));
        }
    }

    // ---------- clock ----------

    /** Silence from the host is as good as a cancel. */
    @Override
    public void tick(long now) {
        if (finished) return;
        // Parked escrows are retried even while an outcome is pending.
        tickParked(now);
        if (waitingOutcome) {
            if (now >= outcomeBy) {
                // keep asking: an unknown outcome is not an abort
                outcomeBy = now + 10_000;
                String at = attempt;
                hub.db("decide a trade's hand-over",
                        db -> db.decideAbort(at),
                        outcome -> {
                            // Ignored if the outcome came in meanwhile or a new attempt began.
                            if (waitingOutcome && at.equals(attempt)) {
                                resolve(outcome, true);
                            }
                        }, () -> { });
            }
        } else if (now - lastHeard > 10_000) {
            CompoundTag msg = act("cancel");
            msg.m_128359_("key", "lost");
            msg.m_128359_("by", meName);
            send(msg);
            end(true, Component.m_237110_(
                    "message.bsp_core.trade.cancelled.lost", theirName));
            return;
        }
        // Pings every 2 seconds, including while an outcome is pending.
        if (now >= nextBeat) {
            nextBeat = now + TradeHub.HEARTBEAT_MS;
            send(act("ping"));
        }
    }

    /** End this side of the trade: optionally give the offer back, tell me, drop out. */
    private void end(boolean giveBack, Component why) {
        // Runs once. Later calls do nothing.
        if (finished) return;
        finished = true;
        if (giveBack) {
            List<ItemStack> back = items(mine);
            quiet = true;
            mine.m_6211_();
            quiet = false;
            give(back);
        }
        tell(why);
        BSPCore.LOGGER.info("BSP-Core trade {} ended on this server for {}", id, meName);
        // the session must not be forgotten while its parked items wait on an answer
        if (parked != null) hub.keepSettling(this);
        hub.ended(this);
    }

    /** Return items to my offer; whatever won't fit is given to me. */
    private void backIntoOffer(List<ItemStack> items) {
        quiet = true;
        List<ItemStack> spill = new ArrayList<>();
        for (ItemStack s : items) {
            // What the container cannot take comes back and is given to me instead.
            ItemStack left = mine.m_19173_(s);
            if (!left.m_41619_()) spill.add(left);
        }
        quiet = false;
        give(spill);
    }

    private void resyncOffer() {
        if (finished) return;
        CompoundTag msg = act("offer");
        msg.m_128365_("items", TradeHub.save(items(mine)));
        send(msg);
    }

    // ---------- helpers ----------

    /** Hands items to me through Trades.give. */
    private void give(List<ItemStack> items) {
        if (items.isEmpty() || me.m_20194_() == null) return;
        Trades.give(me.m_20194_(), me, meId, items);
    }

    private void tell(Component message) {
        if (me instanceof ServerPlayer sp && !sp.m_9232_()) {
            sp.m_5661_(message, false);
        }
    }

    private static List<ItemStack> items(Container c) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < c.m_6643_(); i++)
            if (!c.m_8020_(i).m_41619_()) out.add(c.m_8020_(i).m_41777_());
        return out;
    }
}
