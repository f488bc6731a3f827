/*
 * Registers the /shop command tree and the handlers behind each branch: admins author and edit
 * shops and their cards, run spreadsheet import and export and trade reports, and players list,
 * buy, sell and open shops. tree() builds the Brigadier node graph, and its executes lambdas hand
 * off to the static handlers below. Most handlers find the shop through shop(ctx), which
 * lowercases the id and reports a missing shop, then change the Shop or ShopItem in place and
 * persist it with Shops.save. Edits that change how a card is limited or counted also call
 * Shops.resetCounts before saving. Report and trade pass a callback to ShopReport or Shops and
 * return 1 without waiting on its result.
 */
package com.tortavik.bsp_core.shop;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.bank.Bank;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The {@code /shop} command tree.
 */
public final class ShopCommands {

    /**
     * Private, so the class is reached only through tree() and the static handlers it wires in.
     */
    private ShopCommands() {}

    /**
     * Prefixes every key with message.bsp_core.shop., so tr("bad_id") looks up
     * message.bsp_core.shop.bad_id with the given arguments; only the raw list, report and import
     * lines bypass it.
     */
    private static MutableComponent tr(String key, Object... args) { return Component.m_237110_("message.bsp_core.shop." + key, args); }

    /**
     * Gate for the admin-only subtrees: passes when m_6761_(2) holds for the source, or when the
     * source entity is a ServerPlayer that Admins.isAdmin accepts. A source without a ServerPlayer
     * entity can pass only through the first test.
     */
    private static boolean admin(CommandSourceStack src) {
        return src.m_6761_(2) || (src.m_81373_() instanceof ServerPlayer p && Admins.isAdmin(p));
    }

