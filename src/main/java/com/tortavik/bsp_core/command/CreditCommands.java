/*
 * Builds the Brigadier subtree for store credit administration and runs each branch against
 * StoreCredit, which holds the kinds and tickets for the server. The reading branches (kinds, kind
 * info, ticket) only format what StoreCredit returns. Kind create and every kind edit go through
 * StoreCredit.saveKind, and a non-null string from it is shown as the error. All edits share one
 * path: look the kind up, change a copy, save it, then re-read and print what was stored. Delete
 * and void first ask StoreCredit.storageDown and refuse while the network database is unavailable,
 * and void reports its outcome later through a callback.
 */
package com.tortavik.bsp_core.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.credit.CreditKind;
import com.tortavik.bsp_core.credit.CreditTicket;
import com.tortavik.bsp_core.credit.StoreCredit;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;

/** <code>/bsp credit …</code>: making store credit kinds, and looking up and voiding individual tickets. */
public final class CreditCommands {

    private CreditCommands() { }

    /**
     * Returns the "credit" literal with every subcommand attached, and the caller mounts it under
     * its own root. Each kind edit branch hands edit a lambda, wrapped in set when the change
     * cannot fail. listEdit builds the shop and plot add/remove branches the same way.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // The time branch stores (days × 24 + hours) hours in milliseconds, using long arithmetic.
        // For example, 2 days 5 hours gives 53 × 3,600,000 = 190,800,000 ms, and 0 days 0 hours
        // stores 0, which time() shows as no time limit. Days are capped at 3650 and hours at 23,
        // so the product stays well inside a long.
        return Commands.m_82127_("credit")
                .requires(src -> {
                    // The branch is visible to a source that passes the level-2 check, or
                    // otherwise to one whose entity is a ServerPlayer that Admins.isAdmin accepts.
                    // A source with no entity, or with a non-player entity, that fails the level
                    // check is refused.
                    if (src.m_6761_(2)) return true;
                    Entity entity = src.m_81373_();
                    return entity instanceof ServerPlayer p && Admins.isAdmin(p);
                })
                // /bsp credit kinds — list the kinds on their own
                .then(Commands.m_82127_("kinds")
                        .executes(ctx -> kinds(ctx.getSource())))
                // /bsp credit give <player> <kind> [count] — same as /give … bsp_core:store_credit
                .then(Commands.m_82127_("give")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .then(kindArg()
                                        .executes(ctx -> give(ctx, 1))
                                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, StoreCredit.GIVE_MAX))
                                                .executes(ctx -> give(ctx, IntegerArgumentType.getInteger(ctx, "count")))))))
                // /bsp credit ticket <serial> — what a ticket is, by its number
                .then(Commands.m_82127_("ticket")
                        .then(Commands.m_82129_("serial", StringArgumentType.word())
                                .executes(CreditCommands::ticket)))
                // /bsp credit void <serial> — make one ticket worthless
                .then(Commands.m_82127_("void")
                        .then(Commands.m_82129_("serial", StringArgumentType.word())
                                .executes(CreditCommands::voidTicket)))
                .then(Commands.m_82127_("kind")
                        .then(kindArg()
                                .executes(ctx -> info(ctx.getSource(), StringArgumentType.getString(ctx, "kind")))
                                .then(Commands.m_82127_("create")
                                        .then(Commands.m_82129_("value", LongArgumentType.longArg(1, CreditKind.VALUE_MAX))
                                                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                                        .executes(CreditCommands::create))))
                                .then(Commands.m_82127_("delete")
                                        .executes(CreditCommands::delete))
                                .then(Commands.m_82127_("name")
                                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                                .executes(ctx -> edit(ctx, (k, c) -> set(() ->
                                                        k.name = StringArgumentType.getString(c, "name"))))))
                                .then(Commands.m_82127_("value")
                                        .then(Commands.m_82129_("value", LongArgumentType.longArg(1, CreditKind.VALUE_MAX))
                                                .executes(ctx -> edit(ctx, (k, c) -> set(() ->
                                                        k.value = LongArgumentType.getLong(c, "value"))))))
                                .then(Commands.m_82127_("time")
                                        .then(Commands.m_82129_("days", IntegerArgumentType.integer(0, 3650))
                                                .then(Commands.m_82129_("hours", IntegerArgumentType.integer(0, 23))
                                                        .executes(ctx -> edit(ctx, (k, c) -> set(() ->
                                                                k.durationMs = (IntegerArgumentType.getInteger(c, "days") * 24L
                                                                        + IntegerArgumentType.getInteger(c, "hours")) * 3_600_000L))))))
                                .then(Commands.m_82127_("bind")
                                        .then(Commands.m_82129_("on", BoolArgumentType.bool())
                                                .executes(ctx -> edit(ctx, (k, c) -> set(() ->
                                                        k.bind = BoolArgumentType.getBool(c, "on"))))))
                                .then(Commands.m_82127_("colour")
                                        .then(Commands.m_82129_("colour", StringArgumentType.word())
                                                .suggests((c, b) -> {
                                                    // Offers each dye colour name as a suggestion only.
                                                    // The argument is a free word, so any text reaches
                                                    // the colour field, and only saveKind can reject it.
                                                    for (DyeColor d : DyeColor.values()) b.suggest(d.m_41065_());
                                                    return b.buildFuture();
                                                })
                                                .executes(ctx -> edit(ctx, (k, c) -> set(() ->
                                                        k.colour = StringArgumentType.getString(c, "colour"))))))
                                .then(Commands.m_82127_("mark")
                                        .then(Commands.m_82129_("mark", StringArgumentType.word())
                                                .suggests((c, b) -> b.suggest("C").suggest("D").suggest("none").buildFuture())
                                                .executes(ctx -> edit(ctx, (k, c) -> set(() ->
                                                        k.mark = String.valueOf(CreditKind.mark(StringArgumentType.getString(c, "mark"))))))))
                                .then(Commands.m_82127_("anyplot")
                                        .then(Commands.m_82129_("on", BoolArgumentType.bool())
                                                .executes(ctx -> edit(ctx, (k, c) -> set(() ->
                                                        k.anyPlot = BoolArgumentType.getBool(c, "on"))))))
                                .then(Commands.m_82127_("teleports")
                                        .then(Commands.m_82129_("on", BoolArgumentType.bool())
                                                .executes(ctx -> edit(ctx, (k, c) -> set(() ->
                                                        k.teleports = BoolArgumentType.getBool(c, "on"))))))
                                .then(listEdit("shop", k -> k.shops))
                                .then(listEdit("plot", k -> k.plots))));
    }

    /**
     * Builds the shared "kind" word argument. Its suggestions are the ids StoreCredit holds for
     * this server, read again on each completion, so a kind made a moment ago is offered at once.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> kindArg() {
        return Commands.m_82129_("kind", StringArgumentType.word()).suggests((ctx, b) -> {
            for (CreditKind k : StoreCredit.kinds(ctx.getSource().m_81377_())) b.suggest(k.id);
            return b.buildFuture();
        });
    }

    /**
     * Builds "<word> add <place>" and "<word> remove <place>" for one list of a kind, with the
     * function choosing that list (shops or plots) from the draft that edit passes in. Add appends
     * the text exactly as typed. Remove drops every entry equal to it ignoring case, so "Market"
     * removes both "market" and "MARKET".
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> listEdit(
            String word, Function<CreditKind, List<String>> list) {
        return Commands.m_82127_(word)
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("place", StringArgumentType.greedyString())
                                .executes(ctx -> edit(ctx, (k, c) -> set(() ->
                                        list.apply(k).add(StringArgumentType.getString(c, "place")))))))
                .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("place", StringArgumentType.greedyString())
                                .executes(ctx -> edit(ctx, (k, c) -> {
                                    String p = StringArgumentType.getString(c, "place");
                                    // removeIf reports whether anything was removed. When nothing
                                    // matched, the quoted message becomes the edit error, so the
                                    // draft is never saved.
                                    return list.apply(k).removeIf(s -> s.equalsIgnoreCase(p))
                                            ? null : "\"" + p + "\" is not in the list.";
                                }))));
    }

    /**
     * Runs a mutation that cannot fail and returns null, which edit reads as success.
     */
    private static String set(Runnable r) { r.run(); return null; }

