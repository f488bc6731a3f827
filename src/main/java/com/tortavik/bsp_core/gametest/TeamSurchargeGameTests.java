package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.coin.CoinStamp;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.menu.TotemUpgradeMenu;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.team.Team;
import com.tortavik.bsp_core.team.Teams;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TeamSurcharge;
import com.tortavik.bsp_core.totem.TotemMint;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The team surcharge on Shatter Totem upgrades: raising a totem whose owner
 * is in a team costs a percentage on top, paid in Pieces from the bank; a
 * solo owner pays nothing.
 *
 * What is proven against the real bank on a real totem:
 *  - the percent per team size and the surcharge in pieces
 *  - a member pays the surcharge from the bank, and nothing when short
 *  - the percent reaches the totem's screen and a carried totem's menu
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class TeamSurchargeGameTests {

    private static final String EMPTY = "empty";
    private static final String BATCH = "surcharge";

    private static ServerPlayer survivor(GameTestHelper h) {
        return MockPlayers.serverPlayer(h, GameType.SURVIVAL);
    }

    /** A real team: founded by {@code leader}, joined by the given players,
     *  read back from the server. */
    private static Team team(GameTestHelper h, ServerPlayer leader, ServerPlayer... mates) {
        // The base-36 suffix varies per call, so repeated runs don't reuse a team name. 10^9 - 1
        // needs at most 6 base-36 digits, so the name is at most 10 characters (11 with a minus
        // sign) and the 16 cap never cuts it.
        String n = "Fee " + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
        h.m_246336_(Teams.create(leader, n.substring(0, Math.min(16, n.length())), ChatFormatting.RED).ok(),
                "a team is made");
        for (ServerPlayer m : mates)
            h.m_246336_(Teams.invite(leader, m).ok() && Teams.accept(m).ok(), "a mate joins");
        // The team is read back from the server rather than taken from create(), so the test sees
        // what was stored.
        return Teams.teamOf(h.m_177100_().m_7654_(), leader.m_20148_());
    }

    private static void disband(ServerPlayer leader) {
        // The team is disbanded only if one exists, so cleanup still works when team creation
        // failed partway.
        if (Teams.teamOf(leader.f_8924_, leader.m_20148_()) != null) Teams.disband(leader);
    }

    private static ShatterTotemBlockEntity totem(GameTestHelper h, ServerPlayer owner) {
        BlockPos pos = new BlockPos(3, 1, 3);
        h.m_177245_(pos, ModBlocks.SHATTER_TOTEM.get());
        ShatterTotemBlockEntity be = (ShatterTotemBlockEntity) h.m_177347_(pos);
        be.loadFromStack(TotemMint.fresh(owner));
        return be;
    }

    private static void remove(GameTestHelper h, ShatterTotemBlockEntity be) {
        // be is still null when the test failed before the totem was placed.
        if (be == null) return;
        // The id is read first, so the ledger entry can be forgotten even after the block is gone.
        UUID id = be.totemId();
        if (!be.m_58901_()) {
            be.setOwner(null);
            h.m_177100_().m_7731_(be.m_58899_(), Blocks.f_50016_.m_49966_(), 3);
        }
        if (id != null) TotemLedger.get(h.m_177100_().m_7654_()).forget(id);
    }

    private static void fund(MinecraftServer server, ServerPlayer p, long pieces) {
        // A one-slot array lets the callback write its result. The callback has to have run before
        // give() returns, otherwise ok stays false and this throws.
        boolean[] ok = new boolean[1];
        Bank.give(server, p.m_20148_(), pieces, BankTransaction.Type.ADMIN, "test", "test funds",
                r -> ok[0] = r.ok());
        if (!ok[0]) throw new IllegalStateException("the bank did not take the test funds");
    }

    /** How many coins of the tier a player holds, summed over the inventory. */
    private static int coins(ServerPlayer p, CoinTier tier) {
        int n = 0;
        // This walks every inventory slot, because the coins can be split across several stacks.
        for (int i = 0; i < p.m_150109_().m_6643_(); i++)
            if (p.m_150109_().m_8020_(i).m_150930_(tier.coin()))
                n += p.m_150109_().m_8020_(i).m_41613_();
        return n;
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void surcharge_is_six_percent_a_member_after_the_first_in_pieces(GameTestHelper h) {
        // 0 / 6 / 12 / 18 / 24 percent, and the pieces come out of
        // the coin cost's copper value at the reference rate
        int[] want = {0, 6, 12, 18, 24};
        // The percent is 6 × (size − 1): a team of 1 pays 0% and a team of 5 pays 24%.
        for (int size = 1; size <= want.length; size++)
            h.m_246336_(TeamSurcharge.percentFor(size) == want[size - 1],
                    "a team of " + size + " pays +" + want[size - 1] + "%, got "
                    + TeamSurcharge.percentFor(size));
        TotemUpgrades.Price gate = TotemUpgrades.gatePrice(0);
        // The fee is computed as coins × copper per coin × Pieces per copper × 0.18, then rounded.
        long expect = Math.round(gate.coins() * gate.coin().value()
                * TeamSurcharge.perCopper() * 0.18);
        // expect > 0 keeps a zero price from passing trivially.
        h.m_246336_(TeamSurcharge.pieces(gate, 18, TeamSurcharge.perCopper()) == expect && expect > 0,
                "the gate's coins' copper value x Pieces per copper x 18%: " + expect
                + ", got " + TeamSurcharge.pieces(gate, 18, TeamSurcharge.perCopper()));
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_teammate_raising_a_totem_pays_the_surcharge_from_the_bank(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // Four members: 6 × 3 = 18%.
        ServerPlayer a = survivor(h), b = survivor(h), c = survivor(h), d = survivor(h);
        ShatterTotemBlockEntity be = null;
        try {
            Team t = team(h, a, b, c, d);
            be = totem(h, a);

            // the screen is told the percent it charges
            h.m_246336_(be.m_5995_().m_128451_("Surcharge") == 18,
                    "the totem's screen is told +18%, got "
                    + be.m_5995_().m_128451_("Surcharge"));

            TotemUpgrades.Price price = TotemUpgrades.gatePrice(0);
            // The fee is computed by the same formula the totem uses, so the bank checks can be
            // exact.
            long fee = TeamSurcharge.pieces(price, 18, TeamSurcharge.perCopper());

            // b brings the XP and the team-stamped coins, and funds the fee from the bank
            b.m_6749_(price.xp() * 2);
            // b's coins carry the team's stamp; the solo test below uses unstamped ones.
            b.m_150109_().m_36054_(CoinStamp.stamp(new ItemStack(price.coin().coin(), price.coins()), t));
            // This funds fee − 1 Pieces. The missing Piece is the only thing standing between b
            // and the raise.
            fund(server, b, fee - 1);               // one Piece short

            // short of the fee: nothing is bought and nothing is taken
            long before = Bank.pieces(server, b.m_20148_());
            be.tryBuy(b, -1);
            h.m_246336_(be.getTier() == 0 && Bank.pieces(server, b.m_20148_()) == before
                    && coins(b, price.coin()) == price.coins(),
                    "one Piece short: nothing is bought and nothing is taken");

            // the last Piece: the gate goes up, the fee leaves the bank
            fund(server, b, 1);
            // XP is taken after the failed attempt, to prove that the successful one takes exactly
            // price.xp().
            int xp = b.f_36078_;
            be.tryBuy(b, -1);
            h.m_246336_(be.getTier() == 1, "raised with the surcharge paid, tier " + be.getTier());
            h.m_246336_(Bank.pieces(server, b.m_20148_()) == before + 1 - fee
                    && coins(b, price.coin()) == 0 && b.f_36078_ == xp - price.xp(),
                    "the bank paid " + fee + " Pieces, besides the coins and XP; bank now "
                    + Bank.pieces(server, b.m_20148_()));
        } finally {
            remove(h, be);
            disband(a);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_solo_owner_pays_nothing_and_a_carried_totem_gets_its_percent(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer a = survivor(h), b = survivor(h), c = survivor(h);
        ShatterTotemBlockEntity be = null;
        try {
            be = totem(h, a);

            // solo the totem stands outside every team: a plain raise, the
            // bank is not asked
            TotemUpgrades.Price price = TotemUpgrades.gatePrice(0);
            // Double the XP keeps XP from being what limits the raise.
            a.m_6749_(price.xp() * 2);
            a.m_150109_().m_36054_(new ItemStack(price.coin().coin(), price.coins()));
            long before = Bank.pieces(server, a.m_20148_());
            be.tryBuy(a, -1);
            h.m_246336_(be.getTier() == 1 && Bank.pieces(server, a.m_20148_()) == before,
                    "alone: raised, and the bank is untouched");

            // the owner now in a team of three: a carried totem's menu
            // shows the team's percent
            team(h, a, b, c);
            // The held totem names a as owner. The menu must take the percent from the owner's
            // team of 3 (12%), not from the holder.
            b.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, TotemMint.fresh(a));
            TotemUpgradeMenu menu = new TotemUpgradeMenu(0, b.m_150109_(),
                    net.minecraft.world.InteractionHand.MAIN_HAND);
            h.m_246336_(menu.surchargePercent() == 12 && menu.surchargeRate() == TeamSurcharge.perCopper(),
                    "carrying the owner's totem in a team of 3: +12% at "
                    + TeamSurcharge.perCopper() + ", got " + menu.surchargePercent()
                    + " at " + menu.surchargeRate());
        } finally {
            // b's inventory is cleared first; the carried totem item sits there.
            b.m_150109_().m_6211_();
            // The totem is removed before a's team is disbanded.
            remove(h, be);
            disband(a);
        }
        h.m_177412_();
    }
}