    /**
     * Each literal gated by requires(ShopCommands::admin) is refused for sources that fail that
     * predicate. list, edit, buy, sell and open carry no such gate; edit and the bare root turn
     * away non-staff inside configurator instead.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // The root predicate returns true for everyone, so access is decided per child node and,
        // for the root's own executes, by configurator.
        return Commands.m_82127_("shop")
                .requires(src -> true)
                // /shop opens the configurator for admins and moderators.
                .executes(ctx -> configurator(ctx, ""))
                // /shop edit [id] — the configurator on a given shop.
                .then(Commands.m_82127_("edit")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> configurator(ctx, StringArgumentType.getString(ctx, "id")))))
                // /shop list — open to everyone.
                .then(Commands.m_82127_("list").executes(ctx -> list(ctx.getSource())))
                // ---- admin authoring ----
                .then(Commands.m_82127_("create").requires(ShopCommands::admin)
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            // The kind passed here is always SHOP, so this branch
                                            // cannot author other kinds; a null result is answered
                                            // with bad_id.
                                            Shop s = Shops.create(ctx.getSource().m_81377_(),
                                                    StringArgumentType.getString(ctx, "id"),
                                                    StringArgumentType.getString(ctx, "name"),
                                                    com.tortavik.bsp_core.shop.Shop.Kind.SHOP);
                                            if (s == null) { ctx.getSource().m_81352_(tr("bad_id")); return 0; }
                                            // The created message takes s.id three times after the
                                            // name, so the translation can place the new id in
                                            // several spots.
                                            ctx.getSource().m_288197_(
                                                    () -> tr("created", s.id, s.name, s.id, s.id), true);
                                            return 1;
                                        }))))
                // /shop copy <id> <newId> <name> — top-level shops only.
                // Admin-only, like create.
                .then(Commands.m_82127_("copy").requires(ShopCommands::admin)
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .then(Commands.m_82129_("newId", StringArgumentType.word())
                                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                                .executes(ShopCommands::copy)))))
                .then(Commands.m_82127_("delete").requires(ShopCommands::admin)
                        .then(Commands.m_82129_("id", StringArgumentType.word()).executes(ctx -> {
                            // This branch lowercases the id itself, as shop(ctx) does elsewhere,
                            // because it reads the ledger and calls Shops.delete directly.
                            String id = StringArgumentType.getString(ctx, "id").toLowerCase(Locale.ROOT);
                            // Check first so a missing shop gets its own error.
                            if (Shops.ledger(ctx.getSource().m_81377_()).shop(id) == null) {
                                ctx.getSource().m_81352_(tr("no_shop", id));
                                return 0;
                            }
                            // Shops.delete returns a collection of what it removed; its size picks
                            // the message below.
                            int gone = Shops.delete(ctx.getSource().m_81377_(), id).size();
                            // More than one removal is reported as a tree: a size of 3 gives
                            // deleted_tree with 2, the count beyond the first, while a size of 1
                            // gives plain deleted.
                            ctx.getSource().m_288197_(() -> gone > 1
                                    ? tr("deleted_tree", id, gone - 1) : tr("deleted", id), true);
                            return 1;
                        })))
                // /shop add <id> <buy> <sell> — the stack in hand becomes the
                // card.
                .then(Commands.m_82127_("add").requires(ShopCommands::admin)
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .then(Commands.m_82129_("buy", LongArgumentType.longArg(-1))
                                        .then(Commands.m_82129_("sell", LongArgumentType.longArg(-1))
                                                .executes(ShopCommands::add)))))
                // ---- /shop item <id> <index> ... — everything that edits ONE
                // existing card. The card index is part of the command, so the
                // line you act on is legible in the chat you type it into. ----
                .then(Commands.m_82127_("item").requires(ShopCommands::admin)
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                // /shop item <id> <index> stock <global> <per> <restock>
                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                .then(Commands.m_82127_("stock")
                                        .then(Commands.m_82129_("global", IntegerArgumentType.integer(-1))
                                                .then(Commands.m_82129_("perPlayer", IntegerArgumentType.integer(-1))
                                                        .then(Commands.m_82129_("restockMinutes",
                                                                        IntegerArgumentType.integer(0))
                                                                .executes(ShopCommands::stock)))))
                                // /shop item <id> <index> sell <global|-1> <perPlayer|-1>
                                .then(Commands.m_82127_("sell")
                                        .then(Commands.m_82129_("global", IntegerArgumentType.integer(-1))
                                                .then(Commands.m_82129_("perPlayer", IntegerArgumentType.integer(-1))
                                                        .executes(ShopCommands::sellLimits))))
                                // /shop item <id> <index> requires <spec>
                                .then(Commands.m_82127_("requires")
                                        .then(Commands.m_82129_("spec", StringArgumentType.greedyString())
                                                .executes(ctx -> requires(ctx, true))))
                                // /shop item <id> <index> note <text|none>
                                .then(Commands.m_82127_("note")
                                        .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                                .executes(ShopCommands::note)))
                                // /shop item <id> <index> match exact|item — how
                                // sell lots and buy limits count "same item".
                                .then(Commands.m_82127_("match")
                                        .then(Commands.m_82127_("exact").executes(ctx -> match(ctx, false)))
                                        .then(Commands.m_82127_("item").executes(ctx -> match(ctx, true))))
                                // /shop item <id> <index> weight <0..100>
                                .then(Commands.m_82127_("weight")
                                        .then(Commands.m_82129_("weight", IntegerArgumentType.integer(0, 100))
                                                .executes(ShopCommands::weight)))
                                // /shop item <id> <index> refill <count> <rule>
                                .then(Commands.m_82127_("refill")
                                        .then(Commands.m_82129_("count", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider
                                                        .m_82970_(REFILLS, b))
                                                .then(Commands.m_82129_("rule", StringArgumentType.greedyString())
                                                        .executes(ShopCommands::refill)))))))
                // ---- admin spreadsheet round trip ----
                .then(Commands.m_82127_("import").requires(ShopCommands::admin)
                        .then(Commands.m_82129_("file", StringArgumentType.word())
                                .executes(ctx -> importFile(ctx, false))
                                .then(Commands.m_82127_("test")
                                        .executes(ctx -> importFile(ctx, true)))))
                // /shop report [days] [shop]
                .then(Commands.m_82127_("report").requires(ShopCommands::admin)
                        .executes(ctx -> report(ctx, 7, null))
                        .then(Commands.m_82129_("days", IntegerArgumentType.integer(1))
                                .executes(ctx -> report(ctx, IntegerArgumentType.getInteger(ctx, "days"), null))
                                .then(Commands.m_82129_("shop", StringArgumentType.word())
                                        .executes(ctx -> report(ctx, IntegerArgumentType.getInteger(ctx, "days"),
                                                StringArgumentType.getString(ctx, "shop"))))))
                // /shop export <which> <file> [overwrite] — edit anywhere,
                // re-import with /shop import.
                .then(Commands.m_82127_("export").requires(ShopCommands::admin)
                        .then(Commands.m_82129_("which", StringArgumentType.word())
                                .then(Commands.m_82129_("file", StringArgumentType.word())
                                        .executes(ctx -> exportFile(ctx, false))
                                        .then(Commands.m_82127_("overwrite")
                                                .executes(ctx -> exportFile(ctx, true))))))
                .then(Commands.m_82127_("set").requires(ShopCommands::admin)
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .then(Commands.m_82127_("enabled")
                                        .then(Commands.m_82127_("on").executes(ctx -> enabled(ctx, true)))
                                        .then(Commands.m_82127_("off").executes(ctx -> enabled(ctx, false))))
                                // Boolean toggles set what the command says.
                                .then(Commands.m_82127_("remote")
                                        .then(Commands.m_82127_("on").executes(ctx -> flag(ctx, "remote", true)))
                                        .then(Commands.m_82127_("off").executes(ctx -> flag(ctx, "remote", false))))
                                .then(Commands.m_82127_("buyonly")
                                        .then(Commands.m_82127_("on").executes(ctx -> flag(ctx, "buyonly", true)))
                                        .then(Commands.m_82127_("off").executes(ctx -> flag(ctx, "buyonly", false))))
                                .then(Commands.m_82127_("norepeat")
                                        .then(Commands.m_82127_("on").executes(ctx -> flag(ctx, "norepeat", true)))
                                        .then(Commands.m_82127_("off").executes(ctx -> flag(ctx, "norepeat", false))))
                                .then(Commands.m_82127_("broadcast")
                                        .then(Commands.m_82127_("on").executes(ctx -> flag(ctx, "broadcast", true)))
                                        .then(Commands.m_82127_("off").executes(ctx -> flag(ctx, "broadcast", false))))
                                // Shop-level requirement.
                                .then(Commands.m_82127_("requires")
                                        .then(Commands.m_82129_("spec", StringArgumentType.greedyString())
                                                .executes(ctx -> requires(ctx, false))))
                                // /shop set <id> rotate <rule|none> — the shop's
                                // rotation schedule (restock uses
                                // `/shop item <id> <i> refill stock <...>`).
                                .then(Commands.m_82127_("rotate")
                                        .then(Commands.m_82129_("rule", StringArgumentType.greedyString())
                                                .executes(ShopCommands::rotate)))))
                // ---- player trade ----
                .then(Commands.m_82127_("buy")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                        .then(Commands.m_82129_("lots", IntegerArgumentType.integer(1))
                                                .executes(ctx -> trade(ctx, true, false))
                                                // Test run of the purchase.
                                                .then(Commands.m_82127_("test")
                                                        .executes(ctx -> trade(ctx, true, true)))))))
                .then(Commands.m_82127_("sell")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                        .then(Commands.m_82129_("lots", IntegerArgumentType.integer(1))
                                                .executes(ctx -> trade(ctx, false, false))))))
                // /shop open <id> [player] — the player form needs
                // permission level 2.
                .then(Commands.m_82127_("open")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> open(ctx, null))
                                .then(Commands.m_82129_("player", net.minecraft.commands.arguments.EntityArgument.m_91466_())
                                        .requires(src -> src.m_6761_(2))
                                        .executes(ctx -> open(ctx, net.minecraft.commands.arguments.EntityArgument
                                                .m_91474_(ctx, "player"))))));
    }

    /** Admins and moderators get the configurator; everyone else gets an
     *  error. */
    private static int configurator(CommandContext<CommandSourceStack> ctx, String id) {
        // Staff here means Admins.isAdmin or Admins.isModerator, unlike admin(), so a source that
        // only passes m_6761_(2) without being such a player is refused. The bare /shop passes an
        // empty id and edit passes the typed one, lowercased before ShopConfigOpener.open receives
        // it.
        if (ctx.getSource().m_81373_() instanceof net.minecraft.server.level.ServerPlayer p
                && (com.tortavik.bsp_core.admin.Admins.isAdmin(p)
                || com.tortavik.bsp_core.admin.Admins.isModerator(p))) {
            com.tortavik.bsp_core.network.ShopActionPacket.ShopConfigOpener.open(p, id.toLowerCase(Locale.ROOT));
            return 1;
        }
        ctx.getSource().m_81352_(tr("admins_only"));
        return 0;
    }

