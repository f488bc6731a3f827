/*
 * Sends the bank screen a snapshot of one BankAccount, up to MAX_LOG history entries, a message
 * key with its arguments, and a list of names, from server to client. encode and decode walk the
 * same fixed field order, and decode fills a fresh BankAccount in place. handle queues delivery to
 * BankScreen.receive and runs it only on the client dist.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.client.BankScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the account + recent history + ATM-screen messages. */
public record BankDataPacket(BankAccount account, List<BankTransaction> log,
                              String messageKey, String[] messageArgs, List<String> found) {
    /**
     * Only the first MAX_LOG entries of the list are sent; the count written before them tells
     * decode how many follow.
     */
    private static final int MAX_LOG = 200;

    public static void encode(BankDataPacket m, FriendlyByteBuf b) {
        BankAccount a = m.account;
        b.writeLong(a.pieces);
        // No length is written for coins; decode reads as many values as a new BankAccount's coins
        // array holds, so both sides rely on that array having the same length.
        for (int coin : a.coins) b.m_130130_(coin);
        b.writeBoolean(a.acceptPay); b.writeBoolean(a.remoteShops); b.writeBoolean(a.remoteMarket);
        b.m_130072_(a.name, 16);
        b.m_130130_(a.boxSlots); b.writeLong(a.boxUntilMs);
        // A 350-entry log sends 200 entries; a 3-entry log sends 3.
        int n = Math.min(MAX_LOG, m.log.size());
        b.m_130130_(n);
        for (int i = 0; i < n; i++) {
            BankTransaction tx = m.log.get(i);
            // Eight values per transaction in this order, matched one-for-one by the
            // BankTransaction constructor arguments in decode.
            b.writeLong(tx.ms()); b.m_130068_(tx.type()); b.m_130072_(tx.with(), 64);
            b.m_130072_(tx.detail(), 255); b.writeLong(tx.pieces());
            b.m_130130_(tx.coinTier()); b.m_130130_(tx.coinCount()); b.m_130072_(tx.server(), 64);
        }
        b.m_130072_(m.messageKey, 64);
        // messageArgs and found are dereferenced here, so both must be non-null; when empty, they
        // go as a zero count.
        b.m_130130_(m.messageArgs.length);
        for (String s : m.messageArgs) b.m_130072_(s, 64);
        b.m_130130_(m.found.size());
        for (String s : m.found) b.m_130072_(s, 16);
    }

    public static BankDataPacket decode(FriendlyByteBuf b) {
        BankAccount a = new BankAccount();
        a.pieces = b.readLong();
        for (int i = 0; i < a.coins.length; i++) a.coins[i] = b.m_130242_();
        a.acceptPay = b.readBoolean(); a.remoteShops = b.readBoolean();
        a.remoteMarket = b.readBoolean();
        a.name = b.m_130136_(16);
        a.boxSlots = b.m_130242_(); a.boxUntilMs = b.readLong();
        int n = b.m_130242_();
        List<BankTransaction> log = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            log.add(new BankTransaction(b.readLong(), b.m_130066_(BankTransaction.Type.class),
                    b.m_130136_(64), b.m_130136_(255), b.readLong(),
                    b.m_130242_(), b.m_130242_(), b.m_130136_(64)));
        String key = b.m_130136_(64);
        String[] args = new String[b.m_130242_()];
        for (int i = 0; i < args.length; i++) args[i] = b.m_130136_(64);
        int f = b.m_130242_();
        List<String> found = new ArrayList<>(f);
        for (int i = 0; i < f; i++) found.add(b.m_130136_(16));
        return new BankDataPacket(a, log, key, args, found);
    }

    public static void handle(BankDataPacket m, Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier defers touching BankScreen until the client dist is confirmed, so a
        // dedicated server never loads that class.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BankScreen.receive(m)));
        ctx.get().setPacketHandled(true);
    }
}
