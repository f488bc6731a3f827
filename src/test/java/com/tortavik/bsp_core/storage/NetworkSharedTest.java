/*
 * Checks records one server writes and the other reads back through the shared database and Redis.
 * Most tests start servers a and b, act on a by command, by a packet string or by calling a class
 * found by name, then wait on b with await, or with until, which checks a condition again and
 * again. Several move a player from a to b with logout and login so the same account acts on both
 * servers.
 */
package com.tortavik.bsp_core.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * The records other servers read: bounties, kits, scores, steal-back watches, steals, Totem Forge pours, look records,
 * machine tracking, factory slices, team invites, player and season resets.
 */
class NetworkSharedTest extends TwoServers {

    @Test
    void aBountyPlacedOnOneIsTakenUpOnTheOther() throws Exception {
        Server a = start("a", "alice");
        Server b = start("b", "bob", "carol");
        settle();
        // The 10,000 pieces let alice fund the 5,000-piece bounty below.
        a.run("console", "/bsp bank give alice 10000");
        // Each server gets its own board at 1 0 0, and each acting player uses it before sending
        // board packets.
        a.run("console", "/setblock 1 0 0 bsp_core:bounty_board");
        b.run("console", "/setblock 1 0 0 bsp_core:bounty_board");
        a.run("alice", "/use 1 0 0");
        b.run("carol", "/use 1 0 0");
        settle();
        // The packet names bob by b's UUID; 5000 pieces for 86,400,000 ms appear in bob's notice
        // on b as "5,000 pieces, 1 d 0 h".
        a.packet("alice", "BountyPlacePacket false " + b.id("bob") + " bob -1 5000 0 0 86400000 wanted");
        await(b, "[bob] message.bsp_core.bounty.placed_on_you[5,000 pieces, 1 d 0 h]");
        until("the bounty on the second server", () -> ((List<?>) b.invoke("bounty.Bounties", "open", b.mc())).size() == 1);

        Object bounty = ((List<?>) b.invoke("bounty.Bounties", "open", b.mc())).get(0);
        String id = (String) bounty.getClass().getField("id").get(bounty);
        // The action is sent as the ordinal of ACCEPT.
        int accept = ((Enum<?>) b.type("com.tortavik.bsp_core.bounty.BountyScreens$Action").getField("ACCEPT").get(null))
                .ordinal();
        b.packet("carol", "BountyActionPacket " + accept + " " + id + " 0");
        UUID carol = b.id("carol");
        // carol accepted on b, yet a's one open bounty must list her as a hunter.
        until("carol hunting on the first server", () -> {
            List<?> open = (List<?>) a.invoke("bounty.Bounties", "open", a.mc());
            return open.size() == 1 && (boolean) open.get(0).getClass().getMethod("hasHunter", UUID.class)
                    .invoke(open.get(0), carol);
        });
    }

    @Test
    void aKitDefinedOnOneIsRedeemedOnceAcrossBoth() throws Exception {
        Server a = start("a", "alice", "bob");
        Server b = start("b");
        settle();
        // Defines starter as once-only (Once:1b) with five copper coins, saved on a through the
        // edit packet.
        a.packet("alice", "KitEditPacket SAVE starter {Id:\"starter\",Name:\"Starter\",Items:[{id:\"bsp_core:copper_coin\","
                + "Count:5b}],InBrowser:1b,Once:1b} 00000000-0000-0000-0000-000000000000 true");
        // b must know the kit before bob redeems it there.
        until("the kit on the second server", () -> b.invoke("kit.Kits", "kit", b.mc(), "starter") != null);
        a.packet("bob", "KitActionPacket REDEEM starter");
        await(a, "[bob] message.bsp_core.kit.given[Starter]");
        settle();
        // bob moves to b, where his earlier redemption makes b answer with redeemed instead of
        // given.
        a.call("logout", "bob");
        b.call("login", "bob");
        settle();
        b.packet("bob", "KitActionPacket REDEEM starter");
        await(b, "[bob] message.bsp_core.kit.redeemed[Starter]");
    }

