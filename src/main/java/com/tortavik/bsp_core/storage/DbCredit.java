/*
 * Implements the credit store by forwarding each call to a MySqlStore, converting between credit
 * objects and the flat values that store takes and returns. Credit kinds travel as the text of
 * their saved NBT tag and are parsed back on read. Tickets come back as positional rows, which one
 * shared mapper turns into ticket objects. A spend's claims are split into three parallel lists
 * before the call. Nothing is cached here, so each method reflects the store at the moment it is
 * called.
 */
package com.tortavik.bsp_core.storage;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.credit.CreditKind;
import com.tortavik.bsp_core.credit.CreditStore;
import com.tortavik.bsp_core.credit.CreditTicket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.TagParser;

/**
 * {@link CreditStore} backed by the shared MySQL store.
 */
final class DbCredit implements CreditStore {

    private final MySqlStore mySqlStore;

    DbCredit(MySqlStore mySqlStore) {
        this.mySqlStore = mySqlStore;
    }

    @Override
    public long now() throws Exception {
        return mySqlStore.dbNowMs();
    }

    @Override
    public void writeKind(CreditKind kind) throws Exception {
        mySqlStore.creditKindWrite(kind.id, kind.save().toString());
    }

    @Override
    public void deleteKind(String id) throws Exception {
        mySqlStore.creditKindDelete(id);
    }

    @Override
    public boolean kindExists(String id) throws Exception {
        return mySqlStore.creditKindExists(id);
    }

    @Override
    public List<CreditKind> readKinds() throws Exception {
        List<CreditKind> out = new ArrayList<>();
        // A row is one kind: a damaged row is logged and skipped, the other kinds still load.
        // Kinds with an invalid id are left out.
        for (Map.Entry<String, String> e : mySqlStore.creditKindsRead().entrySet()) {
            try {
                // The row value is NBT text. A syntax error surfaces as CommandSyntaxException,
                // which the catch below logs; any other exception from parsing or loading still
                // propagates and aborts the whole read.
                CreditKind k = CreditKind.load(TagParser.m_129359_(e.getValue()));
                if (CreditKind.validId(k.id)) {
                    out.add(k);
                }
            } catch (CommandSyntaxException bad) {
                BSPCore.LOGGER.warn("BSP-Core storage: store credit kind {} could not be read: {}",
                        e.getKey(), bad.getMessage());
            }
        }
        return out;
    }

    @Override
    public boolean insertTicket(CreditTicket t) throws Exception {
        return mySqlStore.creditTicketInsert(t.serial, t.kind, t.left, t.owner, t.ownerName, t.createdMs);
    }

    @Override
    public List<CreditTicket> readTickets(Collection<String> serials) throws Exception {
        return tickets(mySqlStore.creditTicketsRead(serials));
    }

    @Override
    public List<CreditTicket> changedSince(long sinceMs) throws Exception {
        return tickets(mySqlStore.creditTicketsChanged(sinceMs));
    }

    /**
     * Maps rows by column position. The first two columns go to the constructor, then pieces left,
     * first use, owner UUID text, owner name, voided flag, created, warned count and updated. If
     * the store's column order changes, this mapping breaks with a ClassCastException or silently
     * assigns wrong fields.
     */
    private static List<CreditTicket> tickets(List<Object[]> rows) {
        List<CreditTicket> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            CreditTicket t = new CreditTicket((String) r[0], (String) r[1]);
            t.left = (Long) r[2];
            t.firstUseMs = (Long) r[3];
            String own = (String) r[4];
            // A null or empty owner column means no owner. Any other text must be a valid UUID, or
            // fromString throws and the whole read fails.
            t.owner = own == null || own.isEmpty() ? null : UUID.fromString(own);
            t.ownerName = (String) r[5];
            // Any non-zero integer reads as voided, so both 1 and -1 mean true.
            t.voided = ((Integer) r[6]) != 0;
            t.createdMs = (Long) r[7];
            t.warned = (Integer) r[8];
            t.updatedMs = (Long) r[9];
            out.add(t);
        }
        return out;
    }

    @Override
    public long spend(List<CreditStore.Claim> claims, UUID player, String name) throws Exception {
        // The three lists stay index-aligned: entry i of serials, pieces and durations all come
        // from claim i, so their order must not be changed independently.
        List<String> serials = new ArrayList<>();
        List<Long> pieces = new ArrayList<>();
        List<Long> durations = new ArrayList<>();
        for (CreditStore.Claim c : claims) {
            serials.add(c.serial());
            pieces.add(c.pieces());
            durations.add(c.durationMs());
        }
        return mySqlStore.creditSpend(serials, pieces, durations, player, name);
    }

    @Override
    public boolean refund(String serial, long pieces) throws Exception {
        return mySqlStore.creditRefund(serial, pieces);
    }

    @Override
    public void voidTicket(String serial) throws Exception {
        mySqlStore.creditVoid(serial);
    }

    @Override
    public void warned(String serial, int warned) throws Exception {
        mySqlStore.creditWarned(serial, warned);
    }

    @Override
    public void replacePlots(String server, List<CreditStore.LandPlot> plots) throws Exception {
        // Seven days, in seconds.
        mySqlStore.landPlotsReplace(server, plots, 604800L);
    }

    @Override
    public List<CreditStore.LandPlot> readPlots() throws Exception {
        // This passes the same 604800 value as replacePlots, so the two calls should be changed
        // together.
        return mySqlStore.landPlotsRead(604800L);
    }
}