    /**
     * Lookup shared by most handlers: lowercases the id argument so Foo and foo reach the same
     * ledger entry, reports no_shop itself and returns null, so callers just return 0 without a
     * second message. The calling node must carry an argument named id.
     */
    private static Shop shop(CommandContext<CommandSourceStack> ctx) {
        String id = StringArgumentType.getString(ctx, "id").toLowerCase(Locale.ROOT);
        Shop s = Shops.ledger(ctx.getSource().m_81377_()).shop(id);
        if (s == null) ctx.getSource().m_81352_(tr("no_shop", id));
        return s;
    }

    /**
     * Prints one line per shop in the ledger map's iteration order: id, name, lowercased kind,
     * card count, then NET when remote and buy-only when buyOnly. An empty ledger prints the none
     * message and still returns 1.
     */
    private static int list(CommandSourceStack src) {
        Map<String, Shop> all = Shops.ledger(src.m_81377_()).all();
        if (all.isEmpty()) { src.m_288197_(() -> tr("none"), false); return 1; }
        for (Shop s : all.values()) {
            src.m_288197_(() -> Component.m_237113_(s.id + "  " + s.name
                    + "  " + s.kind.name().toLowerCase(Locale.ROOT)
                    + "  " + s.all().size() + " items"
                    + (s.remote ? "  NET" : "") + (s.buyOnly ? "  buy-only" : "")), false);
        }
        return 1;
    }

