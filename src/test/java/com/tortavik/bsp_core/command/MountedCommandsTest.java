/*
 * Runs /bsp subcommands and team actions through the host as the console or as alice and bob, then
 * checks chat lines and server state: credit tickets, the lottery pot, team membership and the
 * score board. Each command that a player must not use is run once as that player, and the test
 * checks that its output or the state shows no effect.
 */
package com.tortavik.bsp_core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.credit.StoreCredit;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.network.TeamActionPacket;
import com.tortavik.bsp_core.score.ScoreService;
import com.tortavik.bsp_core.team.Teams;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The credit, team, lottery and score subtrees under /bsp, and the player team commands. */
class MountedCommandsTest extends HostTest {

    @BeforeEach
    void players() {
        start("alice", "bob");
    }

    @Test
    void creditKindsAndTickets() {
        mentions(host.run("console", "/bsp credit kind gift create 500 Gift card"), "Made store credit kind gift");
        host.run("console", "/bsp credit give alice gift 2");
        ServerPlayer alice = host.player("alice");
        int tickets = 0;
        // Tickets are counted across every inventory slot, so the total is 2 however the stack is
        // split.
        for (int i = 0; i < alice.m_150109_().m_6643_(); i++) {
            if (StoreCredit.isTicket(alice.m_150109_().m_8020_(i))) tickets += alice.m_150109_().m_8020_(i).m_41613_();
        }
        assertEquals(2, tickets);
        List<String> refused = host.run("alice", "/bsp credit kinds");
        // Alice's listing of kinds must not show the gift row the console made.
        assertFalse(refused.stream().anyMatch(l -> l.contains("gift:")), refused.toString());
    }

    @Test
    void lotteryPotByOperators() {
        mentions(host.run("console", "/bsp lottery add 100 test"), "it holds 100");
        assertEquals(100, Bank.pieces(host.server, Market.POT));
        // Alice's add must leave the pot at the 100 the console put in.
        host.run("alice", "/bsp lottery add 100 test");
        assertEquals(100, Bank.pieces(host.server, Market.POT));
    }

    @Test
    void teamInviteAcceptChatAndAdminList() {
        ServerPlayer alice = host.player("alice");
        ServerPlayer bob = host.player("bob");
        // The team and the invite go through packets, as the team screen would send them; only the
        // accept is a command.
        host.send("alice", TeamActionPacket.text(TeamActionPacket.Action.CREATE, "Reds", 0));
        host.send("alice", TeamActionPacket.target(TeamActionPacket.Action.INVITE, bob.m_20148_()));
        host.run("bob", "/bspteam accept");
        assertEquals(Teams.teamOf(host.server, alice.m_20148_()).id, Teams.teamOf(host.server, bob.m_20148_()).id);
        // Alice's team chat line must reach bob.
        mentions(host.run("alice", "/t hello"), "[bob]");
        mentions(host.run("console", "/bsp team list"), "Reds");
    }

    @Test
    void scoresSetByHandAddExplainAndClear() {
        has(host.run("console", "/bsp score add alice 5"), "[console] alice's score is 6 now (+5 set by hand on top of the totems).");
        // The top row reads 6: the 1 from the totems plus the 5 added by hand.
        assertEquals(6, ScoreService.board().get(0).points());
        has(host.run("console", "/bsp score explain alice"), "[console] Set by hand: +5 on top of the totems (/bsp score clear removes it).");
        // Bob's clear is rejected at parsing, so the hand score stays until the console clears it.
        mentions(host.run("bob", "/bsp score clear alice"), "[bob] Incorrect argument for command");
        has(host.run("console", "/bsp score clear alice"), "[console] alice's score is 1 now (no score set by hand).");
        assertEquals(1, ScoreService.board().get(0).points());
    }
}
