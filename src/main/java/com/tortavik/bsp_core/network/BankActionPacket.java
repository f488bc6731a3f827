/*
 * Carries one bank-screen request from client to server as an Action plus five general fields,
 * whose meaning depends on the action. handle acts only when the sender's f_36096_ is a BankMenu,
 * and queues run on the work queue with that menu captured. run switches on the action, calls into
 * Bank, and replies through BankMenu.sync with a message key, a name list and string arguments.
 * Deposit and withdraw are refused for portable menus, while opening the network or market
 * requires one.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.bank.BankLedger;
import com.tortavik.bsp_core.bank.BankMenu;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.shop.ShopListMenu;
import com.tortavik.bsp_core.trade.TradePostMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

/** Client → server bank action (all validation happens server-side). */
public record BankActionPacket(Action action, int tier, int count, String text,
                                long amount, boolean flag) {
    /**
     * Each action reads only some fields: DEPOSIT uses tier, count and flag; WITHDRAW uses tier
     * and count; PAY uses text, amount and flag; SEARCH uses text; the others use none.
     */
    public enum Action { DEPOSIT, WITHDRAW, PAY, TOGGLE_PAY, SEARCH, REFRESH, UNLOCK_NETWORK, OPEN_NETWORK, UNLOCK_MARKET, OPEN_MARKET }

    /**
     * Fields are written in declaration order, and decode must read them back in exactly this
     * order with the same 32 limit on text, or every later field shifts.
     */
    public static void encode(BankActionPacket m, FriendlyByteBuf b) {
        b.m_130068_(m.action); b.m_130130_(m.tier); b.m_130130_(m.count);
        b.m_130072_(m.text, 32); b.writeLong(m.amount); b.writeBoolean(m.flag);
    }

    public static BankActionPacket decode(FriendlyByteBuf b) {
        return new BankActionPacket(b.m_130066_(Action.class), b.m_130242_(), b.m_130242_(),
                b.m_130136_(32), b.readLong(), b.readBoolean());
    }

    public static void handle(BankActionPacket m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        // Requests that arrive while the sender's f_36096_ is not a BankMenu are dropped with no
        // reply; the menu captured here is the one that run works on later.
        if (sp != null && sp.f_36096_ instanceof BankMenu menu)
            ctx.get().enqueueWork(() -> run(sp, menu, m));
        ctx.get().setPacketHandled(true);
    }

    private static void run(ServerPlayer p, BankMenu menu, BankActionPacket m) {
        MinecraftServer srv = p.f_8924_;
        UUID self = p.m_20148_();
        switch (m.action) {
            case DEPOSIT -> {
                // Remote sessions have no machine to insert cash into.
                if (menu.portable()) { BankMenu.sync(p, "at_bank_only", List.of(), null); return; }
                // When byOrdinal returns null, the request ends with no reply to the client.
                CoinTier tier = CoinTier.byOrdinal(m.tier);
                if (tier == null) return;
                // A count of zero or less is replaced by what m_18947_ reports for tier.coin() on
                // the player's m_150109_(), so the client can send 0 without knowing the figure.
                int count = m.count <= 0 ? p.m_150109_().m_18947_(tier.coin()) : m.count;
                // The result comes back through a callback, so the sound and the reply happen when
                // Bank finishes; with flag set, the success key is "converted" instead of
                // "deposited".
                Bank.depositCoins(srv, p, tier, count, m.flag, r -> {
                    // The sound plays only on success and only when the menu has an atm position.
                    if (r.ok() && menu.atm != null)
                        p.m_9236_().m_5594_(null, menu.atm, SoundEvents.f_12170_.get(),
                                SoundSource.BLOCKS, 0.5F, 1.9F);
                    // The arguments are the count, the tier name and that count's worth in pieces,
                    // e.g. 5 coins at 100 pieces per coin gives Bank.format(500); a failure sends
                    // the same arguments under the result's key.
                    BankMenu.sync(p, r.ok() ? (m.flag ? "converted" : "deposited") : r.key(),
                            List.of(), new String[]{String.valueOf(count), Bank.tierName(tier),
                            Bank.format(Bank.piecesPerCoin(tier) * count)});
                });
            }
            case WITHDRAW -> {
                // Cash leaves the vault; a remote session has nowhere to take it.
                if (menu.portable()) { BankMenu.sync(p, "at_bank_only", List.of(), null); return; }
                CoinTier tier = CoinTier.byOrdinal(m.tier);
                if (tier == null) return;
                // Zero or less withdraws the account's whole holding of that tier, read before the
                // call; the reply echoes this count, not what was actually moved.
                int count = m.count <= 0 ? Bank.account(srv, self).coins(tier) : m.count;
                Bank.withdrawCoins(srv, p, tier, count, r -> {
                    if (r.ok() && menu.atm != null)
                        p.m_9236_().m_5594_(null, menu.atm, SoundEvents.f_12011_,
                                SoundSource.BLOCKS, 0.7F, 0.6F);
                    BankMenu.sync(p, r.ok() ? "withdrawn" : r.key(), List.of(),
                            new String[]{String.valueOf(count), Bank.tierName(tier)});
                });
            }
            case PAY -> {
                String name = m.text.trim();
                long amt = m.amount;
                // A blank name and a non-positive amount are both rejected with the "amount" key,
                // before any lookup.
                if (name.isEmpty() || amt <= 0) { BankMenu.sync(p, "amount", List.of(), null); return; }
                // resolve answers through a callback with a pair or null; the pair's key is the
                // transfer recipient and its value is the name shown in replies.
                Bank.resolve(srv, name, hit -> {
                    if (hit == null) { BankMenu.sync(p, "no_player", List.of(), new String[]{name}); return; }
                    // Big transfers confirm client-side and re-send with flag=confirmed.
                    long threshold = BSPConfig.getOr(BSPConfig.BANK_PAY_CONFIRM, 1000);
                    // With the fallback threshold of 1000, paying 1000 without flag only sends
                    // "confirm_screen" and moves nothing, and the resend with flag true goes
                    // through; paying 999 goes straight through.
                    if (amt >= threshold && !m.flag) {
                        BankMenu.sync(p, "confirm_screen", List.of(),
                                new String[]{Bank.format(amt), hit.getValue()});
                        return;
                    }
                    // The third argument is Bank.format(r.pieces()) only on success, otherwise an
                    // empty string.
                    Bank.transfer(srv, self, hit.getKey(), amt, r -> BankMenu.sync(p,
                            r.ok() ? "paid" : r.key(), List.of(), new String[]{Bank.format(amt),
                            hit.getValue(), r.ok() ? Bank.format(r.pieces()) : ""}));
                });
            }
            case TOGGLE_PAY -> {
                // The new value negates the stored one read just before, so two toggles return to
                // the starting state.
                boolean now = !Bank.account(srv, self).acceptPay;
                Bank.setAcceptPay(srv, self, now);
                BankMenu.sync(p, now ? "accepting" : "refusing", List.of(), null);
            }
            case SEARCH -> {
                // Matching is a case-insensitive prefix test under Locale.ROOT, so "al" matches
                // "Alex"; an empty query sends back an empty list.
                String q = m.text.trim().toLowerCase(Locale.ROOT);
                List<String> found = new ArrayList<>();
                if (!q.isEmpty()) {
                    // Online players are checked first and added with no cap, skipping the
                    // requester by UUID.
                    for (ServerPlayer op : srv.m_6846_().m_11314_()) {
                        String n = op.m_36316_().getName();
                        if (n.toLowerCase(Locale.ROOT).startsWith(q) && !op.m_20148_().equals(self))
                            found.add(n);
                    }
                    // Accounts in the ledger, by recorded name.
                    for (Map.Entry<UUID, BankAccount> e : BankLedger.get(srv).all().entrySet()) {
                        String n = e.getValue().name;
                        // Ledger names are added only while the list holds fewer than six,
                        // skipping blank names, names already listed and the requester's own
                        // account.
                        if (found.size() < 6 && !n.isEmpty()
                                && n.toLowerCase(Locale.ROOT).startsWith(q)
                                && !found.contains(n) && !e.getKey().equals(self)) found.add(n);
                    }
                }
                // An empty key sends just the result list.
                BankMenu.sync(p, "", found, null);
            }
            // The reply carries the unlock price from Bank on both success and failure.
            case UNLOCK_NETWORK -> Bank.unlockRemote(srv, p, r -> BankMenu.sync(p,
                    r.ok() ? "network_unlocked" : r.key(), List.of(),
                    new String[]{String.valueOf(Bank.remoteUnlockCoins()),
                            Bank.tierName(Bank.remoteUnlockTier())}));
            case OPEN_NETWORK -> {
                // Only a portable session with the remote-shops upgrade may open the shop list.
                if (!menu.portable() || !Bank.account(srv, self).remoteShops) {
                    BankMenu.sync(p, "network_locked", List.of(), null); return;
                }
                ShopListMenu.open(p);
            }
            case UNLOCK_MARKET -> Bank.unlockMarket(srv, p, r -> BankMenu.sync(p,
                    r.ok() ? "market_unlocked" : r.key(), List.of(),
                    new String[]{String.valueOf(Bank.marketUnlockCoins()),
                            Bank.tierName(Bank.marketUnlockTier())}));
            // openPortable is reached only for portable menus, and a false result is reported as
            // "market_locked".
            case OPEN_MARKET -> {
                // Only a portable session can open the market, and only if the trade post allows it.
                if (!menu.portable() || !TradePostMenu.openPortable(p)) {
                    BankMenu.sync(p, "market_locked", List.of(), null); return;
                }
            }
            // The account is refreshed first, then a sync with no message follows.
            case REFRESH -> { Bank.refresh(srv, self); BankMenu.sync(p, "", List.of(), null); }
        }
    }
}