    private static int add(CommandContext<CommandSourceStack> ctx) {
        Shop shop = shop(ctx);
        // A source that is not a ServerPlayer gets 0 with no message; the card is built from the
        // stack p.m_21205_ returns.
        if (shop == null || !(ctx.getSource().m_81373_() instanceof ServerPlayer p)) return 0;
        ItemStack held = p.m_21205_();
        if (held.m_41619_()) { ctx.getSource().m_81352_(tr("hold_item")); return 0; }
        // Stacks that InventorySyncPlaceholders.is flags are refused, so they are not stored as
        // cards.
        if (com.tortavik.bsp_core.compat.InventorySyncPlaceholders.is(held)) {
            ctx.getSource().m_81352_(tr("placeholder")); return 0;
        }
        ShopItem item = new ShopItem();
        // The card stores the result of m_41777_, not the held reference itself.
        item.stack = held.m_41777_();
        // Both prices come from longArg(-1), so -1 is the smallest value Brigadier accepts;
        // whether a pair is usable is left to ShopRules.prices, which returns non-null to refuse
        // it.
        item.buy = LongArgumentType.getLong(ctx, "buy");
        item.sell = LongArgumentType.getLong(ctx, "sell");
        if (com.tortavik.bsp_core.shop.ShopRules.prices(item) != null) {
            ctx.getSource().m_81352_(tr("bad_price")); return 0;
        }
        // shop.add returns the new card's index, echoed in the reply so the admin can use it in
        // /shop item <id> <index> commands.
        int index = shop.add(item);
        Shops.save(ctx.getSource().m_81377_(), shop);
        ctx.getSource().m_288197_(() -> tr("added", held.m_41613_() + " " + held.m_41786_().getString(),
                shop.id, index), true);
        return 1;
    }

    /**
     * Sets the card's global and per-player caps, both with a floor of -1, and replaces
     * stockRefill with a time-based rule from Refill.after; stockPlayerRefill, set by refill
     * stockplayer, is left as it was.
     */
    private static int stock(CommandContext<CommandSourceStack> ctx) {
        Shop shop = shop(ctx);
        if (shop == null) return 0;
        // shop.item returns null when no card sits at the index; the argument's floor of 0 only
        // rules out negatives, not indexes past the end.
        ShopItem item = shop.item(IntegerArgumentType.getInteger(ctx, "index"));
        if (item == null) { ctx.getSource().m_81352_(tr("no_item")); return 0; }
        item.stockGlobal = IntegerArgumentType.getInteger(ctx, "global");
        item.stockPlayer = IntegerArgumentType.getInteger(ctx, "perPlayer");
        item.stockRefill = Refill.after(IntegerArgumentType.getInteger(ctx, "restockMinutes"));
        // Counters are cleared after the new caps are written and before the save, with the card
        // index passed for both int arguments, as every per-card reset in this class does.
        Shops.resetCounts(ctx.getSource().m_81377_(), shop,
                IntegerArgumentType.getInteger(ctx, "index"),
                IntegerArgumentType.getInteger(ctx, "index"));
        Shops.save(ctx.getSource().m_81377_(), shop);
        ctx.getSource().m_288197_(() -> tr("stock_set"), true);
        return 1;
    }

    // ---- /shop item <id> <index> ... — one card's knobs ----
    //
    // `refill` takes the count as its own token so the rule can stay one
    // greedy phrase.

    /** The legal count-word tokens for {@code refill}, for tab-completion. */
    private static final List<String> REFILLS =
            List.of("stock", "stockplayer", "sell", "sellplayer");

    /**
     * Sets the card's sell caps, both with a floor of -1; unlike stock, it leaves every refill
     * rule alone.
     */
    private static int sellLimits(CommandContext<CommandSourceStack> ctx) {
        Shop shop = shop(ctx);
        // The chained lookup lets one null check cover both a missing shop, already reported by
        // shop(ctx), and a missing card, reported here only when the shop exists; refill, note,
        // match and weight use the same pattern.
        ShopItem item = shop == null ? null : shop.item(IntegerArgumentType.getInteger(ctx, "index"));
        if (item == null) { if (shop != null) ctx.getSource().m_81352_(tr("no_item")); return 0; }
        item.sellGlobal = IntegerArgumentType.getInteger(ctx, "global");
        item.sellPlayer = IntegerArgumentType.getInteger(ctx, "perPlayer");
        // Reset the counters so the new caps apply right away, as in `stock`.
        Shops.resetCounts(ctx.getSource().m_81377_(), shop,
                IntegerArgumentType.getInteger(ctx, "index"),
                IntegerArgumentType.getInteger(ctx, "index"));
        Shops.save(ctx.getSource().m_81377_(), shop);
        ctx.getSource().m_288197_(() -> tr("sell_limits_set"), true);
        return 1;
    }