    @Test
    void aScoreSetByHandOnOneIsSeenOnTheOther() throws Exception {
        Server a = start("a", "alice");
        Server b = start("b", "bob");
        settle();
        UUID alice = a.id("alice");
        Consumer<Object> done = r -> { };
        // Adds 7 to alice's score on a, ignoring the callback; b must then report 7.
        a.invoke("score.ScoreAdjust", "add", a.mc(), alice, 7, "test", done);
        until("the score on the second server", () -> (int) b.invoke("score.ScoreAdjust", "of", b.mc(), alice) == 7);
    }

    @Test
    void aTotemLostOnOneIsRefusedToItsThiefOnTheOther() throws Exception {
        Server a = start("a", "alice");
        Server b = start("b", "bob");
        settle();
        UUID alice = a.id("alice");
        UUID totem = UUID.randomUUID();
        // A kit handed alice a totem, then one of hers was stolen: she may not steal it back for a while.
        a.invoke("totem.StealBacks", "watch", a.mc(), alice);
        a.invoke("totem.StealBacks", "lost", a.mc(), alice, totem);
        // The check on b must return alice herself for this totem.
        until("the refusal on the second server", () -> alice.equals(b.invoke("totem.StealBacks", "refuses", b.mc(),
                alice, totem)));
    }

    @Test
    void aTotemBeingStolenOnOneIsSeenOnTheOther() throws Exception {
        Server a = start("a", "alice", "bob");
        Server b = start("b", "carol");
        settle();
        a.run("console", "/give alice bsp_core:shatter_totem");
        a.run("alice", "/hold bsp_core:shatter_totem");
        // Placed from alice's hand at 2 0 0; bob's use of it starts the steal.
        a.run("alice", "/place 2 0 0");
        a.run("bob", "/use 2 0 0");
        await(a, "[bob] message.bsp_core.steal.started");
        until("the steal on the second server", () -> ((List<?>) b.invoke("api.BspTotems", "stealsAnywhere", b.mc()))
                .size() == 1);
        // alice's own use of the totem ends the steal as defended, which must also clear it on b.
        a.run("alice", "/use 2 0 0");
        await(a, "[alice] message.bsp_core.steal.defended[bob]");
        until("the steal over on the second server", () -> ((List<?>) b.invoke("api.BspTotems", "stealsAnywhere",
                b.mc())).isEmpty());
    }

    @Test
    void aTotemForgePourClaimedOnOneIsRefusedOnTheOther() throws Exception {
        Server a = start("a", "alice");
        Server b = start("b");
        settle();
        // The key comes from alice's UUID, so both servers claim the same key.
        String key = (String) a.invoke("machine.TotemForgeLedger", "networkKey", a.id("alice"));
        String[] held = new String[2];
        claim(a, key, "a|forge", h -> held[0] = h);
        // a takes the free key, so its callback names a|forge as holder.
        until("the claim on the first server", () -> "a|forge".equals(held[0]));
        claim(b, key, "b|forge", h -> held[1] = h);
        until("the answer on the second server", () -> held[1] != null);
        // b's claim is refused and reports a|forge as the one holding the key.
        assertEquals("a|forge", held[1]);
        // Given back, the pour may start elsewhere.
        a.type("com.tortavik.bsp_core.machine.TotemForgeLedger$Network").getMethod("release", String.class, String.class)
                .invoke(a.invoke("machine.TotemForgeLedger", "network"), key, "a|forge");
        // settle lets the release reach shared storage before b asks again.
        settle();
        claim(b, key, "b|forge", h -> held[1] = h);
        until("the claim on the second server", () -> "b|forge".equals(held[1]));
    }

    /** Claims the pour key for the value through the server's Totem Forge ledger; {@code holder} gets who holds it. */
    private static void claim(Server s, String key, String value, Consumer<String> holder) throws Exception {
        // The callback also gets owed, which these claims ignore.
        BiConsumer<String, Integer> done = (h, owed) -> holder.accept(h);
        // Each claim passes a fresh random UUID with the key and value.
        s.type("com.tortavik.bsp_core.machine.TotemForgeLedger$Network").getMethod("claim", String.class, String.class,
                UUID.class, BiConsumer.class).invoke(s.invoke("machine.TotemForgeLedger", "network"), key, value,
                UUID.randomUUID(), done);
    }

