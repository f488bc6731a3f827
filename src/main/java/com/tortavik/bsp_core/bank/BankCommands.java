/*
 * Builds the player /bank command tree and returns a separate admin bank subtree gated on
 * permission level 2, and turns each command into calls on Bank. Replies go back through the
 * command source as translated keys under message.bsp_core.bank. Each player handler first
 * requires the source to be a ServerPlayer and fails with players_only otherwise. Pay, log and the
 * admin give, take and set pass callbacks to Bank, so their replies are sent whenever Bank runs
 * the callback, while the command itself has already returned 1. Large pays use the PENDING map to
 * require a matching confirm within 60 seconds.
 */
package com.tortavik.bsp_core.bank;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.coin.CoinTier;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Player /bank commands (balance, pay, log, paytoggle) and the op-only admin bank subtree. */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class BankCommands {

    private BankCommands() {}

    /**
     * Log rows per page for /bank log; for example 17 rows give (17 + 8 - 1) / 8 = 3 pages.
     */
    private static final int PAGE = 8;

    /** Pending confirmations for large pays: target, amount and expiry time in ms, keyed by payer. */
    private static final Map<UUID, Object[]> PENDING = new HashMap<>();

    /**
     * Adds the player tree to the dispatcher carried by each command registration event.
     */
    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Bare /bank shows the balance, and the log page defaults to 1. The pay target is a single
     * word looked up by name through Bank.resolve, not an entity selector, and the amount must be
     * at least 1. The confirm literal routes to the same handler with confirmed set.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("bank")
                .executes(ctx -> balance(ctx.getSource()))
                .then(Commands.m_82127_("pay")
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .then(Commands.m_82129_("pieces", LongArgumentType.longArg(1))
                                        .executes(ctx -> pay(ctx, false))
                                        .then(Commands.m_82127_("confirm")
                                                .executes(ctx -> pay(ctx, true))))))
                .then(Commands.m_82127_("log")
                        .executes(ctx -> log(ctx.getSource(), 1))
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                                .executes(ctx -> log(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "page")))))
                .then(Commands.m_82127_("paytoggle").executes(ctx -> payToggle(ctx.getSource())))
        );
    }

    /**
     * Returned unregistered for the caller to attach. Targets are entity selectors that resolve to
     * one player. Give and take need at least 1 piece, set accepts 0, and boxlapse takes 0 to 3650
     * days.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> admin() {
        return Commands.m_82127_("bank")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("give").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("pieces", LongArgumentType.longArg(1))
                                .executes(ctx -> adminMove(ctx, 1)))))
                .then(Commands.m_82127_("take").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("pieces", LongArgumentType.longArg(1))
                                .executes(ctx -> adminMove(ctx, -1)))))
                .then(Commands.m_82127_("set").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("pieces", LongArgumentType.longArg(0))
                                .executes(BankCommands::adminSet))))
                .then(Commands.m_82127_("boxlapse").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("days", IntegerArgumentType.integer(0, 3650))
                                .executes(ctx -> {
                                    ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                    int d = IntegerArgumentType.getInteger(ctx, "days");
                                    BankAccount a = Bank.account(ctx.getSource().m_81377_(), target.m_20148_());
                                    // With no slots, the expiry written below would have no box to
                                    // act on.
                                    if (a.boxSlots <= 0) a.boxSlots = 6; // give them a box so the lapse has something to expire
                                    // Puts the expiry d days in the past plus one second: d = 0
                                    // expires one second from now, and d = 2 lapsed two days minus
                                    // one second ago. Multiplying by a long literal keeps the
                                    // product from overflowing int.
                                    a.boxUntilMs = System.currentTimeMillis() - d * 86400000L + 1000L;
                                    DepositBox.saved(ctx.getSource().m_81377_(), target.m_20148_());
                                    // The true flag also relays the message to other operators, as
                                    // in every admin reply here.
                                    ctx.getSource().m_288197_(() -> tr("boxlapse",
                                            target.m_36316_().getName(), d), true);
                                    return 1;
                                }))))
                .then(Commands.m_82127_("remote")
                        .then(Commands.m_82127_("reset").executes(ctx -> {
                            int names = Bank.resetRemoteAll(ctx.getSource().m_81377_());
                            ctx.getSource().m_288197_(() -> tr("remote_reset", names), true);
                            return 1;
                        }))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82127_("on").executes(ctx -> adminRemote(ctx, true)))
                                .then(Commands.m_82127_("off").executes(ctx -> adminRemote(ctx, false)))
                                .then(Commands.m_82127_("market")
                                        .then(Commands.m_82127_("on").executes(ctx -> adminMarket(ctx, true)))
                                        .then(Commands.m_82127_("off").executes(ctx -> adminMarket(ctx, false))))));
    }

    /**
     * Null when the command comes from the console or a non-player entity.
     */
    private static ServerPlayer player(CommandSourceStack src) {
        return src.m_81373_() instanceof ServerPlayer p ? p : null;
    }

    /**
     * Prefixes the key, so tr("balance", x) resolves message.bsp_core.bank.balance with x as its
     * argument.
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.m_237110_("message.bsp_core.bank." + key, args);
    }

    /**
     * Sends the gold balance, then the nonzero coin counts per tier or no_coins, then a refusing
     * notice if incoming pays are off, and finally calls Bank.refresh for the player.
     */
    private static int balance(CommandSourceStack src) {
        ServerPlayer p = player(src);
        if (p == null) { src.m_81352_(tr("players_only")); return 0; }
        var a = Bank.account(src.m_81377_(), p.m_20148_());
        src.m_288197_(() -> tr("balance", Bank.format(a.pieces)).m_130940_(ChatFormatting.GOLD), false);
        StringBuilder coins = new StringBuilder();
        for (CoinTier t : CoinTier.values()) {
            // The separator is added only when the builder already holds text; for example 3 of
            // one tier and 1 of another give "3 A, 1 C" with no leading comma.
            if (a.coins(t) > 0) coins.append(coins.length() > 0 ? ", " : "").append(a.coins(t)).append(' ')
                    .append(Bank.tierName(t));
        }
        src.m_288197_(() -> coins.length() == 0 ? tr("no_coins") : tr("coins", coins.toString()), false);
        if (!a.acceptPay) src.m_288197_(() -> tr("refusing"), false);
        Bank.refresh(src.m_81377_(), p.m_20148_());
        return 1;
    }

    /**
     * Both the lookup and the transfer run through callbacks, so an unknown name or a failed
     * transfer shows only as an error message while the command still returns 1.
     */
    private static int pay(CommandContext<CommandSourceStack> ctx, boolean confirmed) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) { src.m_81352_(tr("players_only")); return 0; }
        String name = StringArgumentType.getString(ctx, "player");
        long amount = LongArgumentType.getLong(ctx, "pieces");
        Bank.resolve(src.m_81377_(), name, hit -> {
            if (hit == null) { src.m_81352_(tr("no_player", name)); return; }
            // Pays at or above the threshold take two steps; with the default 1000, paying 1000
            // asks first and paying 999 goes straight through. Below the threshold the confirm
            // literal changes nothing.
            long threshold = BSPConfig.getOr(BSPConfig.BANK_PAY_CONFIRM, 1000);
            if (amount >= threshold && !confirmed) {
                // Overwrites any earlier pending pay of this payer, so only the latest request can
                // be confirmed. The entry holds the resolved target id, the amount and an expiry
                // 60 s ahead.
                PENDING.put(p.m_20148_(), new Object[]{hit.getKey(), amount, System.currentTimeMillis() + 60_000L});
                src.m_288197_(() -> tr("confirm", Bank.format(amount), hit.getValue(), name, amount), false);
                return;
            }
            if (amount >= threshold) { // re-sent /bank pay ... confirm must match a live pending pay
                // Removing before the check means any confirm uses up the entry even when it
                // doesn't match, so a wrong or late confirm needs a new request.
                Object[] pending = PENDING.remove(p.m_20148_());
                if (pending == null || !pending[0].equals(hit.getKey()) || (long) pending[1] != amount
                        || (long) pending[2] < System.currentTimeMillis()) {
                    src.m_81352_(tr("confirm_first"));
                    return;
                }
            }
            // On failure, the result's key selects the error message, which receives the target's
            // display name.
            Bank.transfer(src.m_81377_(), p.m_20148_(), hit.getKey(), amount, r -> {
                if (r.ok()) src.m_288197_(() -> tr("paid", Bank.format(amount), hit.getValue(),
                        Bank.format(r.pieces())).m_130940_(ChatFormatting.GOLD), false);
                else src.m_81352_(tr(r.key(), hit.getValue()));
            });
        });
        return 1;
    }

    private static int log(CommandSourceStack src, int page) {
        ServerPlayer p = player(src);
        if (p == null) { src.m_81352_(tr("players_only")); return 0; }
        Bank.log(src.m_81377_(), p.m_20148_(), list -> {
            if (list.isEmpty()) { src.m_288197_(() -> tr("log_empty"), false); return; }
            // Ceiling division, so a partly filled last page still counts.
            int pages = (list.size() + PAGE - 1) / PAGE;
            // A page past the end shows the last one, so page 5 of 3 shows page 3. The argument's
            // minimum of 1 and the empty check above keep pg at 1 or more.
            int pg = Math.min(page, pages);
            src.m_288197_(() -> tr("log_head", pg, pages).m_130940_(ChatFormatting.GOLD), false);
            SimpleDateFormat f = new SimpleDateFormat("d MMM HH:mm", Locale.ROOT);
            // For 17 rows on page 3 this takes indices 16 up to 17, one row.
            List<BankTransaction> slice = list.subList((pg - 1) * PAGE,
                    Math.min(list.size(), pg * PAGE));
            for (var t : slice) {
                // Shows the size with an explicit sign, for example -250 becomes "-" followed by
                // the formatted 250. A zero amount leaves the part empty.
                String amount = t.pieces() != 0
                        ? (t.pieces() > 0 ? "+" : "-") + Bank.format(Math.abs(t.pieces())) : "";
                // Only a tier index of 0 or more with a nonzero count adds a coin part. Negative
                // counts get no plus because the number prints its own minus.
                String coins = t.coinTier() >= 0 && t.coinCount() != 0
                        ? (t.coinCount() > 0 ? " +" : " ") + t.coinCount() + " "
                        + Bank.tierName(CoinTier.values()[t.coinTier()])
                        : "";
                String line = f.format(new Date(t.ms()))
                        + "  " + t.type().name().toLowerCase(Locale.ROOT)
                        + "  " + t.with()
                        + (t.detail().isEmpty() ? "" : ", " + t.detail())
                        + "  " + amount + coins;
                // Red for debits, green for credits, and grey when pieces are zero, so coin-only
                // rows show grey.
                src.m_288197_(() -> Component.m_237113_(line).m_130940_(t.pieces() < 0 ? ChatFormatting.RED
                        : t.pieces() > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY), false);
            }
        });
        return 1;
    }

    private static int payToggle(CommandSourceStack src) {
        ServerPlayer p = player(src);
        if (p == null) { src.m_81352_(tr("players_only")); return 0; }
        // Flips the stored flag and writes the result back through Bank, so the reply always shows
        // the new state.
        boolean now = !Bank.account(src.m_81377_(), p.m_20148_()).acceptPay;
        Bank.setAcceptPay(src.m_81377_(), p.m_20148_(), now);
        src.m_288197_(() -> tr(now ? "accepting" : "refusing"), false);
        return 1;
    }

    /**
     * The sign chooses give or take. Both record an ADMIN transaction carrying the source's name
     * and a "given" or "taken" detail, and share one callback that reports the resulting pieces or
     * the failure key with the target's name.
     */
    private static int adminMove(CommandContext<CommandSourceStack> ctx, int sign)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        long amount = LongArgumentType.getLong(ctx, "pieces");
        String admin = src.m_81368_();
        Consumer<BankResult> then = r -> {
            if (r.ok()) src.m_288197_(() -> tr("admin_done", target.m_36316_().getName(),
                    Bank.format(r.pieces())), true);
            else src.m_81352_(tr(r.key(), target.m_36316_().getName()));
        };
        if (sign > 0) Bank.give(src.m_81377_(), target.m_20148_(), amount,
                BankTransaction.Type.ADMIN, admin, "given", then);
        else Bank.take(src.m_81377_(), target.m_20148_(), amount,
                BankTransaction.Type.ADMIN, admin, "taken", then);
        return 1;
    }

    /**
     * Sets an exact balance (0 allowed) and passes the source's name to Bank. It replies in the
     * same way as adminMove.
     */
    private static int adminSet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        long amount = LongArgumentType.getLong(ctx, "pieces");
        Bank.set(src.m_81377_(), target.m_20148_(), amount, src.m_81368_(), r -> {
            if (r.ok()) src.m_288197_(() -> tr("admin_done", target.m_36316_().getName(),
                    Bank.format(r.pieces())), true);
            else src.m_81352_(tr(r.key(), target.m_36316_().getName()));
        });
        return 1;
    }

    /**
     * Switches the target's remote shop access on or off through Bank and tells operators the new
     * state.
     */
    private static int adminRemote(CommandContext<CommandSourceStack> ctx, boolean on)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        Bank.setRemoteShops(src.m_81377_(), target.m_20148_(), on);
        src.m_288197_(() -> tr(on ? "remote_on" : "remote_off",
                target.m_36316_().getName()), true);
        return 1;
    }

    /**
     * Same pattern as adminRemote, but for the separate remote market flag.
     */
    private static int adminMarket(CommandContext<CommandSourceStack> ctx, boolean on)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        Bank.setRemoteMarket(src.m_81377_(), target.m_20148_(), on);
        src.m_288197_(() -> tr(on ? "market_on" : "market_off",
                target.m_36316_().getName()), true);
        return 1;
    }
}
