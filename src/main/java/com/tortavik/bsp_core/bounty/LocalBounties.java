/*
 * Keeps the bounty board in a BountyLedger and answers each verb at once through its callback with
 * a key such as "ok", "gone" or "not_hunter". A verb looks the bounty up by id, checks it, then
 * replaces it in the ledger with a changed copy or removes it. Ending and claiming remove the
 * bounty before any money moves, then pay the hunter or give back to the placer, and record a
 * Closed entry. Bank bounties are paid from the placer's bank before they go on the board.
 */
package com.tortavik.bsp_core.bounty;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.market.Market;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/**
 * The in-memory bounty board, kept in a {@link BountyLedger}.
 *
 * <p>Coin bounties need no {@link Bank}: their coins go out through the Collect box.</p>
 */
public class LocalBounties implements BountyStore {

    /** A fixed ledger, or {@code null} to use the server's. */
    @Nullable
    private final BountyLedger fixed;

    /**
     * A fixed ledger, or {@code null} to use the server's own.
     */
    public LocalBounties(@Nullable BountyLedger fixed) {
        // With null, ledger(server) asks BountyLedger.get(server) on every call, so the store
        // follows whichever server it is handed.
        this.fixed = fixed;
    }

    protected BountyLedger ledger(MinecraftServer server) {
        return fixed != null ? fixed : BountyLedger.get(server);
    }

    // ------------------------------------------------------------------
    // the verbs, one place each

    @Override
    public void place(MinecraftServer server, Bounty b, Consumer<String> then) {
        // The only step that puts a bounty on the board; it also sends the fee to the Pot. Here it
        // runs after a successful bank take, so a refused take leaves the ledger untouched and
        // passes the bank's key on.
        Runnable add = () -> {
            ledger(server).put(b);
            Market.toPot(server, b.fee, b.placerName, "bounty fee, bounty " + b.id);
            then.accept("ok");
        };
        // Coin bounties and bounties placed by the server take nothing from a bank here, but their
        // fee still goes to the Pot.
        if (b.coins() || b.placer.equals(Bounties.SERVER)) {
            add.run();
        } else {
            // Takes the held amount and the fee in one call: held 100 with fee 10 takes 110, so
            // the placer pays both or neither.
            Bank.take(server, b.placer, b.held() + b.fee, BankTransaction.Type.BOUNTY, b.targetName,
                    "bounty on " + b.targetName + ": " + b.describe(b.amount)
                            + (b.bonus > 0 ? ", bonus " + Bank.format(b.bonus) : "")
                            + ", fee " + Bank.format(b.fee),
                    r -> {
                        if (r.ok()) add.run();
                        else then.accept(r.key());
                    });
        }
    }

    @Override
    public java.util.List<Bounty> open(MinecraftServer server) {
        // The ledger's list is passed straight through; no copy is made here.
        return ledger(server).open();
    }

    @Override
    public java.util.List<Closed> closed(MinecraftServer server) {
        return ledger(server).closed();
    }

    @Override
    public void accept(MinecraftServer server, String id, Bounty.Hunter hunter, int maxPerHunter,
                       Consumer<Answer> then) {
        BountyLedger l = ledger(server);
        Bounty b = l.get(id);
        // A missing id answers "gone" with no bounty, the first check in every verb below.
        if (b == null) {
            then.accept(new Answer("gone", null));
            return;
        }
        if (b.hasHunter(hunter.id())) {
            then.accept(new Answer("already", b));
            return;
        }
        // The ledger is the whole truth here: counting over the open list IS the count
        long held = l.open().stream().filter(x -> x.hasHunter(hunter.id())).count();
        // Runs after the "already" check, so this bounty is not in the count. With maxPerHunter 3
        // and three open bounties already held, the answer is "too_many".
        if (held >= maxPerHunter) {
            then.accept(new Answer("too_many", b));
            return;
        }
        // withHunter gives a new Bounty; put replaces the old one under the same id, and the
        // answer carries the new copy.
        Bounty after = b.withHunter(hunter);
        l.put(after);
        then.accept(new Answer("ok", after));
    }

    @Override
    public void abandon(MinecraftServer server, String id, UUID hunter, Consumer<Answer> then) {
        BountyLedger l = ledger(server);
        Bounty b = l.get(id);
        if (b == null) {
            then.accept(new Answer("gone", null));
            return;
        }
        if (!b.hasHunter(hunter)) {
            then.accept(new Answer("not_hunter", b));
            return;
        }
        Bounty after = b.withoutHunter(hunter);
        l.put(after);
        then.accept(new Answer("ok", after));
    }

    @Override
    public void end(MinecraftServer server, String id, Ending ending, String by,
                    Consumer<Answer> then) {
        // A claim needs the hunter and the kill time, so end refuses CLAIMED by throwing rather
        // than answering.
        if (ending == Ending.CLAIMED) throw new IllegalArgumentException("a claim goes through claim()");
        BountyLedger l = ledger(server);
        Bounty b = l.get(id);
        if (b == null) {
            then.accept(new Answer("gone", null));
            return;
        }
        // Only CANCELLED and EXPIRED have guards. A cancel is refused once anyone has accepted,
        // and an expiry before the end time.
        if (ending == Ending.CANCELLED && !b.hunters().isEmpty()) {
            then.accept(new Answer("accepted", b));
            return;
        }
        if (ending == Ending.EXPIRED && !b.endedBy(Bounties.now())) {
            then.accept(new Answer("not_ended", b));
            return;
        }
        // Removed first, then every ending except REMOVED_NO_REFUND gives the whole held amount
        // back, skipping nothing.
        l.remove(id);
        if (ending != Ending.REMOVED_NO_REFUND) {
            giveBack(server, b, 0, b.held(), word(ending));
        }
        // The target is staff: the placer's fee comes back too, out of what the Pot holds
        if (ending == Ending.TARGET_STAFF && b.fee > 0 && !b.placer.equals(Bounties.SERVER)) {
            // The refund is the fee capped at what the Pot holds, never below zero. A fee of 50
            // with 30 in the Pot returns 30, and an empty Pot returns nothing. Both bank calls
            // ignore their result.
            long back = Math.min(Math.max(0, Bank.pieces(server, Market.POT)), b.fee);
            if (back > 0) {
                Bank.take(server, Market.POT, back, BankTransaction.Type.BOUNTY, b.placerName,
                        "bounty fee returned, bounty " + b.id, r -> {
                        });
                Bank.give(server, b.placer, back, BankTransaction.Type.BOUNTY, b.targetName,
                        "bounty fee returned: " + b.targetName + " is staff", r -> {
                        });
            }
        }
        // No hunter and an empty hunter name; by records who ended it.
        l.addClosed(new Closed(b, ending, Bounties.now(), null, "", by, false));
        then.accept(new Answer("ok", b));
    }