    /** {@code /shop item <id> <index> refill <count> <rule>}. */
    private static int refill(CommandContext<CommandSourceStack> ctx) {
        // Checks run before anything is written: an unknown count token or an unparsable rule,
        // then a SAME rule on a non-player count, then a ROTATION rule on a shop that is not
        // ROTATING. For example, a SAME rule fails for sell because sell does not end in player,
        // but passes for sellplayer.
        Shop shop = shop(ctx);
        ShopItem item = shop == null ? null : shop.item(IntegerArgumentType.getInteger(ctx, "index"));
        if (item == null) { if (shop != null) ctx.getSource().m_81352_(tr("no_item")); return 0; }
        // The token is lowercased before the REFILLS check, so STOCKPLAYER is accepted and handled
        // as stockplayer.
        String c = StringArgumentType.getString(ctx, "count").toLowerCase(Locale.ROOT);
        Refill rule = Refill.parse(StringArgumentType.getString(ctx, "rule"));
        if (!REFILLS.contains(c) || rule == null) {
            ctx.getSource().m_81352_(tr("bad_refill")); return 0;
        }
        // A SAME rule is only accepted on the per-player counts.
        if (!c.endsWith("player") && rule.kind() == Refill.Kind.SAME) {
            ctx.getSource().m_81352_(tr("bad_refill")); return 0;
        }
        // A rotation refill only means anything on a ROTATING shop.
        if (rule.kind() == Refill.Kind.ROTATION && shop.kind != Shop.Kind.ROTATING) {
            ctx.getSource().m_81352_(tr("rotation_only")); return 0;
        }
        // The default branch can only be sellplayer: the REFILLS check leaves four tokens and
        // three have their own cases.
        switch (c) {
            case "stock" -> item.stockRefill = rule;
            case "stockplayer" -> item.stockPlayerRefill = rule;
            case "sell" -> item.sellRefill = rule;
            default -> item.sellPlayerRefill = rule;  // sellplayer
        }
        // Restart the card's counters under the new rule.
        Shops.resetCounts(ctx.getSource().m_81377_(), shop,
                IntegerArgumentType.getInteger(ctx, "index"),
                IntegerArgumentType.getInteger(ctx, "index"));
        Shops.save(ctx.getSource().m_81377_(), shop);
        // The reply echoes the lowercased token and rule.text(), so the admin sees the rule as
        // Refill renders it rather than as typed.
        ctx.getSource().m_288197_(() -> tr("refill_set", c, rule.text()), true);
        return 1;
    }

    /** {@code /shop set <id> rotate <rule|none>} — the shop's rotation
     *  schedule, kept per shop. */
    private static int rotate(CommandContext<CommandSourceStack> ctx) {
        Shop shop = shop(ctx);
        if (shop == null) return 0;
        String arg = StringArgumentType.getString(ctx, "rule");
        // none, in any case and with surrounding spaces, maps to Refill.NEVER without parsing; any
        // other text goes through Refill.parse and must come back fixed-time to be kept.
        Refill rule = arg.trim().equalsIgnoreCase("none") ? Refill.NEVER : Refill.parse(arg);
        // Only fixed-time schedules, or never, are accepted here.
        if (rule == null || !(rule.fixedTime() || rule.kind() == Refill.Kind.NEVER)) {
            ctx.getSource().m_81352_(tr("bad_rotate")); return 0;
        }
        shop.rotateAt = rule;
        // rotateSince moves to Shops.now() on every accepted change, none included.
        shop.rotateSince = Shops.now();
        Shops.save(ctx.getSource().m_81377_(), shop);
        // Only a fixed-time rule shows its text; Refill.NEVER is shown as none.
        ctx.getSource().m_288197_(() -> tr("rotate_set",
                rule.fixedTime() ? rule.text() : "none"), true);
        return 1;
    }

