/*
 * Drives team and alliance actions through the packets the team screen sends, then checks who
 * receives chat and what perks one alliance member grants another. Everything runs in order on one
 * host, so each step relies on the state left by the steps before it: a team exists before anyone
 * is invited, both teams exist before the alliance forms, and bob is still a member when the chat
 * checks run.
 */
package com.tortavik.bsp_core.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.network.TeamActionPacket;
import com.tortavik.bsp_core.network.TeamActionPacket.Action;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The team screen's packets, team chat to the team only, alliance perks. */
class TeamScreenTest extends HostTest {

    private UUID id(String player) {
        return host.player(player).m_20148_();
    }

    @Test
    void teamChatAlliancePerksAndLeaving() {
        start("alice", "bob", "carol");
        // alice creates the team, invites bob and bob accepts; the accept only works because the
        // invite came first.
        host.send("alice", TeamActionPacket.text(Action.CREATE, "Reds", 0));
        host.send("alice", TeamActionPacket.target(Action.INVITE, id("bob")));
        host.send("bob", TeamActionPacket.of(Action.ACCEPT));

        List<String> chat = host.run("alice", "/t hi");
        has(chat, "[bob] message.bsp_core.team.chat[alice, hi]");
        // carol is on no team, so no chat line may be addressed to her.
        assertFalse(chat.stream().anyMatch(l -> l.startsWith("[carol]") && l.contains("chat")), chat.toString());
        // With her team chat mode on, a plain chat line goes to the team only.
        host.send("alice", TeamActionPacket.of(Action.CHAT_TOGGLE));
        // A plain chat line, not the /t command, shows that the toggle reroutes ordinary chat.
        chat = host.chat("alice", "psst");
        has(chat, "[bob] message.bsp_core.team.chat[alice, psst]");
        assertFalse(chat.stream().anyMatch(l -> l.startsWith("[carol]")), chat.toString());

        // carol's team joins an alliance with the Reds; alice lets her allies use the Reds' machines.
        host.send("carol", TeamActionPacket.text(Action.CREATE, "Blues", 0));
        host.send("alice", TeamActionPacket.text(Action.ALLY_CREATE, "Pact", 0));
        // The alliance invite targets a team id, so carol's team from the Blues step must exist by
        // now.
        host.send("alice", TeamActionPacket.target(Action.ALLY_INVITE, Teams.teamOf(host.server, id("carol")).id));
        host.send("carol", TeamActionPacket.of(Action.ALLY_ACCEPT));
        assertEquals(0, Alliances.perksFor(host.server, id("alice"), id("carol")));
        // The value is perk bit 8 combined with the ON flag, yet perksFor reads back 8 alone, so
        // the flag turns the bit on rather than being stored with it.
        mentions(host.send("alice", TeamActionPacket.text(Action.ALLY_PERK, "", 8 | TeamActionPacket.ON)),
                "[carol] message.bsp_core.alliance.perk_on");
        assertEquals(8, Alliances.perksFor(host.server, id("alice"), id("carol")));

        host.send("bob", TeamActionPacket.of(Action.LEAVE));
        assertNull(Teams.teamOf(host.server, id("bob")));
        // Once bob has left, he is no longer a member and gets no team chat.
        assertFalse(host.run("alice", "/t bye").stream().anyMatch(l -> l.startsWith("[bob]") && l.contains("chat")));
    }
}