    // ===== reading =====

    private static int kinds(CommandSourceStack src) {
        // Replies with one line per kind and returns the number listed. When no kind exists yet,
        // it returns 0 with a hint on how to make one.
        Collection<CreditKind> all = StoreCredit.kinds(src.m_81377_());
        if (all.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_(
                    "No store credit kinds yet. Make one with /bsp credit kind <id> create <value> <name>."), false);
            return 0;
        }
        for (CreditKind k : all) src.m_288197_(() -> Component.m_237113_(describe(k)), false);
        return all.size();
    }

    private static String describe(CreditKind k) {
        // Produces one line per kind, in the form "id: name, value pieces, time, colour, spends at
        // places". The bind part is left out when bind is false, and the mark is left out when it
        // is empty.
        return k.id + ": " + k.name + ", " + Bank.format(k.value) + " pieces, " + time(k.durationMs)
                + (k.bind ? ", binds when given" : "") + ", " + k.colour + (k.mark.isEmpty() ? "" : " " + k.mark)
                + ", spends at " + places(k);
    }

    /**
     * Turns a millisecond duration into whole days and hours, dropping any remainder below an
     * hour.
     */
    static String time(long ms) {
        if (ms <= 0) return "no time limit";
        long h = ms / 3_600_000L;
        // Days appear only when there is at least one full day, and hours appear when they are
        // non-zero or the total is under a day. For example, 36 h gives "1 d 12 h ", 48 h gives "2
        // d " with no hours, and 1,000 ms gives h = 0, so the result is "0 h from the first
        // purchase".
        return (h / 24L > 0 ? (h / 24L) + " d " : "")
                + (h % 24L > 0 || h < 24L ? (h % 24L) + " h " : "") + "from the first purchase";
    }

    /**
     * Joins the places a kind spends at in a fixed order: shops, then any plot, then named plots,
     * then teleports.
     */
    static String places(CreditKind k) {
        StringBuilder b = new StringBuilder();
        // A separator is added only once the builder already holds text, so the first item never
        // gets a leading comma.
        k.shops.forEach(s -> b.append(b.length() > 0 ? ", " : "").append("shop ").append(s));
        if (k.anyPlot) b.append(b.length() > 0 ? ", " : "").append("any Land Office plot");
        k.plots.forEach(p -> b.append(b.length() > 0 ? ", " : "").append("plots named ").append(p));
        if (k.teleports) b.append(b.length() > 0 ? ", " : "").append("teleports");
        // An empty builder means no shop, plot or teleport is set, which is how a freshly created
        // kind reads.
        return b.length() == 0 ? "nowhere yet" : b.toString();
    }

    private static int info(CommandSourceStack src, String id) {
        // Describes one kind and then shows both ways to hand it out. An unknown id gives an error
        // and returns 0.
        CreditKind k = StoreCredit.kind(src.m_81377_(), id);
        if (k == null) {
            src.m_81352_(Component.m_237113_("No store credit kind \"" + id + "\"."));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_(describe(k)), false);
        src.m_288197_(() -> Component.m_237113_("Give it with /give <player> bsp_core:store_credit{Kind:\""
                + k.id + "\"} or /bsp credit give <player> " + k.id), false);
        return 1;
    }

    // ===== making =====

    private static int create(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String id = StringArgumentType.getString(ctx, "kind");
        // Refuses an id that already exists, so create never overwrites a kind; existing kinds
        // change only through the edit branches.
        if (StoreCredit.kind(src.m_81377_(), id) != null) {
            src.m_81352_(Component.m_237113_("There is already a kind \"" + id
                    + "\"; edit it or delete it first."));
            return 0;
        }
        // Only value and name come from the command, and every other field keeps what the
        // CreditKind constructor gives it. That is why the reply says the new kind spends nowhere
        // yet.
        CreditKind k = new CreditKind(id);
        k.value = LongArgumentType.getLong(ctx, "value");
        k.name = StringArgumentType.getString(ctx, "name");
        // saveKind returns null on success, or a message saying why the kind was not stored, and
        // that message is passed straight to the source.
        String problem = StoreCredit.saveKind(src.m_81377_(), k);
        if (problem != null) { src.m_81352_(Component.m_237113_(problem)); return 0; }
        src.m_288197_(() -> Component.m_237113_("Made store credit kind " + id
                + ". It spends nowhere until you add shops, plots or teleports."), true);
        return 1;
    }

    private static int delete(CommandContext<CommandSourceStack> ctx) {
        String id = StringArgumentType.getString(ctx, "kind");
        // Checked before deleteKind, so a database outage is reported as such rather than as an
        // unknown kind.
        if (StoreCredit.storageDown()) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "The network database is not connected, so store credit cannot change now. Try again shortly."));
            return 0;
        }
        // deleteKind returning false is reported as the id being unknown.
        if (!StoreCredit.deleteKind(ctx.getSource().m_81377_(), id)) {
            ctx.getSource().m_81352_(Component.m_237113_("No store credit kind \"" + id + "\"."));
            return 0;
        }
        // Tickets of a deleted kind still exist; ticket() reports them as withdrawn because their
        // kind lookup then returns null.
        ctx.getSource().m_288197_(() -> Component.m_237113_("Deleted store credit kind " + id
                + ". Its tickets now show \"Withdrawn\" and spend nothing."), true);
        return 1;
    }

    /** Apply one edit to a copy and save it.
     *  <code>change</code> returns an error message, or {@code null} once the copy is edited. */
    private static int edit(CommandContext<CommandSourceStack> ctx,
            BiFunction<CreditKind, CommandContext<CommandSourceStack>, String> change) {
        CommandSourceStack src = ctx.getSource();
        String id = StringArgumentType.getString(ctx, "kind");
        // The kind must exist before any change runs, so every edit branch fails the same way on
        // an unknown id.
        CreditKind k = StoreCredit.kind(src.m_81377_(), id);
        if (k == null) {
            src.m_81352_(Component.m_237113_("No store credit kind \"" + id + "\"."));
            return 0;
        }
        CreditKind draft = k.copy();
        // The change runs against the draft, not against k. saveKind is called only when the
        // change returns null, so a failed list removal skips the save entirely.
        String why = change.apply(draft, ctx);
        if (why == null) why = StoreCredit.saveKind(src.m_81377_(), draft);
        // A change error and a save error are shown the same way, and both return 0.
        if (why != null) {
            String w = why;
            src.m_81352_(Component.m_237113_(w));
            return 0;
        }
        // Re-reads the kind after saving, so the reply shows what StoreCredit now holds rather
        // than the draft.
        CreditKind saved = StoreCredit.kind(src.m_81377_(), id);
        src.m_288197_(() -> Component.m_237113_(describe(saved)), true);
        return 1;
    }

    // ===== giving =====

    private static int give(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        // Gives count tickets of the kind to each selected profile and returns the total number
        // handed over.
        CommandSourceStack src = ctx.getSource();
        String kind = StringArgumentType.getString(ctx, "kind");
        Collection<GameProfile> to = GameProfileArgument.m_94590_(ctx, "player");
        int given = 0;
        for (GameProfile p : to) {
            // A negative n means StoreCredit does not know the kind, and the loop stops there.
            // Profiles earlier in the collection keep what they were given, while later ones get
            // nothing.
            int n = StoreCredit.give(src.m_81377_(), p.getId(), kind, count);
            if (n < 0) {
                src.m_81352_(Component.m_237113_("No store credit kind \"" + kind + "\"."));
                return 0;
            }
            given += n;
            // When the lookup by this id finds no player on the server, the reply says the tickets
            // arrive at their next login.
            boolean here = src.m_81377_().m_6846_().m_11259_(p.getId()) != null;
            src.m_288197_(() -> Component.m_237113_("Gave " + n + " " + kind + " ticket" + (n == 1 ? "" : "s")
                    + " to " + p.getName()
                    + (here ? "." : "; they get it at their next login.")), true);
        }
        // The return value is the sum of each n, so giving 3 tickets to two profiles returns 6
        // when both calls succeed.
        return given;
    }

    // ===== one ticket =====

    private static int ticket(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Serials are normalised before the lookup, so "#ab12" and "AB12" both become "AB12", and
        // that form is echoed in the replies.
        String serial = StringArgumentType.getString(ctx, "serial").replace("#", "").toUpperCase(Locale.ROOT);
        CreditTicket t = StoreCredit.ticket(src.m_81377_(), serial);
        if (t == null) {
            src.m_81352_(Component.m_237113_("No store credit ticket " + serial + "."));
            return 0;
        }
        CreditKind k = StoreCredit.kind(src.m_81377_(), t.kind);
        // The state is chosen in priority order. A voided ticket shows voided even if its kind is
        // gone; otherwise a missing kind means withdrawn; otherwise a firstUseMs of 0 or less
        // means not used; otherwise the first purchase time is printed.
        String state = t.voided ? "voided"
                : k == null ? "withdrawn (its kind was deleted)"
                : t.firstUseMs <= 0L ? "not used yet"
                : "first purchase " + new Date(t.firstUseMs);
        // Shows the remaining balance through Bank.format, then the owner's name only when an
        // owner is set; a null owner reads as unbound.
        src.m_288197_(() -> Component.m_237113_(serial + ": " + t.kind + ", "
                + Bank.format(t.left) + " pieces left, " + state + ", "
                + (t.owner == null ? "unbound" : "bound to " + t.ownerName)), false);
        return 1;
    }

    private static int voidTicket(CommandContext<CommandSourceStack> ctx) {
        // Normalises the serial the same way as ticket, so both commands accept "#ab12".
        String serial = StringArgumentType.getString(ctx, "serial")
                .replace("#", "").toUpperCase(Locale.ROOT);
        // The storage check comes first, so an outage never reaches StoreCredit.voidTicket.
        if (StoreCredit.storageDown()) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "The network database is not connected, so store credit cannot change now. Try again shortly."));
            return 0;
        }
        CommandSourceStack src = ctx.getSource();
        // voidTicket returns whether a void was started. The callback reports later whether the
        // database accepted it, and it runs after this method has already returned.
        boolean started = StoreCredit.voidTicket(src.m_81377_(), serial, ok -> {
            if (ok) src.m_288197_(() -> Component.m_237113_("Voided ticket " + serial
                    + ". It spends nothing, and the item disappears the next time it is seen."), true);
            else src.m_81352_(Component.m_237113_("The network database did not take the void of "
                    + serial + "; it is still live. Try again shortly."));
        });
        // A false start means the serial is unknown. The return of 1 only means the void began,
        // not that it succeeded.
        if (!started) src.m_81352_(Component.m_237113_("No store credit ticket " + serial + "."));
        return started ? 1 : 0;
    }
}