    /** {@code /shop report [days] [shop]} — totals, the cards that moved,
     *  and who sold most. Defaults to a week. */
    private static int report(CommandContext<CommandSourceStack> ctx, int asked, @Nullable String shopId) {
        CommandSourceStack src = ctx.getSource();
        // A named shop must exist before any rows are fetched; the lookup lowercases the name like
        // shop(ctx), but no_shop shows it as typed.
        Shop only = shopId == null ? null
                : Shops.ledger(src.m_81377_()).shop(shopId.toLowerCase(Locale.ROOT));
        if (shopId != null && only == null) {
            src.m_81352_(tr("no_shop", shopId));
            return 0;
        }
        // ShopReport.days turns the typed or default count into the days actually used; asked >
        // days is passed to ShopReport.build as a flag when the request was cut down.
        int days = com.tortavik.bsp_core.shop.ShopReport.days(asked);
        // The cutoff subtracts days times 86,400,000 from Shops.now(); the long literal keeps the
        // product in long arithmetic, so 30 days gives 2,592,000,000, past int's maximum of
        // 2,147,483,647. The method returns 1 without waiting on the callback.
        com.tortavik.bsp_core.shop.ShopReport.rows(src.m_81377_(),
                Shops.now() - days * 86_400_000L, rows -> {
            // A null rows list is the callback's failure signal and yields only the unreachable
            // message.
            if (rows == null) {
                src.m_81352_(tr("report_unreachable"));
                return;
            }
            var r = com.tortavik.bsp_core.shop.ShopReport.build(
                    src.m_81377_(), rows, days, asked > days, only);
            src.m_243053_(tr("report_head", days,
                    only == null ? "all shops" : only.name, r.rows()).m_130940_(ChatFormatting.GOLD));
            if (r.capped()) src.m_243053_(tr("report_capped", days).m_130940_(ChatFormatting.GRAY));
            // With NetworkStorage off, a note carries the BANK_LOG_ENTRIES setting, falling back
            // to 500 through getOr.
            if (!com.tortavik.bsp_core.storage.NetworkStorage.enabled()) {
                src.m_243053_(tr("report_local",
                        BSPConfig.getOr(BSPConfig.BANK_LOG_ENTRIES, 500)).m_130940_(ChatFormatting.GRAY));
            }
            // With no rows, the report stops after the header lines and prints no totals.
            if (r.rows() == 0) {
                src.m_243053_(tr("report_empty").m_130940_(ChatFormatting.GRAY));
                return;
            }
            // At most 10 shops are listed here and at most 5 cards below; sellers are printed in
            // full, in the order r.sellers() gives them.
            r.shops().stream().limit(10).forEach(s -> src.m_243053_(Component.m_237113_(
                    "  " + s.shopName + ": out " + com.tortavik.bsp_core.shop.ShopReport.n(s.out)
                            + ", in " + com.tortavik.bsp_core.shop.ShopReport.n(s.in)
                            + ", net " + com.tortavik.bsp_core.shop.ShopReport.n(s.net())
                            + ", items " + s.itemsSold + " sold / " + s.itemsBought + " bought"
                            + coinText(s))));
            src.m_243053_(tr("report_cards").m_130940_(ChatFormatting.YELLOW));
            r.items().stream().limit(5).forEach(it -> src.m_243053_(Component.m_237113_(
                    "  " + it.shopName + ", " + it.item + ": out "
                            + com.tortavik.bsp_core.shop.ShopReport.n(it.out)
                            + ", in " + com.tortavik.bsp_core.shop.ShopReport.n(it.in))));
            if (!r.sellers().isEmpty()) {
                src.m_243053_(tr("report_sellers").m_130940_(ChatFormatting.YELLOW));
                // A one-element array serves as the counter because the forEach lambda cannot
                // assign a local; ++rank[0] numbers the sellers 1, 2, 3 and so on.
                int[] rank = {0};
                r.sellers().forEach(s -> src.m_243053_(Component.m_237113_(
                        "  " + (++rank[0]) + ". " + s.getKey() + ": "
                                + com.tortavik.bsp_core.shop.ShopReport.n(s.getValue()))));
            }
            src.m_243053_(tr("report_total",
                    com.tortavik.bsp_core.shop.ShopReport.n(r.total().out),
                    com.tortavik.bsp_core.shop.ShopReport.n(r.total().in),
                    com.tortavik.bsp_core.shop.ShopReport.n(r.total().net()))
                    .m_130940_(ChatFormatting.GOLD));
            // The file line appears only when the built report names a non-empty file.
            if (!r.file().isEmpty()) {
                src.m_243053_(tr("report_file", r.file()).m_130940_(ChatFormatting.GRAY));
            }
        });
        return 1;
    }

    /** {@code , coins in A, coins out B} for the coins that moved, else "". */
    private static String coinText(com.tortavik.bsp_core.shop.ShopReport.Line s) {
        // Each side is included only when ShopReport.coins returns non-empty text, so a line with
        // only incoming coins gets just the coins in part, and one with neither adds nothing.
        String in = com.tortavik.bsp_core.shop.ShopReport.coins(s.coinsIn);
        String out = com.tortavik.bsp_core.shop.ShopReport.coins(s.coinsOut);
        return (in.isEmpty() ? "" : ", coins in " + in)
                + (out.isEmpty() ? "" : ", coins out " + out);
    }

    /**
     * dryRun comes from the test literal and goes straight to ShopImport.run; on success it swaps
     * import_done for import_test_ok.
     */
    private static int importFile(CommandContext<CommandSourceStack> ctx, boolean dryRun) {
        String file = StringArgumentType.getString(ctx, "file");
        com.tortavik.bsp_core.shop.ShopImport.Result r =
                com.tortavik.bsp_core.shop.ShopImport.run(ctx.getSource().m_81377_(), file, dryRun);
        CommandSourceStack src = ctx.getSource();
        // Structural failure (bad/unreadable file): a plain one-liner.
        if (!r.read() && r.reportFile().isEmpty()) {
            // A result that was not read and has no report file is treated as a structural
            // failure: only its errors are shown, one line each, and the command returns 0.
            r.errors().forEach(e -> src.m_81352_(Component.m_237113_(e)));
            return 0;
        }
        // New shops are the imported total minus those that replaced existing ids: 4 shops with 1
        // replaced reports 3 created and 1 replaced.
        int created = r.shops().size() - r.replaced().size();
        // A refused import gives only counts here; the detailed lines below follow in both cases.
        if (!r.ok()) {
            src.m_81352_(tr("import_refused", file, r.errors().size(), r.warnings().size()));
        } else {
            src.m_288197_(() -> tr(dryRun ? "import_test_ok" : "import_done",
                    file, created, r.replaced().size(), r.cards(), r.warnings().size())
                    .m_130940_(ChatFormatting.GOLD), true);
            if (!r.kept().isEmpty()) {
                // The kept names are joined with commas into one gray line, preceded by their
                // count.
                src.m_243053_(tr("import_kept", r.kept().size(), String.join(", ", r.kept()))
                        .m_130940_(ChatFormatting.GRAY));
            }
        }
        // Errors first, warnings after; both capped in chat.
        java.util.List<String> lines = new java.util.ArrayList<>(r.errors());
        // Because errors lead the combined list, 10 or more errors leave no room for any warning
        // under the cap.
        lines.addAll(r.warnings());
        // Each line is red when its text appears among the errors and yellow otherwise.
        lines.stream().limit(10).forEach(l -> src.m_243053_(Component.m_237113_("  " + l)
                .m_130940_(r.errors().contains(l) ? ChatFormatting.RED : ChatFormatting.YELLOW)));
        // Past 10 lines, one more line gives the remainder: 13 lines shows 10 and reports 3 more.
        if (lines.size() > 10) {
            src.m_243053_(tr("import_more", lines.size() - 10).m_130940_(ChatFormatting.GRAY));
        }
        if (!r.reportFile().isEmpty()) {
            src.m_243053_(tr("import_report", r.reportFile()).m_130940_(ChatFormatting.GRAY));
        }
        // The return value follows r.ok(), so a refused import returns 0 even though its details
        // were printed.
        return r.ok() ? 1 : 0;
    }

