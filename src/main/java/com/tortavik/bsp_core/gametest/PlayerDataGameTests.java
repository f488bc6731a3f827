package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.admin.AdminService;
import com.tortavik.bsp_core.data.PlayerPersistent;
import com.tortavik.bsp_core.event.FirstJoinHandler;
import com.tortavik.bsp_core.event.TotemLogoutHandler;
import com.tortavik.bsp_core.event.TotemRestrictionHandler;
import com.tortavik.bsp_core.kit.KitGrants;
import com.tortavik.bsp_core.totem.Siege;
import com.tortavik.bsp_core.zone.ZoneHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * BSP-Core keeps things about a player inside the one
 * {@code PlayerPersisted} compound they share with the other mods here
 * (Balm's return portal and Waystones data, IDP's first-book flag) —
 * through {@link PlayerPersistent} only. These play through the writes,
 * the login, the way home from a death or The End, the clone, a player
 * whose data was never there, and a Siege's times from another clock or
 * under an old name: the other mods' data comes out whole and stays the
 * same compound.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class PlayerDataGameTests {

    private static final String BATCH = "player_data";

    /**
     * Other mods' keys as they sit under {@code PlayerPersisted}: Balm's
     * return portals and Waystones data, and Integrated Dynamics' info-book
     * flag.
     */
    private static CompoundTag otherMods() {
        CompoundTag balm = new CompoundTag();
        balm.m_128365_("ReturnPortalList", new ListTag());
        CompoundTag waystones = new CompoundTag();
        ListTag known = new ListTag();
        // Random UUIDs make each run's list unique, so an equal list can only be the one that was
        // written.
        for (int i = 0; i < 3; i++) known.add(StringTag.m_129297_(UUID.randomUUID().toString()));
        waystones.m_128365_("Waystones", known);
        // The value is stored as a long, so a write that changed its tag type would fail the
        // equality check.
        waystones.m_128356_("WarpStoneCooldownUntilUnix", 1_795_000_000L);
        balm.m_128365_("WaystonesData", waystones);
        CompoundTag out = new CompoundTag();
        out.m_128365_("BalmData", balm);
        out.m_128344_("integrateddynamics:infoBookSpawned", (byte) 1);
        return out;
    }

    private static ServerPlayer withOtherMods(GameTestHelper h, CompoundTag others) {
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        CompoundTag persisted = others.m_6426_();
        // Every player built here already has TotemGranted set. The respawn test reads it back
        // without setting it, and the clone test expects it among the copied keys.
        persisted.m_128344_("bsp_core:TotemGranted", (byte) 1); // a flag BSP-Core owns
        p.getPersistentData().m_128365_("PlayerPersisted", persisted);
        // This key sits at the root of the player's persistent data, outside PlayerPersisted, so
        // root-level keys of other mods are checked too.
        p.getPersistentData().m_128359_("othermod:rootKey", "kept"); // another mod's own root key
        return p;
    }

    private static void assertOthersKept(GameTestHelper h, ServerPlayer p, CompoundTag others,
                                         String after) {
        CompoundTag persisted = p.getPersistentData().m_128469_("PlayerPersisted");
        for (String key : others.m_128431_()) {
            // Only keys in the reference compound are compared, so BSP-Core's own added keys never
            // fail this. Tag equality compares content and type, not identity.
            h.m_246336_(others.m_128423_(key).equals(persisted.m_128423_(key)),
                    key + " is unchanged after " + after);
        }
        // the shape, not only the values: the lists keep their type and length
        h.m_246336_(persisted.m_128469_("BalmData").m_128469_("WaystonesData")
                        .m_128437_("Waystones", 8).size() == 3,
                "the three known waystones are still listed after " + after);
    }

    // --- writing must not clobber another mod's player data ---

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void bsp_writes_keep_other_mods_player_data(GameTestHelper h) {
        CompoundTag others = otherMods();
        ServerPlayer p = withOtherMods(h, others);
        CompoundTag live = p.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag forgeData = p.getPersistentData();

        // the setters BSP-Core's persistent writers are built on
        PlayerPersistent.setTotemGranted(p, true);
        PlayerPersistent.setSeasonSeen(p, 4);
        PlayerPersistent.setCoinEpoch(p, 2);
        PlayerPersistent.setLastMainPosition(p, Level.f_46428_, new BlockPos(10, 64, -3));
        UUID id = UUID.randomUUID();
        PlayerPersistent.addLogoutPlaced(p, new PlayerPersistent.LogoutPlaced(
                Level.f_46428_, new BlockPos(1, 2, 3), id, UUID.randomUUID(), 5L));
        PlayerPersistent.addLogoutPlaced(p, new PlayerPersistent.LogoutPlaced(
                Level.f_46428_, new BlockPos(4, 5, 6), UUID.randomUUID(),
                UUID.randomUUID(), 6L));
        // The return value is the number of entries removed. Exactly one matches id.
        h.m_246336_(PlayerPersistent.removeLogoutPlaced(p, id) == 1, "one logout placement dropped");
        h.m_246336_(PlayerPersistent.takeLogoutPlaced(p).size() == 1, "the other taken");
        // a held-totem list round-trips and stops existing once taken
        ListTag held = new ListTag();
        held.add(new ItemStack(Items.f_41905_).m_41739_(new CompoundTag()));
        held.add(new ItemStack(Items.f_42329_).m_41739_(new CompoundTag()));
        PlayerPersistent.get(p).m_128365_("bsp_core:ZoneHeldTotems", held);
        // the ZoneHandler paths, on the live compound
        h.m_246336_(ZoneHandler.dropHeld(p, id) == 0, "no held totem has that id");
        h.m_246336_(ZoneHandler.takeHeld(p).size() == 2
                        && !PlayerPersistent.get(p).m_128441_("bsp_core:ZoneHeldTotems"),
                "the held list is taken and its key removed");

        // one compound, edited in place — never a replacement
        h.m_246336_(p.getPersistentData() == forgeData, "ForgeData is the same compound");
        h.m_246336_(p.getPersistentData().m_128469_("PlayerPersisted") == live,
                "PlayerPersisted is the same compound, edited in place");
        h.m_246336_(PlayerPersistent.get(p) == live, "the helper hands back the live compound");
        h.m_246336_("kept".equals(forgeData.m_128461_("othermod:rootKey")),
                "another mod's key in ForgeData itself is kept");

        assertOthersKept(h, p, others, "every BSP-Core write");

        // and BSP's own flags are really there, so the helper wrote through
        h.m_246336_(PlayerPersistent.seasonSeen(p) == 4
                        && PlayerPersistent.coinEpoch(p) == 2
                        && PlayerPersistent.isTotemGranted(p)
                        && PlayerPersistent.getLastMainPosition(p).isPresent(),
                "and BSP-Core's own keys hold what was written");
        h.m_177412_();
    }

    // --- the login settle must not touch the others ---

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void login_settle_keeps_other_mods_player_data(GameTestHelper h) {
        CompoundTag others = otherMods();
        ServerPlayer p = withOtherMods(h, others);
        CompoundTag live = p.getPersistentData().m_128469_("PlayerPersisted");
        try {
            // the login listeners and settle steps, one after another
            TotemRestrictionHandler.onLogin(new PlayerEvent.PlayerLoggedInEvent(p));
            TotemLogoutHandler.onLogin(new PlayerEvent.PlayerLoggedInEvent(p));
            AdminService.settle(p);
            FirstJoinHandler.check(p);
            KitGrants.deliver(p);
            h.m_246336_(p.getPersistentData().m_128469_("PlayerPersisted") == live,
                    "PlayerPersisted is the same compound after the login");
            assertOthersKept(h, p, others, "the login");
            h.m_246336_("kept".equals(p.getPersistentData().m_128461_("othermod:rootKey")),
                    "and the ForgeData key too");
        } finally {
            // This runs even when an assertion above throws, so the player is cleaned up either
            // way.
            p.m_150109_().m_6211_();
        }
        h.m_177412_();
    }

    // --- the way home from a death or The End builds a new player ---

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void respawn_and_end_exit_keep_other_mods_player_data(GameTestHelper h) {
        CompoundTag others = otherMods();
        // a death (keepEverything=false) and the way home from The End
        // (keepEverything=true): the two times a NEW player gets built
        for (boolean fromEnd : new boolean[] {false, true}) {
            ServerPlayer old = withOtherMods(h, others);
            PlayerPersistent.setSeasonSeen(old, 7);
            PlayerPersistent.setLastMainPosition(old, Level.f_46428_, new BlockPos(1, 70, 1));
            ServerPlayer now = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            // The test's comments pair false with a death and true with the way home from the End.
            now.m_9015_(old, fromEnd);
            String step = fromEnd ? "the way home from the End" : "a respawn";
            assertOthersKept(h, now, others, step);
            h.m_246336_(PlayerPersistent.seasonSeen(now) == 7
                            && PlayerPersistent.isTotemGranted(now)
                            && PlayerPersistent.getLastMainPosition(now).isPresent(),
                    "BSP-Core's keys passed over at " + step);
        }
        h.m_177412_();
    }

    // --- the Clone handler fills in only what is missing ---

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void clone_copies_only_missing_bsp_keys(GameTestHelper h) {
        ServerPlayer old = withOtherMods(h, otherMods());
        PlayerPersistent.setSeasonSeen(old, 3);
        PlayerPersistent.setCoinEpoch(old, 9);

        // a new player that already carries other mods' data must get the
        // keys BSP-Core owns and nothing more changes in its compound
        ServerPlayer now = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        CompoundTag theirs = new CompoundTag();
        theirs.m_128359_("othermod:fresh", "theirs");
        // SeasonSeen is already present with 5 and must survive, while CoinEpoch is absent and
        // must come over as 9.
        theirs.m_128405_("bsp_core:SeasonSeen", 5);
        now.getPersistentData().m_128365_("PlayerPersisted", theirs);

        List<String> copied = PlayerPersistent.copyOwnKeys(old, now);
        CompoundTag after = now.getPersistentData().m_128469_("PlayerPersisted");
        h.m_246336_(after == theirs, "the new player's compound is edited, not replaced");
        h.m_246336_(copied.contains("bsp_core:CoinEpoch")
                        && copied.contains("bsp_core:TotemGranted")
                        && !copied.contains("bsp_core:SeasonSeen"),
                "only missing BSP keys are copied: " + copied);
        h.m_246336_(after.m_128451_("bsp_core:SeasonSeen") == 5
                        && after.m_128451_("bsp_core:CoinEpoch") == 9,
                "a key already there is not overwritten");
        h.m_246336_("theirs".equals(after.m_128461_("othermod:fresh"))
                        && !after.m_128441_("BalmData")
                        && !after.m_128441_("integrateddynamics:infoBookSpawned"),
                "no other mod's key is read or written");

        // the Clone event itself, posted on the bus, into a player that
        // already carries other mods' data (existing keys are not
        // overwritten; nothing BSP does not own is created)
        ServerPlayer posted = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        CompoundTag rebuilt = new CompoundTag();
        rebuilt.m_128359_("othermod:fresh", "theirs");
        rebuilt.m_128405_("bsp_core:SeasonSeen", 5);
        posted.getPersistentData().m_128365_("PlayerPersisted", rebuilt);
        // Posting on the bus runs whatever Clone handler is registered, not only copyOwnKeys, into
        // a player that already has other mods' data.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(
                posted, old, true));
        CompoundTag afterEvent = posted.getPersistentData()
                .m_128469_("PlayerPersisted");
        h.m_246336_(afterEvent == rebuilt
                        && afterEvent.m_128451_("bsp_core:CoinEpoch") == 9
                        && afterEvent.m_128451_("bsp_core:SeasonSeen") == 5
                        && !afterEvent.m_128441_("BalmData")
                        && "theirs".equals(afterEvent.m_128461_("othermod:fresh")),
                "the Clone handler fills in only the missing BSP keys, in the same compound");

        // both players already carrying the same compound: nothing to copy
        ServerPlayer shared = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // Both players now hold the very same compound, so every key is already present and
        // nothing is copied.
        shared.getPersistentData().m_128365_("PlayerPersisted",
                old.getPersistentData().m_128469_("PlayerPersisted"));
        h.m_246336_(PlayerPersistent.copyOwnKeys(old, shared).isEmpty(), "the same compound: nothing to copy");

        // and an old player with no persisted data leaves nothing to copy
        ServerPlayer bare = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        ServerPlayer next = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // With nothing to copy, copyOwnKeys must not create PlayerPersisted on the new player.
        h.m_246336_(PlayerPersistent.copyOwnKeys(bare, next).isEmpty()
                        && !next.getPersistentData().m_128441_("PlayerPersisted"),
                "nothing to copy makes nothing");
        h.m_177412_();
    }

    // --- a player whose data was never there ---

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void player_without_persisted_data_gets_only_bsp_keys(GameTestHelper h) {
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // The compound must not exist before BSP-Core's first write.
        h.m_277053_(p.getPersistentData().m_128441_("PlayerPersisted"),
                "a fresh player has no PlayerPersisted");

        // the first writes make the compound — never before them
        PlayerPersistent.setTotemGranted(p, true);
        PlayerPersistent.setSeasonSeen(p, 1);
        PlayerPersistent.setLastMainPosition(p, Level.f_46428_, new BlockPos(0, 64, 0));
        CompoundTag persisted = p.getPersistentData().m_128469_("PlayerPersisted");
        h.m_246336_(!persisted.m_128456_(), "it was made");
        // only BSP-Core's own keys in it
        for (String key : persisted.m_128431_()) {
            h.m_246336_(key.startsWith("bsp_core:"), "only BSP-Core's keys in it, not " + key);
        }
        h.m_246336_(PlayerPersistent.isTotemGranted(p) && PlayerPersistent.seasonSeen(p) == 1
                        && PlayerPersistent.getLastMainPosition(p).isPresent(),
                "and BSP-Core reads them back");

        // a later write goes through the same compound (made once, not twice)
        persisted.m_128359_("othermod:later", "x");
        PlayerPersistent.setCoinEpoch(p, 3);
        h.m_246336_("x".equals(PlayerPersistent.get(p).m_128461_("othermod:later")),
                "the compound made once is the one kept");
        h.m_177412_();
    }

    // --- the Siege's times: another clock, and the old names ---

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void siege_times_from_another_clock_and_old_names(GameTestHelper h) {
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // Siege times are compared against this clock value.
        long now = h.m_177100_().m_7654_().m_129783_().m_46467_();
        CompoundTag data = p.getPersistentData();

        // a Siege running on THIS clock is active
        data.m_128356_("bsp_core:SiegeUntil", now + 100);
        h.m_246336_(Siege.active(p), "a Siege running on this clock is active");

        // a time far beyond this clock reads as not running
        data.m_128356_("bsp_core:SiegeUntil", now + 50_000_000L);
        h.m_277053_(Siege.active(p), "a time from another clock counts as none");
        // The new-name key is removed so the old-name check below cannot pass because of it.
        data.m_128473_("bsp_core:SiegeUntil");

        // saved under the old root names — still running off them
        data.m_128356_("SiegeUntil", now + 100);
        h.m_246336_(Siege.active(p), "a Siege saved under the old name still runs");

        // old-name times that are over are removed at login
        data.m_128356_("SiegeUntil", now - 5);
        data.m_128356_("SiegeReadyAt", now - 5);
        Siege.onLogin(new PlayerEvent.PlayerLoggedInEvent(p));
        h.m_246336_(!data.m_128441_("SiegeUntil")
                        && !data.m_128441_("SiegeReadyAt"),
                "old-name times that are over go at login");
        h.m_277053_(Siege.active(p), "and nothing runs");
        h.m_177412_();
    }

    // --- the Siege's recharge through a death and The End ---

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void siege_recharge_carries_on_through_a_death_and_the_end(GameTestHelper h) {
        long now = h.m_177100_().m_7654_().m_129783_().m_46467_();
        // a death ends the running Siege but carries the recharge over;
        // the way home from The End keeps both
        for (boolean death : new boolean[] {true, false}) {
            ServerPlayer old = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            CompoundTag persisted = PlayerPersistent.get(old);
            persisted.m_128356_("bsp_core:SiegeUntil", now + 100);
            persisted.m_128356_("bsp_core:SiegeReadyAt", now + 3000);
            h.m_246336_(Siege.active(old), "Siege runs");
            ServerPlayer next = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            // The flag is inverted on purpose: false is the death case and true is the way home
            // from the End.
            next.m_9015_(old, !death); // keepEverything=false = death, true = the End
            CompoundTag after = next.getPersistentData()
                    .m_128469_("PlayerPersisted");
            h.m_246336_(after.m_128454_("bsp_core:SiegeReadyAt") == now + 3000,
                    "the recharge carries on after " + (death ? "a death" : "the End"));
            if (death) {
                h.m_277053_(Siege.active(next),
                        "a death ends the running Siege");
            } else {
                h.m_246336_(Siege.active(next),
                        "the way home from the End does not end it");
            }
        }
        // old-name root times at a death: the recharge still carries over
        ServerPlayer was = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        was.getPersistentData().m_128356_("SiegeUntil", now + 100);
        was.getPersistentData().m_128356_("SiegeReadyAt", now + 3000);
        ServerPlayer then = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        then.m_9015_(was, false);
        h.m_246336_(then.getPersistentData()
                .m_128469_("PlayerPersisted")
                .m_128454_("bsp_core:SiegeReadyAt") == now + 3000,
                "an old-place recharge running at the death carries on too");
        h.m_277053_(Siege.active(then), "the death ended the old-place Siege");
        // root times are moved into the shared compound on the way home
        // from The End and keep running
        ServerPlayer inEnd = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        inEnd.getPersistentData().m_128356_("bsp_core:SiegeUntil", now + 100);
        inEnd.getPersistentData().m_128356_("bsp_core:SiegeReadyAt", now + 3000);
        ServerPlayer home = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        home.m_9015_(inEnd, true);
        CompoundTag homeData = home.getPersistentData()
                .m_128469_("PlayerPersisted");
        h.m_246336_(homeData.m_128454_("bsp_core:SiegeUntil") == now + 100
                        && homeData.m_128454_("bsp_core:SiegeReadyAt") == now + 3000
                        && Siege.active(home),
                "root times are moved over on the way home from the End and keep running");
        // a time from another clock counts as none and is removed
        ServerPlayer carried = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // Siege.active drops an out-of-range time as it reads it, so the presence check only means
        // anything after that call.
        PlayerPersistent.get(carried).m_128356_("bsp_core:SiegeUntil", now + 50_000_000L);
        h.m_277053_(Siege.active(carried), "a time from another clock counts as none");
        h.m_277053_(PlayerPersistent.get(carried).m_128441_("bsp_core:SiegeUntil"),
                "and is removed");
        h.m_177412_();
    }

    // --- only PlayerPersistent names the shared compound ---

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void only_the_helper_names_the_shared_compound(GameTestHelper h) throws Exception {
        // outside this suite and PlayerPersistent, no BSP-Core class may
        // contain "PlayerPersisted" or "ForgeData" anywhere in its bytes
        IModFileInfo info = ModList.get().getModFileById("bsp_core");
        h.m_246336_(info != null, "BSP-Core's mod file is listed");
        Path root = info.getFile().getSecureJar().getRootPath();
        byte[][] needles = {
                "PlayerPersisted".getBytes(StandardCharsets.UTF_8),
                "ForgeData".getBytes(StandardCharsets.UTF_8),
        };
        List<String> found = new ArrayList<>();
        int classes = 0;
        try (Stream<Path> walk = Files.walk(root)) {
            // The cast to Iterable lets a for-each read the stream, while the try above still
            // closes the walk and its open directory handles.
            for (Path c : (Iterable<Path>) walk
                    .filter(f -> f.toString().endsWith(".class"))::iterator) {
                // Separators are turned into '/' so the prefix and equality checks below match
                // however the file system writes paths.
                String name = root.relativize(c).toString().replace('\\', '/');
                classes++;
                // the enforcement suite lists the needles, and PlayerPersistent
                // is the one owner of the compound — neither is a violation
                if (name.startsWith("com/tortavik/bsp_core/gametest/")
                        || name.equals("com/tortavik/bsp_core/data/PlayerPersistent.class"))
                    continue;
                byte[] bytes = Files.readAllBytes(c);
                for (byte[] needle : needles) {
                    // Class files keep string constants in modified UTF-8, which for these ASCII
                    // names is the same bytes as UTF-8. So a literal anywhere in the class shows
                    // up as a raw byte run, including inside a longer string that only contains
                    // the name.
                    if (indexOf(bytes, needle) >= 0) {
                        found.add(name + " names " + new String(needle,
                                StandardCharsets.UTF_8));
                    }
                }
            }
        }
        // The count guards against a vacuous pass: a wrong root or a walk that reaches no classes
        // would leave found empty and pass. The check fails if BSP-Core ever ships 500 classes or
        // fewer, so the bound has to stay under the real count.
        h.m_246336_(classes > 500, "the scan read BSP-Core's classes (" + classes + ")");
        h.m_246336_(found.isEmpty(), "go through PlayerPersistent instead: " + found);
        h.m_177412_();
    }

    /**
     * This is a plain first-match search that returns the start index, or -1 when there is no
     * match. The bound i + needle.length <= hay.length keeps hay[i + j] in range, and a needle
     * longer than hay returns -1 without looping.
     */
    private static int indexOf(byte[] hay, byte[] needle) {
        for (int i = 0; i + needle.length <= hay.length; i++) {
            boolean match = true;
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    match = false;
                    break;
                }
            }
            if (match) return i;
        }
        return -1;
    }
}
