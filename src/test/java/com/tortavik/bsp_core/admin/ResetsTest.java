/*
 * Tests both reset commands end to end: each needs a preview before its confirm. A player reset
 * wipes an online player at once and an offline one at their next login, even if their file is
 * restored. A season reset kicks everyone, starts season 2, and clears vault and tray coins,
 * placed totems and scores set by hand. Events posted on the Forge bus are captured with posted
 * and checked in order.
 */
package com.tortavik.bsp_core.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.api.event.PlayerResetEvent;
import com.tortavik.bsp_core.api.event.SeasonEvent;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.coin.CoinFactoryBlockEntity;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.network.BountyAdminActionPacket;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.score.ScoreAdjust;
import com.tortavik.bsp_core.vault.CoinVaultBlockEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * /bsp player reset and /bsp season reset, previewed, confirmed, and wiped at the next settle; the season's
 * placed totems, coins in vaults and factory trays and scores set by hand go.
 */
class ResetsTest extends HostTest {

    @AfterEach
    void noAdmins() {
        // ADMINS is static config, so clearing it keeps the season test's admin from carrying into
        // other tests.
        BSPConfig.ADMINS.set(List.of());
    }

    /** The player resets posted on the bus for other mods, as kind and name. */
    private static List<String> named(List<PlayerResetEvent> posted) {
        // Turns each event into its class name and player, for example "Cleared bob", so the order
        // of resets can be compared as plain strings.
        return posted.stream().map(e -> e.getClass().getSimpleName() + " " + e.getName()).toList();
    }

    @Test
    void playerResetWipesOnlineAtOnceAndOfflineAtTheNextLogin() throws Exception {
        start("alice", "bob", "carol");
        // The listener is registered before any reset runs, so every PlayerResetEvent from this
        // test is captured.
        List<PlayerResetEvent> resets = posted(PlayerResetEvent.class);
        host.run("console", "/bsp bank give bob 1000");
        host.run("console", "/give bob minecraft:diamond 3");
        mentions(host.run("console", "/bsp player reset bob"), "[console] Resetting bob makes them a new player");
        List<String> done = host.run("console", "/bsp player reset bob confirm");
        mentions(done, "[console] bob is a new player: 0 lot(s), 0 order(s) and 0 bounty(ies) ended");
        mentions(done, "what they carry wiped");
        // Bob is online, so he is wiped at once and gets the 500-piece welcome of a new player.
        has(done, "[bob] message.bsp_core.bank.welcome[500]");
        assertEquals(0, count("bob", Items.f_42415_));
        // For an online player the order is Cleared then Forgotten.
        assertEquals(List.of("Cleared bob", "Forgotten bob"), named(resets));

        // carol is offline: her file is moved aside; a restore that brings it back is wiped at her next settle.
        UUID carol = host.player("carol").m_20148_();
        host.run("console", "/give carol minecraft:diamond 3");
        host.logout("carol");
        host.run("console", "/bsp player reset carol");
        // Carol is offline, so her data file is moved into the backup folder instead of being
        // wiped in place.
        mentions(host.run("console", "/bsp player reset carol confirm"), "1 file(s) of theirs moved to bsp_core_player_resets");
        Path moved;
        try (Stream<Path> dirs = Files.list(world.resolve(PlayerReset.BACKUP_DIR))) {
            moved = dirs.filter(d -> d.getFileName().toString().startsWith(carol.toString())).findFirst().orElseThrow();
        }
        // Copying the moved playerdata.dat back into playerdata plays out a restore. Her login
        // must still wipe her diamonds.
        Files.copy(moved.resolve("playerdata.dat"), world.resolve("playerdata").resolve(carol + ".dat"));
        host.login("carol");
        has(host.take(), "[carol] message.bsp_core.bank.welcome[500]");
        assertEquals(0, count("carol", Items.f_42415_));
        // For the offline player the order is reversed: Forgotten at the confirm, then Cleared at
        // her login.
        assertEquals(List.of("Cleared bob", "Forgotten bob", "Forgotten carol", "Cleared carol"), named(resets));

        // Refused: a player who is not an operator, an unknown name, a confirm without its preview.
        mentions(host.run("alice", "/bsp player reset bob"), "[alice] Incorrect argument for command");
        has(host.run("console", "/bsp player reset nobody"), "[console] No player called nobody is known on this server or the network.");
        // A confirm without a preview is refused, and alice keeps her starting 550.
        mentions(host.run("console", "/bsp player reset alice confirm"), "[console] Run /bsp player reset alice first");
        assertEquals(550, pieces("alice"));
    }