    /**
     * Passes which, file and the overwrite literal straight to ShopExport.run. On failure the
     * message key is export_ followed by r.key(), with the file as its argument.
     */
    private static int exportFile(CommandContext<CommandSourceStack> ctx, boolean overwrite) {
        com.tortavik.bsp_core.shop.ShopExport.Result r = com.tortavik.bsp_core.shop.ShopExport.run(
                ctx.getSource().m_81377_(), StringArgumentType.getString(ctx, "which"),
                StringArgumentType.getString(ctx, "file"), overwrite);
        if (r.ok()) {
            ctx.getSource().m_288197_(() -> tr("export_done",
                    r.shops(), r.cards(), r.file()).m_130940_(ChatFormatting.GOLD), true);
            return 1;
        }
        ctx.getSource().m_81352_(tr("export_" + r.key(), r.file()));
        return 0;
    }

    /** Set a shop requirement, or a card's own. */
    private static int requires(CommandContext<CommandSourceStack> ctx, boolean card) {
        Shop shop = shop(ctx);
        if (shop == null) return 0;
        // The card flag decides whether index is read at all; the shop-level requires node under
        // set carries no index argument.
        ShopItem item = card ? shop.item(IntegerArgumentType.getInteger(ctx, "index")) : null;
        if (card && item == null) { ctx.getSource().m_81352_(tr("no_item")); return 0; }
        com.tortavik.bsp_core.shop.Requirement req = com.tortavik.bsp_core.shop.Requirement
                .parse(StringArgumentType.getString(ctx, "spec"));
        // Requirement.parse returns null for text it rejects, which is answered with bad_requires
        // before anything changes.
        if (req == null) { ctx.getSource().m_81352_(tr("bad_requires")); return 0; }
        // Exactly one target is written: the card's requires or the shop's.
        if (card) item.requires = req; else shop.requires = req;
        Shops.save(ctx.getSource().m_81377_(), shop);
        ctx.getSource().m_288197_(() -> tr("requires_set", req.text()), true);
        return 1;
    }

    private static int note(CommandContext<CommandSourceStack> ctx) {
        Shop shop = shop(ctx);
        ShopItem item = shop == null ? null : shop.item(IntegerArgumentType.getInteger(ctx, "index"));
        if (item == null) { if (shop != null) ctx.getSource().m_81352_(tr("no_item")); return 0; }
        String text = StringArgumentType.getString(ctx, "text");
        // "none" clears the note.
        item.setNote(text.strip().equalsIgnoreCase("none") ? "" : text);
        Shops.save(ctx.getSource().m_81377_(), shop);
        // The reply reads item.note after setNote, using isEmpty to pick cleared or set and size()
        // as its argument, so it reports the note as stored rather than as typed.
        ctx.getSource().m_288197_(() -> tr(item.note.isEmpty()
                ? "note_cleared" : "note_set", item.note.size()), true);
        return 1;
    }

    /**
     * loose is true for the item literal and false for exact, and is stored in matchItem.
     */
    private static int match(CommandContext<CommandSourceStack> ctx, boolean loose) {
        Shop shop = shop(ctx);
        ShopItem item = shop == null ? null : shop.item(IntegerArgumentType.getInteger(ctx, "index"));
        if (item == null) { if (shop != null) ctx.getSource().m_81352_(tr("no_item")); return 0; }
        // Counters are reset only when the mode changes; repeating the current mode still saves
        // and replies but keeps the counters.
        if (item.matchItem != loose) {
            item.matchItem = loose;
            // The ruler changed: old counters were measured by it.
            Shops.resetCounts(ctx.getSource().m_81377_(), shop,
                    IntegerArgumentType.getInteger(ctx, "index"),
                    IntegerArgumentType.getInteger(ctx, "index"));
        }
        Shops.save(ctx.getSource().m_81377_(), shop);
        ctx.getSource().m_288197_(() -> tr("match_set", loose ? "item" : "exact"), true);
        return 1;
    }