    @Test
    void aHatChosenOnOneIsInTheLookRecordOnTheOther() throws Exception {
        Server a = start("a", "alice");
        Server b = start("b", "bob");
        settle();
        UUID alice = a.id("alice");
        Object looks = a.invoke("looks.LookOwners", "get", a.mc());
        looks.getClass().getMethod("chooseHat", a.type("net.minecraft.server.level.ServerPlayer"), String.class)
                .invoke(looks, a.call("player", "alice"), "-");
        until("the hat choice on the second server", () -> {
            Object there = b.invoke("looks.LookOwners", "get", b.mc());
            Object record = there.getClass().getMethod("record", UUID.class).invoke(there, alice);
            return record != null && "-".equals(record.getClass().getField("hatChoice").get(record));
        });
    }

    @Test
    void aMachineTaggedOnOneIsWatchedFromTheOther() throws Exception {
        Server a = start("a", "alice");
        Server b = start("b");
        settle();
        a.run("console", "/setblock 10 0 0 bsp_core:tetrium_crucible");
        a.run("console", "/give alice bsp_core:machine_tagger");
        a.run("alice", "/hold bsp_core:machine_tagger");
        // Tags the crucible at 10 0 0 with the tagger alice holds.
        a.run("alice", "/useon 10 0 0");
        await(a, "[alice] message.bsp_core.tracking.tagged");
        settle();
        // alice moves to b while the crucible stays on a, so its reading has to cross servers.
        a.call("logout", "alice");
        b.call("login", "alice");
        UUID alice = b.id("alice");
        String[] tag = new String[1];
        // Waits until b's tracking record for alice lists a tag, and keeps the first tag's id for
        // the watch packet.
        until("alice's tag on the second server", () -> {
            Object owners = b.invoke("tracking.TrackerOwners", "get", b.mc());
            Object record = owners.getClass().getMethod("record", b.type("net.minecraft.server.MinecraftServer"),
                    UUID.class).invoke(owners, b.mc(), alice);
            List<?> tags = (List<?>) record.getClass().getField("tags").get(record);
            if (tags.isEmpty()) return false;
            tag[0] = (String) tags.get(0).getClass().getMethod("id").invoke(tags.get(0));
            return true;
        });
        // Asks from b to watch that one tag.
        b.send("alice", b.type("com.tortavik.bsp_core.network.TrackerWatchPacket").getConstructor(List.class)
                .newInstance(List.of(tag[0])));
        // The first server reads its crucible and sends the reading over.
        until("the crucible's reading on the second server", () -> {
            Object player = b.call("player", "alice");
            // Scans the packets b sent alice for a TrackerSnapshotPacket whose reading gives
            // "bsp_machine" for the key "kind".
            for (Object p : (List<?>) player.getClass().getField("packets").get(player)) {
                if (!p.getClass().getSimpleName().equals("TrackerSnapshotPacket")) continue;
                Object reading = p.getClass().getMethod("reading").invoke(p);
                if ("bsp_machine".equals(reading.getClass().getMethod("m_128461_", String.class).invoke(reading, "kind"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    void aPlayerResetOnOneMakesThemNewOnTheOther() throws Exception {
        Server a = start("a", "alice");
        Server b = start("b", "bob");
        settle();
        // With 1000 pieces added on b, the 500 welcome after the reset shows the old balance gone.
        b.run("console", "/bsp bank give bob 1000");
        settle();
        a.run("console", "/bsp player reset bob");
        // The reset acts only after a second command ending in confirm.
        await(a, "Run /bsp player reset bob confirm");
        a.run("console", "/bsp player reset bob confirm");
        await(a, "bob is a new player");
        // Online on the other server, bob is wiped there and starts a new account.
        await(b, "[bob] message.bsp_core.bank.welcome[500]");
    }

    @Test
    void aSeasonResetOnOneEndsTheSeasonOnTheOther() throws Exception {
        Server a = start("a", "alice");
        Server b = start("b", "bob");
        settle();
        // bob places a shatter totem on b, the placement the season reset must clear.
        b.run("bob", "/hold bsp_core:shatter_totem");
        b.run("bob", "/place 2 0 0");
        await(b, "Placed at 2 0 0: CONSUME");
        a.run("console", "/bsp season reset");
        String asked = await(a, "/bsp season reset confirm").stream().filter(l -> l.contains("reset confirm"))
                .findFirst().orElseThrow();
        // The confirm command needs the number a printed, taken as the digits after "confirm ".
        a.run("console", "/bsp season reset confirm " + asked.replaceAll(".*confirm (\\d+).*", "$1"));
        await(a, "Season reset done: season 1 ended");
        // bob, online on b, is kicked with the reset notice.
        await(b, "[bob] message.bsp_core.season_reset.kick[2]");
        Object totems = b.invoke("data.TotemLedger", "get", b.mc());
        // The ledger is read once, and its allPlaced map is checked on each pass until empty.
        until("bob's placed totem gone on the second server",
                () -> ((java.util.Map<?, ?>) totems.getClass().getMethod("allPlaced").invoke(totems)).isEmpty());
    }

    @Test
    void aCoinFactorySliceOnOneCountsOnTheOther() throws Exception {
        Server a = start("a", "alice");
        Server b = start("b", "bob");
        settle();
        UUID alice = a.id("alice");
        // Builds a GlobalPos at 4 64 4 in the dimension held by a Level field, all by reflection.
        Object at = a.type("net.minecraft.core.GlobalPos").getMethod("m_122643_",
                a.type("net.minecraft.resources.ResourceKey"), a.type("net.minecraft.core.BlockPos")).invoke(null,
                a.type("net.minecraft.world.level.Level").getField("f_46428_").get(null),
                a.type("net.minecraft.core.BlockPos").getConstructor(int.class, int.class, int.class).newInstance(4, 64, 4));
        Object ledger = a.invoke("data.FactoryLedger", "get", a.mc());
        // Adds one factory slice for alice on a; b's count must reach 1, then 0 after the remove.
        ledger.getClass().getMethod("add", UUID.class, at.getClass()).invoke(ledger, alice, at);
        until("the slice on the second server", () -> {
            Object there = b.invoke("data.FactoryLedger", "get", b.mc());
            return (int) there.getClass().getMethod("count", UUID.class).invoke(there, alice) == 1;
        });
        ledger.getClass().getMethod("remove", at.getClass()).invoke(ledger, at);
        until("the slice gone on the second server", () -> {
            Object there = b.invoke("data.FactoryLedger", "get", b.mc());
            return (int) there.getClass().getMethod("count", UUID.class).invoke(there, alice) == 0;
        });
    }

    @Test
    void aTeamInviteCrossesToThePlayerOnTheOther() throws Exception {
        Server a = start("a", "alice");
        Server b = start("b", "bob");
        settle();
        a.packet("alice", "TeamActionPacket CREATE Reds 00000000-0000-0000-0000-000000000000 0");
        await(a, "[alice] message.bsp_core.team.created[Reds]");
        UUID alice = a.id("alice");
        // The invite needs bob known on a as online elsewhere, and b must know alice's team before
        // bob accepts.
        until("bob seen on the first server, the team on the second", () -> ((Optional<?>) a.invoke(
                "storage.NetworkStorage", "onlineElsewhere", b.id("bob"))).isPresent()
                && b.invoke("team.Teams", "teamOf", b.mc(), alice) != null);
        // The invite names bob by UUID and reaches him on b as a chat line.
        a.packet("alice", "TeamActionPacket INVITE - " + b.id("bob") + " 0");
        await(b, "[bob] message.bsp_core.team.invite_chat[alice, Reds]");
        // bob accepts on b, and alice, on a, must be told he joined.
        b.run("bob", "/bspteam accept");
        await(b, "[bob] message.bsp_core.team.joined[Reds]");
        await(a, "[alice] message.bsp_core.team.member_joined[bob]");
    }
}