    @Test
    void seasonResetAsksItsCodeThenStartsEveryoneOver() {
        start("alice", "bob");
        List<SeasonEvent> seasons = posted(SeasonEvent.class);
        BSPConfig.ADMINS.set(List.of("alice"));
        UUID alice = host.player("alice").m_20148_();
        host.run("console", "/bsp bank give alice 1000");
        host.run("console", "/give bob minecraft:diamond 3");
        // One open bounty on bob, so the reset summary can report 1 bounty ended.
        host.send("alice", new BountyAdminActionPacket(BountyAdminActionPacket.ADD, "", 0, "bob", -1, 1000, 0, 0, 86_400_000L, ""));
        assertEquals(1, Bounties.open(host.server).size());

        mentions(host.run("console", "/bsp season prizegroup 1 champion"), "[console] The winner of place 1 is given the LuckPerms group champion");
        has(host.run("console", "/bsp season prizegroup 1"), "[console] Place 1: LuckPerms group champion.");
        // The group name ".champion" is refused with the naming-rule message.
        has(host.run("console", "/bsp season prizegroup 2 .champion"), "[console] A LuckPerms group name: letters, digits, _ . and - only.");

        // Of season 1: alice's placed totem, coins in a vault and a factory tray, a score set by hand.
        host.run("alice", "/hold bsp_core:shatter_totem");
        mentions(host.run("alice", "/place 2 0 0"), "CONSUME");
        host.run("console", "/setblock 4 64 0 bsp_core:coin_vault{Items:{Size:27,Items:[{Slot:0,id:\"bsp_core:gold_coin\",Count:40b}]}}");
        host.run("console", "/setblock 6 64 0 bsp_core:shatter_coin_factory{Items:{Size:2,Items:[{Slot:1,id:\"bsp_core:copper_coin\",Count:5b}]}}");
        ScoreAdjust.add(host.server, alice, 5, "test", r -> { });
        host.tick(1);

        // Running a preview first means the wrong code 0000 fails as having no preview, and the
        // season stays at 1.
        code();
        mentions(host.run("console", "/bsp season reset confirm 0000"), "[console] Run /bsp season reset first");
        assertEquals(1, SeasonData.get(host.server).number);

        // code() previews again and takes that preview's code, so this confirm is the one that
        // goes through.
        List<String> done = host.run("console", "/bsp season reset confirm " + code());
        mentions(done, "[console] Season reset done: season 1 ended; 0 lot(s), 0 order(s) and 1 bounty ended");
        has(done, "[bob] message.bsp_core.season_reset.kick[2]");
        // Everyone is kicked, the admin alice too, so the player list is empty.
        assertTrue(host.server.m_6846_().m_11314_().isEmpty());
        assertEquals(2, SeasonData.get(host.server).number);
        // Alice had 550 plus the 1000 given; after the reset she is back to 500.
        assertEquals(500, Bank.pieces(host.server, alice));
        assertTrue(Bounties.open(host.server).isEmpty());
        assertTrue(Files.isDirectory(world.resolve(SeasonReset.BACKUP_DIR)));
        // The coins in the vault and the factory tray are wiped at the next tick, so the checks
        // come after one more tick.
        host.tick(1);
        ServerLevel level = host.server.m_129783_();
        assertTrue(((CoinVaultBlockEntity) level.m_7702_(new BlockPos(4, 64, 0))).getItems().getStackInSlot(0).m_41619_());
        assertTrue(((CoinFactoryBlockEntity) level.m_7702_(new BlockPos(6, 64, 0))).getItems()
                .getStackInSlot(CoinFactoryBlockEntity.TRAY).m_41619_());
        // The ledger holds no placed totems, not even ones placed when players were logged out.
        assertTrue(TotemLedger.get(host.server).allPlaced().isEmpty(), "no totem stands, none was placed at the logouts");
        assertEquals(0, ScoreAdjust.of(host.server, alice));

        host.login("bob");
        // Bob was offline at the reset, so his wipe happens at this login with the season 2
        // message.
        has(host.take(), "[bob] message.bsp_core.season_reset.wiped[2]");
        assertEquals(0, count("bob", Items.f_42415_));
        assertEquals(1, count("bob", ModItems.SHATTER_TOTEM.get()), "a fresh totem at the login after the reset");
        // The bus saw Ended for season 1 as a season reset first, then Wiped for bob at his login.
        assertTrue(seasons.get(0) instanceof SeasonEvent.Ended ended && ended.isSeasonReset() && ended.getEndedNumber() == 1);
        assertTrue(seasons.get(1) instanceof SeasonEvent.Wiped wiped && wiped.getPlayer().m_36316_().getName().equals("bob"));

        // A player reset afterwards makes a new player, who owes no wipe for the season reset before.
        host.run("console", "/bsp player reset bob");
        host.run("console", "/bsp player reset bob confirm");
        host.logout("bob");
        host.login("bob");
        assertTrue(host.take().stream().noneMatch(l -> l.contains("season_reset.wiped")));
    }
}