    private static int weight(CommandContext<CommandSourceStack> ctx) {
        Shop shop = shop(ctx);
        ShopItem item = shop == null ? null : shop.item(IntegerArgumentType.getInteger(ctx, "index"));
        if (item == null) { if (shop != null) ctx.getSource().m_81352_(tr("no_item")); return 0; }
        // The 0 to 100 range is enforced by the argument type, so no check is needed here; no
        // counters are reset.
        item.weight = IntegerArgumentType.getInteger(ctx, "weight");
        Shops.save(ctx.getSource().m_81377_(), shop);
        ctx.getSource().m_288197_(() -> tr("weight_set", item.weight), true);
        return 1;
    }

    private static int copy(CommandContext<CommandSourceStack> ctx) {
        // The ids are passed to BspShops.copy as typed, not lowercased here, along with the name
        // and the source's m_81368_.
        String from = StringArgumentType.getString(ctx, "id");
        String to = StringArgumentType.getString(ctx, "newId");
        com.tortavik.bsp_core.api.BspShops.Answer a =
                com.tortavik.bsp_core.api.BspShops.copy(ctx.getSource().m_81377_(), from, to,
                        StringArgumentType.getString(ctx, "name"),
                        ctx.getSource().m_81368_());
        if (a.ok()) {
            // a.ids().size() - 1 is the count beyond the first id: 3 ids reports 2.
            ctx.getSource().m_288197_(() -> tr("copied", from, a.shop(), a.ids().size() - 1), true);
            return 1;
        }
        // no_shop names the source id, not_top gets its own text, taken and bad_id share bad_id,
        // and any other key falls to copy_bad_name.
        ctx.getSource().m_81352_(switch (a.key()) {
            case "no_shop" -> tr("no_shop", from);
            case "not_top" -> tr("copy_not_top");
            case "taken", "bad_id" -> tr("bad_id");
            default -> tr("copy_bad_name");
        });
        return 0;
    }

    private static int enabled(CommandContext<CommandSourceStack> ctx, boolean on) {
        Shop shop = shop(ctx);
        if (shop == null) return 0;
        // Saving is left to Shops.setEnabled, which answers saved when it succeeds; unlike flag,
        // this handler has no Shops.save call.
        String key = Shops.setEnabled(ctx.getSource().m_81377_(), shop, on);
        if (!key.equals("saved")) {
            // Anything but "saved" is the refusal's message key.
            ctx.getSource().m_81352_(tr(key));
            return 0;
        }
        ctx.getSource().m_288197_(() -> tr(on ? "enabled_on" : "enabled_off", shop.name), true);
        return 1;
    }

    private static int flag(CommandContext<CommandSourceStack> ctx, String which, boolean on) {
        Shop shop = shop(ctx);
        if (shop == null) return 0;
        // which is one of the four literals wired in tree(); remote, norepeat and broadcast have
        // cases, so the default can only be buyonly. The flag is written and saved with no counter
        // reset.
        switch (which) {
            case "remote" -> shop.remote = on;
            case "norepeat" -> shop.noRepeat = on;
            case "broadcast" -> shop.broadcast = on;
            default -> shop.buyOnly = on;
        }
        Shops.save(ctx.getSource().m_81377_(), shop);
        ctx.getSource().m_288197_(() -> tr("flag_set", which, on ? "on" : "off"), true);
        return 1;
    }

    private static int trade(CommandContext<CommandSourceStack> ctx, boolean buy, boolean test) {
        Shop shop = shop(ctx);
        // A source that is not a ServerPlayer gets 0 without a message.
        if (shop == null || !(ctx.getSource().m_81373_() instanceof ServerPlayer p)) return 0;
        int index = IntegerArgumentType.getInteger(ctx, "index");
        int lots = IntegerArgumentType.getInteger(ctx, "lots");
        // The outcome's key names the message: success shows lots, amount and pieces through
        // Bank.format, while failure shows only the key's text.
        java.util.function.Consumer<Shops.Outcome> respond = o -> {
            if (o.ok()) {
                ctx.getSource().m_288197_(() -> tr(o.key(), o.lots(),
                        Bank.format(o.amount()), Bank.format(o.pieces())).m_130940_(ChatFormatting.GOLD), false);
            } else {
                ctx.getSource().m_81352_(tr(o.key()));
            }
        };
        // Only buy can be a test run; the sell branch in tree() has no test literal and always
        // passes false. The method returns 1 once the request is handed off, whatever the outcome.
        if (buy) Shops.buy(ctx.getSource().m_81377_(), p, shop, index, lots, test, respond);
        else Shops.sell(ctx.getSource().m_81377_(), p, shop, index, lots, false, respond);
        return 1;
    }

    private static int open(CommandContext<CommandSourceStack> ctx,
                            net.minecraft.server.level.ServerPlayer target) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        Shop shop = shop(ctx);
        if (shop == null) return 0;
        // A player argument takes precedence; otherwise the source entity must be a ServerPlayer,
        // or players_only is reported.
        var p = target != null ? target
                : (ctx.getSource().m_81373_() instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null);
        if (p == null) { ctx.getSource().m_81352_(tr("players_only")); return 0; }
        // This command always passes null as the third argument.
        com.tortavik.bsp_core.shop.ShopOpener.open(p, shop, null);
        return 1;
    }
}