    @Override
    public void claim(MinecraftServer server, String id, UUID hunter, String hunterName, long killMs,
                      Consumer<Answer> then) {
        BountyLedger l = ledger(server);
        Bounty b = l.get(id);
        if (b == null) {
            then.accept(new Answer("gone", null));
            return;
        }
        if (!b.hasHunter(hunter)) {
            then.accept(new Answer("not_hunter", b));
            return;
        }
        // Checked against the kill time rather than now, so a kill before the end still pays when
        // claimed later.
        if (b.endedBy(killMs)) {
            then.accept(new Answer("ended", b));
            return;
        }
        // Off the board before any money moves
        l.remove(id);
        // The bonus and the pay are both judged at the kill time.
        boolean bonus = b.bonusLive(killMs);
        long pay = b.payFor(killMs);
        String detail = "bounty on " + b.targetName + (bonus ? " with the bonus" : "");
        if (b.coins()) {
            // A coin bounty pays out as coins in the hunter's Collect box
            if (b.tier() != null) {
                // The hunter's coins are the first pay units. An unearned bonus goes back with the
                // first amount units skipped, so it is taken from the part after the base.
                Market.store(server).addCollect(server, hunter, b.coinPart(0, pay));
            }
        } else {
            Bank.give(server, hunter, pay, BankTransaction.Type.BOUNTY, b.placerName, detail, r -> {
                if (!r.ok()) BSPCore.LOGGER.warn(
                        "BSP-Core bounty {}: {} pieces could not reach {} ({})",
                        b.id, pay, hunterName, r.key());
            });
        }
        // The unearned bonus goes back to the placer
        if (b.bonus > 0 && !bonus) giveBack(server, b, b.amount, b.bonus, "bonus not earned");
        // The hunter's name fills both the hunter name and who ended it.
        l.addClosed(new Closed(b, Ending.CLAIMED, Bounties.now(), hunter, hunterName, hunterName, bonus));
        then.accept(new Answer("ok", b, bonus));
    }

    @Override
    public void extend(MinecraftServer server, String id, long addMs, long now, long capMs,
                       Consumer<Answer> then) {
        BountyLedger l = ledger(server);
        Bounty b = l.get(id);
        if (b == null) {
            then.accept(new Answer("gone", null));
            return;
        }
        // A negative end means the cap is reached. On success, the answer also carries the old
        // end.
        long ends = Bounties.extendedEnd(b.endsMs, addMs, now, capMs);
        if (ends < 0) {
            then.accept(new Answer("max", b));
            return;
        }
        Bounty after = b.withEnds(ends);
        l.put(after);
        then.accept(new Answer("ok", after, false, b.endsMs));
    }

    @Override
    public void setNotes(MinecraftServer server, String id, String notes,
                         Consumer<Answer> then) {
        BountyLedger l = ledger(server);
        Bounty b = l.get(id);
        if (b == null) {
            then.accept(new Answer("gone", null));
            return;
        }
        // Notes are replaced whatever the bounty's hunters or end time.
        Bounty after = b.withNotes(notes);
        l.put(after);
        then.accept(new Answer("ok", after));
    }

    // ------------------------------------------------------------------
    // helpers

    /**
     * Send {@code n} back to the placer, skipping the first {@code skip}: coins go to their
     * Collect box, anything else to their bank. Nothing goes back to the server.
     */
    static void giveBack(MinecraftServer server, Bounty b, long skip, long n, String why) {
        // Nothing happens when n is zero or less, or when the server placed the bounty. A coin
        // bounty whose tier is null gives nothing back and logs nothing.
        if (n <= 0 || b.placer.equals(Bounties.SERVER)) return;
        if (b.coins()) {
            if (b.tier() != null) {
                Market.store(server).addCollect(server, b.placer, b.coinPart(skip, n));
            }
            return;
        }
        Bank.give(server, b.placer, n, BankTransaction.Type.BOUNTY, b.targetName,
                "bounty on " + b.targetName + " " + why, r -> {
                    if (!r.ok()) BSPCore.LOGGER.warn(
                            "BSP-Core bounty {}: {} pieces could not go back to {} ({})",
                            b.id, n, b.placerName, r.key());
                });
    }

    /**
     * The text goes into the bank detail written by giveBack. The switch covers every Ending, so a
     * new constant will not compile until it gets a word here.
     */
    public static String word(Ending e) {
        return switch (e) {
            case CANCELLED -> "cancelled";
            case EXPIRED -> "ran out";
            case REMOVED -> "removed by staff";
            case REMOVED_NO_REFUND -> "removed by staff";
            case TARGET_STAFF -> "ended: the target is staff";
            case CLAIMED -> "claimed";
        };
    }
}
