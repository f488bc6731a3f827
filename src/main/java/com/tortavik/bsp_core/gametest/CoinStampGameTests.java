package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.coin.CoinFactoryBlock;
import com.tortavik.bsp_core.coin.CoinFactoryBlockEntity;
import com.tortavik.bsp_core.coin.CoinFactoryMenu;
import com.tortavik.bsp_core.coin.CoinStamp;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.coin.CoinWallet;
import com.tortavik.bsp_core.coin.ShatterCoinItem;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.team.Team;
import com.tortavik.bsp_core.team.Teams;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TeamSurcharge;
import com.tortavik.bsp_core.totem.TotemMint;
import com.tortavik.bsp_core.totem.TotemUpgrades;
import com.tortavik.bsp_core.vault.VaultLedger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The team stamp on Shatter coins, proven in game:
 * <ul>
 *   <li>the Coin Press stamps what it presses with the owner's team;</li>
 *   <li>the Shatter Totem takes coins according to their stamp and whose totem it is;</li>
 *   <li>the bank keeps what people deposit with their stamps, and hands back this team's coins first;</li>
 *   <li>change carries the stamp of the coin it broke, and new coins take the player's team;</li>
 *   <li>a broken Vault gives its coins back with their stamps;</li>
 *   <li>re-pressing and a renamed team keep stamping for the owner's team.</li>
 * </ul>
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class CoinStampGameTests {

    private static final String EMPTY = "empty";
    private static final String BATCH = "coin_stamp";

    // -- helpers ----------------------------------------------------------------------------------

    /** A spawned survival-mode player. */
    private static ServerPlayer survivor(GameTestHelper h) {
        return MockPlayers.serverPlayer(h, GameType.SURVIVAL);
    }

    /** Forms a real Team between the given players. */
    private static Team team(final GameTestHelper h, final ServerPlayer leader, final ServerPlayer... mates) {
        // The name is made from the clock so teams formed in one run differ. nanoTime % 1e9 has at
        // most six base-36 digits, e.g. 123456789 gives "21i3v9" and the name "Stamp 21i3v9". The
        // substring still keeps any name to at most 16 characters.
        String n = "Stamp " + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
        h.m_246336_(Teams.create(leader, n.substring(0, Math.min(16, n.length())), ChatFormatting.AQUA).ok(),
                "a team is made");
        for (ServerPlayer m : mates) {
            h.m_246336_(Teams.invite(leader, m).ok() && Teams.accept(m).ok(), "a mate joins");
        }
        // The team is looked up again from the server so the returned Team includes the mates who
        // joined.
        return Teams.teamOf(h.m_177100_().m_7654_(), leader.m_20148_());
    }

    private static void disband(final ServerPlayer leader) {
        // Only disbands while the leader is still in a team. Finally blocks can then call it even
        // after the body has already disbanded.
        if (Teams.teamOf(leader.f_8924_, leader.m_20148_()) != null) {
            Teams.disband(leader);
        }
    }

    /** Coins of the tier pressed by a team. */
    private static ItemStack coins(final CoinTier tier, final int n, final Team team) {
        // A null team stamps coins as pressed outside a team ("none"). That differs from a bare
        // ItemStack, which carries no stamp at all.
        return CoinStamp.stamp(new ItemStack(tier.coin(), n), team);
    }

    /** Coins pressed outside a team. */
    private static ItemStack outsideCoins(final CoinTier tier, final int n) {
        return CoinStamp.stamp(new ItemStack(tier.coin(), n), null);
    }

    private static ShatterTotemBlockEntity totem(final GameTestHelper h, final BlockPos pos, final ServerPlayer owner) {
        h.m_177245_(pos, ModBlocks.SHATTER_TOTEM.get());
        ShatterTotemBlockEntity be = (ShatterTotemBlockEntity) h.m_177347_(pos);
        be.loadFromStack(TotemMint.fresh(owner));
        return be;
    }

    /** Removes the totem block and forgets its id in the ledger. */
    private static void remove(final GameTestHelper h, final ShatterTotemBlockEntity be) {
        // The id is read before the block is cleared, so the ledger entry is forgotten even when
        // the block entity was already removed.
        UUID id = be.totemId();
        if (!be.m_58901_()) {
            be.setOwner(null);
            h.m_177100_().m_7731_(be.m_58899_(), Blocks.f_50016_.m_49966_(), 3);
        }
        if (id != null) {
            TotemLedger.get(h.m_177100_().m_7654_()).forget(id);
        }
    }

    /** Gives the player bank funds covering the team surcharge, so the tests below are about coins alone. */
    private static void fundSurcharge(final GameTestHelper h, final ServerPlayer p, final TotemUpgrades.Price price) {
        // The bank is given at least 1, even when the computed surcharge is zero.
        long fee = TeamSurcharge.pieces(price, 100, TeamSurcharge.perCopper());
        Bank.give(h.m_177100_().m_7654_(), p.m_20148_(), Math.max(1, fee), BankTransaction.Type.ADMIN, "test",
                "test funds", r -> {
                });
    }

    /** The translatable key of a component, or its string otherwise. */
    private static String key(Component c) {
        // A null component becomes "null" and a non-translatable one its string form. Comparing
        // either with a key simply fails.
        return c != null && c.m_214077_() instanceof TranslatableContents tc ? tc.m_237508_() : String.valueOf(c);
    }

    /** Inventory coins of the tier whose stamp {@code stamp} accepts. */
    private static int count(final ServerPlayer p, final CoinTier tier, final Predicate<String> stamp) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack st = p.m_150109_().m_8020_(i);
            // Matches the tier's item first, then the stamp. The predicate gets null for clean
            // coins, "none" for coins pressed outside a team and the team id otherwise.
            if (st.m_150930_(tier.coin()) && stamp.test(CoinStamp.of(st))) {
                n += st.m_41613_();
            }
        }
        return n;
    }

    // -- the Coin Press ----------------------------------------------------------------------------

    /** One full press cycle: fill the pool, load a blank, run the clock. */
    private static void press(final CoinFactoryBlockEntity slice) {
        CoinTier tier = CoinTier.COPPER;
        // Tops the pool up until it holds one Copper coin's energy. The 1000-call cap ends the
        // loop even if the pool never fills.
        for (int i = 0; i < 1000 && slice.poolStored() < tier.energyPerCoin(); i++) {
            slice.poolReceive(Integer.MAX_VALUE, false);
        }
        // Slot 0 is the input lane and slot 1 the tray. setStackInSlot replaces whatever blank was
        // there.
        slice.getItems().setStackInSlot(0, new ItemStack(ModItems.BLANKS.get(tier).get()));
        long t0 = System.currentTimeMillis();
        // Times are passed in rather than waited for. The first call starts the job at t0, and the
        // second lands 1000 ms past the press time so the job is surely done.
        slice.advance(t0);
        slice.advance(t0 + tier.pressMillis() + 1000);
    }

    /**
     * A pressed coin carries its owner's team. After the team disbands the press waits until the
     * team's coin is taken from the tray, then stamps its coins as pressed outside a team.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 200)
    public void pressed_coins_carry_the_owners_team_and_change_with_it(final GameTestHelper h) {
        ServerPlayer a = survivor(h);
        ServerPlayer b = survivor(h);
        BlockPos c = new BlockPos(4, 1, 3);
        try {
            Team t = team(h, a, b);
            h.m_177252_(c, ModBlocks.COIN_FACTORY.get().m_49966_().m_61124_(CoinFactoryBlock.FACING, Direction.NORTH));
            h.m_177245_(c.m_122019_(), ModBlocks.FACTORY_FRAME.get());
            h.m_177245_(c.m_122020_(2), ModBlocks.FACTORY_BLANK_HATCH.get());
            h.m_177245_(c.m_7494_(), ModBlocks.FACTORY_FRAME.get());
            h.m_177245_(c.m_7494_().m_122019_(), ModBlocks.FACTORY_PRESS.get());
            h.m_177245_(c.m_7494_().m_122020_(2), ModBlocks.FACTORY_POWER_PORT.get());
            CoinFactoryBlockEntity slice = (CoinFactoryBlockEntity) h.m_177347_(c);
            slice.setOwner(a);
            slice.checkStructure();
            h.m_246336_(slice.isFormed(), "the slice is formed");

            press(slice);
            ItemStack tray = slice.getItems().getStackInSlot(1);
            h.m_246336_(tray.m_41613_() == 1 && t.id.toString().equals(CoinStamp.of(tray)) && t.name.equals(CoinStamp.teamName(tray)),
                    "the coin is stamped with the owner's team, got " + tray.m_41783_());
            List<Component> tip = new ArrayList<>();
            tray.m_41720_().m_7373_(tray, null, tip, TooltipFlag.f_256752_);
            h.m_246336_(tip.stream().anyMatch(l -> key(l).equals("tooltip.bsp_core.coin.team")),
                    "the tooltip names the team: " + tip);

            // the team disbands while its coin sits in the tray
            disband(a);
            press(slice);
            // The second press leaves the tray at exactly one coin: the team's coin, which an
            // outside-team coin cannot join.
            h.m_246336_(slice.getItems().getStackInSlot(1).m_41613_() == 1 && slice.stateCode() == 6,
                    "the press waits for the team's coin to be taken: state " + slice.stateCode());

            // once taken, the press stamps its coins as pressed outside a team
            slice.getItems().setStackInSlot(1, ItemStack.f_41583_);
            press(slice);
            tray = slice.getItems().getStackInSlot(1);
            h.m_246336_(tray.m_41613_() >= 1 && "none".equals(CoinStamp.of(tray)),
                    "pressed outside a team now, got " + tray.m_41783_());
            tip.clear();
            tray.m_41720_().m_7373_(tray, null, tip, TooltipFlag.f_256752_);
            h.m_246336_(tip.stream().anyMatch(l -> key(l).equals("tooltip.bsp_core.coin.no_team")),
                    "the tooltip says outside a team: " + tip);

            // differently stamped coins do not stack
            h.m_277053_(ItemStack.m_150942_(tray, coins(CoinTier.COPPER, 1, t)),
                    "differently stamped coins do not stack");
        } finally {
            // Clean-up runs in finally so a failed check leaves no block or team behind for the
            // next tests in the batch.
            h.m_177245_(c, Blocks.f_50016_);
            disband(a);
        }
        h.m_177412_();
    }

    // -- the Shatter Totem -------------------------------------------------------------------------

    /**
     * On a teammate's totem only the team's coins or clean ones pay; coins pressed outside the team
     * are left in the inventory.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_teammates_totem_takes_only_this_teams_or_clean_coins(final GameTestHelper h) {
        ServerPlayer a = survivor(h);
        ServerPlayer b = survivor(h);
        ShatterTotemBlockEntity be = null;
        try {
            Team t = team(h, a, b); // the totem belongs to a, b is the teammate feeding it
            be = totem(h, new BlockPos(3, 1, 3), a);
            TotemUpgrades.Price price = TotemUpgrades.gatePrice(0); // the Tier I to II gate: Copper coins
            h.m_246336_(price != null && price.coin() == CoinTier.COPPER, "Tier I to II costs Copper coins");
            int need = price.coins();

            // Three times the gate's xp, so xp never decides whether the purchase goes through.
            b.m_6749_(price.xp() * 3);
            fundSurcharge(h, b, price);
            b.m_150109_().m_36054_(outsideCoins(CoinTier.COPPER, need)); // only coins that cannot pay

            // the reason given is the coins' stamp
            CoinStamp.Purse purse = CoinStamp.forTotem(b.f_8924_, b.m_20148_(), a.m_20148_());
            Component why = TotemUpgrades.whyNotGate(0, b, purse);
            h.m_246336_(key(why).equals("gui.bsp_core.tree.why.stamp"), "the reason names coins pressed outside the team, got " + key(why));

            // nothing usable: the tier stays, the coins stay
            be.tryBuy(b, -1);
            h.m_246336_(be.getTier() == 0 && count(b, CoinTier.COPPER, s -> true) == need, "nothing is bought or taken");

            // a client-side copy of the totem judges coins the same way
            ShatterTotemBlockEntity cb = new ShatterTotemBlockEntity(be.m_58899_(), be.m_58900_());
            cb.m_142466_(be.m_5995_());
            h.m_246336_(!cb.clientPurse(b.m_20148_()).usable(outsideCoins(CoinTier.COPPER, 1))
                            && cb.clientPurse(b.m_20148_()).usable(coins(CoinTier.COPPER, 1, t))
                            && cb.clientPurse(a.m_20148_()).usable(outsideCoins(CoinTier.COPPER, 1)),
                    "the client's purse: the owner pays with any coin, a teammate only with the team's");

            // team coins and clean coins pay
            b.m_150109_().m_36054_(coins(CoinTier.COPPER, need - 1, t));
            b.m_150109_().m_36054_(new ItemStack(CoinTier.COPPER.coin(), 1));
            be.tryBuy(b, -1);
            h.m_246336_(be.getTier() == 1, "the team's and clean coins pay, tier " + be.getTier());
            // The second predicate also counts clean (null) coins, so it confirms no clean coin
            // was left over either.
            h.m_246336_(count(b, CoinTier.COPPER, given -> "none".equals(given)) == need
                            && count(b, CoinTier.COPPER, s -> !"none".equals(s)) == 0,
                    "only the team's and clean coins were taken; the others are still there");
        } finally {
            if (be != null) {
                remove(h, be);
            }
            disband(a);
        }
        h.m_177412_();
    }

    /** On a player's own totem any coin works, and coins from outside the team are spent first. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void own_totem_takes_any_coins_spending_those_from_outside_the_team_first(final GameTestHelper h) {
        ServerPlayer a = survivor(h);
        ServerPlayer b = survivor(h);
        ServerPlayer x = survivor(h);
        ServerPlayer y = survivor(h);
        ShatterTotemBlockEntity be = null;
        try {
            Team t = team(h, a, b);
            Team other = team(h, x, y);
            be = totem(h, new BlockPos(3, 1, 3), a);
            TotemUpgrades.Price price = TotemUpgrades.gatePrice(0);
            int need = price.coins();
            a.m_6749_(price.xp() * 3);
            fundSurcharge(h, a, price);
            // clean, own team's, another team's and outside coins — in that slot order
            a.m_150109_().m_6836_(0, new ItemStack(CoinTier.COPPER.coin(), need)); // clean
            a.m_150109_().m_6836_(1, coins(CoinTier.COPPER, need, t)); // own team
            a.m_150109_().m_6836_(2, coins(CoinTier.COPPER, 1, other)); // another team
            a.m_150109_().m_6836_(3, outsideCoins(CoinTier.COPPER, need - 1));
            h.m_246336_(TotemUpgrades.whyNotGate(0, a, CoinStamp.forTotem(a.f_8924_, a.m_20148_(), a.m_20148_())) == null,
                    "any coins pay on your own totem");

            be.tryBuy(a, -1);
            h.m_246336_(be.getTier() == 1, "raised, tier " + be.getTier());
            // The s != null guard keeps clean coins out of this count. CoinStamp.of gives null for
            // them, and every predicate passed to count must handle that.
            h.m_246336_(count(a, CoinTier.COPPER, s -> s != null && !s.equals(t.id.toString())) == 0,
                    "the other team's and outside coins went first");
            h.m_246336_(count(a, CoinTier.COPPER, s -> t.id.toString().equals(s)) == need
                            && count(a, CoinTier.COPPER, s -> s == null) == need,
                    "the team's and clean coins are all still there");
        } finally {
            if (be != null) {
                remove(h, be);
            }
            disband(a);
            disband(x);
        }
        h.m_177412_();
    }

    // -- the bank ----------------------------------------------------------------------------------

    /** The bank records deposited coins by stamp; withdrawals hand back this team's coins first. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_bank_keeps_coin_stamps_and_hands_back_this_teams_first(final GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer a = survivor(h);
        ServerPlayer b = survivor(h);
        CoinTier tier = CoinTier.DIAMOND;
        try {
            Team t = team(h, a, b);
            // Five coins: 2 outside a team, 1 clean, 2 of the team. Clean coins get no entry in
            // the stamp breakdown, so only the team id and "none" appear there, with 2 each.
            a.m_150109_().m_6836_(0, outsideCoins(tier, 2));
            a.m_150109_().m_6836_(1, new ItemStack(tier.coin(), 1));
            a.m_150109_().m_6836_(2, coins(tier, 2, t));
            // A one-element array, because the callback lambdas may only capture effectively final
            // locals. It is reused for every bank call below.
            boolean[] ok = new boolean[1];
            Bank.depositCoins(server, a, tier, 5, false, r -> ok[0] = r.ok());
            BankAccount account = Bank.account(server, a.m_20148_());
            h.m_246336_(ok[0] && count(a, tier, s -> true) == 0 && account.coins(tier) == 5, "five Diamond coins banked");
            h.m_246336_(account.stamps.get(t.id.toString()).counts[tier.ordinal()] == 2
                            && account.stamps.get("none").counts[tier.ordinal()] == 2,
                    "the bank knows two are the team's and two outside a team");

            // the breakdown is saved with the account
            BankAccount saved =
                    BankAccount.load(account.save());
            h.m_246336_(saved.stamps.get(t.id.toString()).counts[tier.ordinal()] == 2,
                    "the stamps are saved with the account");

            // this team's first, then the rest
            Bank.withdrawCoins(server, a, tier, 3, r -> ok[0] = r.ok());
            h.m_246336_(ok[0] && count(a, tier, s -> t.id.toString().equals(s)) == 2
                            && count(a, tier, s -> s == null) == 1
                            && count(a, tier, given -> "none".equals(given)) == 0,
                    "three out: the team's two, then the clean one");
            Bank.withdrawCoins(server, a, tier, 2, r -> ok[0] = r.ok());
            h.m_246336_(ok[0] && count(a, tier, given -> "none".equals(given)) == 2
                            && account.coins(tier) == 0 && account.stamps.isEmpty(),
                    "the last two come back still stamped outside a team, and the bank's breakdown is empty");
        } finally {
            a.m_150109_().m_6211_();
            disband(a);
        }
        h.m_177412_();
    }

    // -- change and wallets ------------------------------------------------------------------------

    /** Change keeps the stamp of the coin broken for it, and a coin given to a team member takes the team's stamp. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void change_keeps_the_broken_coins_stamp_and_new_coins_take_the_players_team(final GameTestHelper h) {
        ServerPlayer a = survivor(h);
        ServerPlayer b = survivor(h);
        try {
            CoinTier big = CoinTier.GOLD;
            // Paying 1 with a single Gold coin breaks it; if Gold were worth 100, the change would
            // be worth 99.
            int value = big.value();
            h.m_246336_(value > 1, "a Gold coin is worth more than a Copper one");
            a.m_150109_().m_6836_(0, outsideCoins(big, 1));
            h.m_246336_(CoinWallet.pay(a, 1), "paid 1 with a Gold coin");
            // the change for the rest keeps the broken coin's stamp
            int change = 0;
            for (int i = 0; i < a.m_150109_().m_6643_(); i++) {
                ItemStack st = a.m_150109_().m_8020_(i);
                // Every Shatter coin is counted whatever its tier, since change may come in
                // several tiers. Their values are summed.
                if (st.m_41720_() instanceof ShatterCoinItem coin) {
                    h.m_246336_("none".equals(CoinStamp.of(st)),
                            "change carries the broken coin's stamp, got " + st.m_41783_());
                    change += coin.tier.value() * st.m_41613_();
                }
            }
            h.m_246336_(change == value - 1, "the change is worth " + (value - 1) + ", got " + change);

            // a coin given to a team member is stamped for the team
            a.m_150109_().m_6211_();
            Team t = team(h, a, b);
            // Giving exactly one Gold coin's value should yield one Gold coin stamped for the
            // team.
            CoinWallet.give(a, value);
            h.m_246336_(count(a, big, s -> t.id.toString().equals(s)) == 1,
                    "a new coin given to a team member is stamped for the team");
        } finally {
            a.m_150109_().m_6211_();
            disband(a);
        }
        h.m_177412_();
    }

    /** A broken Vault's coins are given back once, stamped ones with their stamp and the rest clean. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_broken_vaults_coins_go_back_with_their_stamps(final GameTestHelper h) {
        VaultLedger ledger = VaultLedger.get(h.m_177100_().m_7654_());
        UUID owner = UUID.randomUUID();
        // The counts are totals that include the stamped stacks. Here 3 Copper in all with 2
        // stamped outside a team, so the clean remainder handed back is 3 - 2 = 1.
        int[] counts = new int[CoinTier.values().length];
        counts[CoinTier.COPPER.ordinal()] = 3;
        ledger.addRecovered(owner, 0, counts, List.of(outsideCoins(CoinTier.COPPER, 2)));
        List<ItemStack> back = ledger.takeRecoveredStacks(owner, 0);
        int none = 0;
        int clean = 0;
        for (ItemStack st : back) {
            if ("none".equals(CoinStamp.of(st))) {
                none += st.m_41613_();
            } else if (CoinStamp.of(st) == null) {
                clean += st.m_41613_();
            }
        }
        h.m_246336_(none == 2 && clean == 1, "two stamped and one clean, got " + none + " and " + clean);
        // A second take for the same owner must come back empty.
        h.m_246336_(ledger.takeRecoveredStacks(owner, 0).isEmpty(), "taken once");
        h.m_177412_();
    }

    // -- re-pressing and renames -------------------------------------------------------------------

    /** Builds and forms a Coin Factory slice owned by the given player. */
    private static CoinFactoryBlockEntity slice(final GameTestHelper h, final BlockPos c, final ServerPlayer a) {
        h.m_177252_(c, ModBlocks.COIN_FACTORY.get().m_49966_().m_61124_(CoinFactoryBlock.FACING, Direction.NORTH));
        h.m_177245_(c.m_122019_(), ModBlocks.FACTORY_FRAME.get());
        h.m_177245_(c.m_122020_(2), ModBlocks.FACTORY_BLANK_HATCH.get());
        h.m_177245_(c.m_7494_(), ModBlocks.FACTORY_FRAME.get());
        h.m_177245_(c.m_7494_().m_122019_(), ModBlocks.FACTORY_PRESS.get());
        h.m_177245_(c.m_7494_().m_122020_(2), ModBlocks.FACTORY_POWER_PORT.get());
        CoinFactoryBlockEntity f = (CoinFactoryBlockEntity) h.m_177347_(c);
        f.setOwner(a);
        f.checkStructure();
        h.m_246336_(f.isFormed(), "the slice is formed");
        return f;
    }

    /**
     * Re-pressing a coin stamped elsewhere takes half the time and RF of a press, and the
     * re-pressed coin is stamped with the owner's team.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 200)
    public void re_pressing_takes_half_the_time_and_rf_and_stamps_for_the_owners_team(final GameTestHelper h) {
        ServerPlayer a = survivor(h);
        ServerPlayer b = survivor(h);
        ServerPlayer x = survivor(h); // another team
        ServerPlayer y = survivor(h);
        BlockPos c = new BlockPos(4, 1, 3);
        try {
            Team t = team(h, a, b);
            Team other = team(h, x, y);
            CoinFactoryBlockEntity f = slice(h, c, a);
            ItemStackHandler items = f.getItems();
            CoinTier tier = CoinTier.GOLD;

            // the lane refuses clean coins and the team's own, and takes another team's
            h.m_246336_(items.insertItem(0, new ItemStack(tier.coin(), 1), true).m_41613_() == 1,
                    "a coin with no stamp is refused");
            h.m_246336_(items.insertItem(0, coins(tier, 1, t), true).m_41613_() == 1,
                    "a coin pressed for the team is refused");
            h.m_246336_(items.insertItem(0, coins(tier, 1, other), true).m_41619_(),
                    "another team's coin is taken");

            // coins pressed outside a team go in too
            h.m_246336_(items.insertItem(0, outsideCoins(tier, 2), false).m_41619_(),
                    "coins pressed outside a team are taken");

            // fill the pool and start a re-press
            for (int i = 0; i < 1000 && f.poolStored() < tier.energyPerCoin(); i++) {
                f.poolReceive(Integer.MAX_VALUE, false);
            }
            int before = f.poolStored();
            long t0 = System.currentTimeMillis();
            // Two calls one millisecond apart let the job start, and the pool is read only after
            // both.
            f.advance(t0 - 1);
            f.advance(t0);
            // The re-press costs energyPerCoin / 2 in integer division, so an odd cost rounds
            // down.
            h.m_246336_(f.isRepressing() && f.getJobTier() == tier
                            && before - f.poolStored() == tier.energyPerCoin() / 2,
                    "a re-press starts and takes half the RF: "
                            + (before - f.poolStored()) + " of " + tier.energyPerCoin());
            // A re-press takes half of pressMillis, so a quarter of pressMillis is half its
            // progress. The 0.01 tolerance absorbs the integer division and float rounding.
            f.advance(t0 + tier.pressMillis() / 4); // a quarter of a Gold press is half a re-press
            h.m_246336_(Math.abs(f.progressFraction() - 0.5f) < 0.01f,
                    "a quarter of a press's time is half a re-press, got " + f.progressFraction());
            // Half the press time plus a 1000 ms margin finishes the re-press.
            f.advance(t0 + tier.pressMillis() / 2 + 1000);
            ItemStack tray = f.getItems().getStackInSlot(1);
            h.m_246336_(tray.m_41613_() >= 1 && t.id.toString().equals(CoinStamp.of(tray)),
                    "the coin comes out for the owner's team, got " + tray.m_41783_());
        } finally {
            h.m_177245_(c, Blocks.f_50016_);
            disband(a);
            disband(x);
        }
        h.m_177412_();
    }

    /**
     * Shift-click moves only coins to re-press into the lane, and with the owner in no team those
     * coins wait and no more go in.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 200)
    public void a_coin_waits_when_the_owner_has_no_team_and_shift_click_fills_a_lane(final GameTestHelper h) {
        ServerPlayer a = survivor(h);
        ServerPlayer b = survivor(h);
        BlockPos c = new BlockPos(4, 1, 3);
        try {
            team(h, a, b);
            CoinFactoryBlockEntity f = slice(h, c, a);
            CoinFactoryMenu menu = new CoinFactoryMenu(0, a.m_150109_(), f, List.of(f));

            // shift-click leaves clean coins in place and moves coins to re-press into the lane
            a.m_150109_().m_6836_(9, outsideCoins(CoinTier.COPPER, 3));
            a.m_150109_().m_6836_(10, new ItemStack(CoinTier.COPPER.coin(), 3));
            menu.m_7648_(a, 3);
            h.m_246336_(f.getItems().getStackInSlot(0).m_41619_()
                            && a.m_150109_().m_8020_(10).m_41613_() == 3,
                    "shift-click leaves a coin with no stamp where it is");
            menu.m_7648_(a, 2);
            h.m_246336_(f.getItems().getStackInSlot(0).m_41613_() == 3
                            && a.m_150109_().m_8020_(9).m_41619_(),
                    "shift-click puts the coins to re-press into the lane");

            // with the owner's team disbanded the coins need no re-press, so nothing starts
            disband(a);
            // The lane now holds coins stamped outside a team while the owner is in no team.
            // Re-pressing would give the same stamp, so no job may start.
            h.m_246336_(f.stateCode() == 7,
                    "the lane says the coin needs no re-press, state " + f.stateCode());
            for (int i = 0; i < 1000 && f.poolStored() < CoinTier.COPPER.energyPerCoin(); i++) {
                f.poolReceive(Integer.MAX_VALUE, false);
            }
            long now = System.currentTimeMillis();
            f.advance(now - 1);
            f.advance(now);
            h.m_246336_(f.getJobTier() == null && f.getItems().getStackInSlot(0).m_41613_() == 3,
                    "nothing starts");
            // no more coins go into the lane
            h.m_246336_(f.getItems().insertItem(0, outsideCoins(CoinTier.COPPER, 1), true).m_41613_() == 1,
                    "and no more coins go in");
        } finally {
            h.m_177245_(c, Blocks.f_50016_);
            a.m_150109_().m_6211_();
            disband(a);
        }
        h.m_177412_();
    }

    /** A tray of clean coins takes the team's stamp, and after a rename the team's coins still join it, showing the new name. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 200)
    public void a_renamed_team_keeps_pressing_and_an_old_tray_takes_the_stamp(final GameTestHelper h) {
        ServerPlayer a = survivor(h);
        ServerPlayer b = survivor(h);
        BlockPos c = new BlockPos(4, 1, 3);
        try {
            Team t = team(h, a, b);
            CoinFactoryBlockEntity f = slice(h, c, a);

            // a tray that already holds clean coins
            f.getItems().setStackInSlot(1, new ItemStack(CoinTier.COPPER.coin(), 2));
            press(f);
            ItemStack tray = f.getItems().getStackInSlot(1);
            h.m_246336_(tray.m_41613_() == 3 && t.id.toString().equals(CoinStamp.of(tray)),
                    "the old tray took the coin and the team's stamp, got "
                            + tray.m_41613_() + " " + tray.m_41783_());

            // the team is renamed
            String renamed = "Re " + Long.toString(System.nanoTime() % 1_000_000, 36);
            h.m_246336_(Teams.rename(a, renamed).ok(), "the team is renamed");

            // the tray still takes the team's coins and shows the new name
            press(f);
            tray = f.getItems().getStackInSlot(1);
            // The stamp is the team id, which a rename does not change, so the fourth coin still
            // stacks. Only the shown team name follows the rename.
            h.m_246336_(tray.m_41613_() == 4 && t.id.toString().equals(CoinStamp.of(tray))
                            && renamed.equals(CoinStamp.teamName(tray)),
                    "after a rename the coin still joins the tray, which shows the new name: "
                            + tray.m_41613_() + " " + tray.m_41783_());
        } finally {
            h.m_177245_(c, Blocks.f_50016_);
            disband(a);
        }
        h.m_177412_();
    }
}
