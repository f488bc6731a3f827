package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.compat.LuckPermsBridge;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.looks.HatModels;
import com.tortavik.bsp_core.looks.LookActions;
import com.tortavik.bsp_core.looks.LookLayout;
import com.tortavik.bsp_core.looks.LookLayout.Face;
import com.tortavik.bsp_core.looks.LookOwner;
import com.tortavik.bsp_core.looks.LookOwners;
import com.tortavik.bsp_core.looks.LookOwners.Shown;
import com.tortavik.bsp_core.looks.LookPixels;
import com.tortavik.bsp_core.looks.PaintTools;
import com.tortavik.bsp_core.looks.PaintTools.Painting;
import com.tortavik.bsp_core.looks.ScoreLeader;
import com.tortavik.bsp_core.looks.TotemHats;
import com.tortavik.bsp_core.looks.TotemLook;
import com.tortavik.bsp_core.looks.TotemLook.Head;
import com.tortavik.bsp_core.looks.TotemLook.Run;
import com.tortavik.bsp_core.looks.TotemLooks;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.score.ScoreService;
import com.tortavik.bsp_core.totem.ShatterTotemBlock;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TotemIdentity;
import com.tortavik.bsp_core.totem.TotemOwner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Totem dressing. The contract: a picture is checked on the server (whole,
 * in a capped paint byte array), belongs to the owner's own uuid, hats
 * follow the VIP perks, and what the world shows is what the state says -
 * a totem that goes unclaimed goes plain.
 *
 * Everything that reads LuckPerms takes its question through an injected
 * source here, so tests never depend on a permission backend being loaded.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class LooksGameTests {

    /**
     * Every test uses this one template and this one batch. Tests in a batch run together, so each
     * test restores any statics it swaps.
     */
    private static final String EMPTY = "empty";
    private static final String BATCH = "tripwire";

    private static ServerPlayer player(GameTestHelper h) {
        return MockPlayers.serverPlayer(h, GameType.SURVIVAL);
    }

    private static TotemOwner owner(ServerPlayer p) {
        return new TotemOwner(p.m_20148_(), p.m_36316_().getName());
    }

    /** A totem standing at the test position, owned by {@code owner}. */
    private static ShatterTotemBlockEntity totem(GameTestHelper h, BlockPos pos, ServerPlayer owner) {
        h.m_177245_(pos, ModBlocks.SHATTER_TOTEM.get());
        ShatterTotemBlockEntity be = (ShatterTotemBlockEntity) h.m_177347_(pos);
        be.setOwner(owner(owner));
        return be;
    }

    /**
     * Every one of the PAINT_PIXELS pixels is set to index, and the array is PAINT_BYTES long.
     */
    private static byte[] paintAll(int index) {
        byte[] paint = new byte[TotemLook.PAINT_BYTES];
        for (int i = 0; i < TotemLook.PAINT_PIXELS; i++)
            TotemLook.setPixel(paint, i, index);
        return paint;
    }

    /** A look is checked into a whole painting and comes back whole. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void a_look_is_checked_and_saved_whole(GameTestHelper h) {
        UUID id = UUID.randomUUID();
        // Two pixels share each byte, so 1,552 pixels pack into 1,552 / 2 = 776 bytes. Each pixel
        // therefore holds a palette index from 0 to 15, which is why a painting allows at most 16
        // colours.
        h.m_246336_(TotemLook.PAINT_PIXELS == 1552 && TotemLook.PAINT_BYTES == 776,
                "a painting covers the body and head: 1,552 pixels in 776 bytes, got "
                        + TotemLook.PAINT_PIXELS);

        // The three kinds, each sound.
        h.m_246336_(TotemLook.solid(id, 0x7A4FD6).problem() == null, "one colour is a sound solid look");
        h.m_246336_(TotemLook.gradient(id, Run.UP, 0xFFD23A, 0xB0203A).problem() == null,
                "two stops are a sound gradient");
        h.m_246336_(TotemLook.gradient(id, Run.SIDE, 0x000001, 0x000002, 0x000003).problem() == null,
                "three stops are a sound gradient");
        // A gradient takes two or three stops. Both four stops and one stop give bad_colours.
        h.m_246336_("bad_colours".equals(TotemLook.gradient(id, Run.UP, 1, 2, 3, 4).problem()),
                "four stops are refused");
        h.m_246336_("bad_colours".equals(TotemLook.gradient(id, Run.UP, 1).problem()),
                "one stop is no gradient");
        // 0x1000000 is the first value that needs more than 24 bits.
        h.m_246336_("bad_colour".equals(TotemLook.solid(id, 0x1000000).problem()),
                "a colour past 0xFFFFFF is refused");

        // Hats are checked against the list, not against anyone's permission.
        h.m_246336_("unknown_hat".equals(TotemLook.solid(id, 1).withHat("crown_of_nowhere").problem()),
                "a hat that is not in the list is refused");
        h.m_246336_(TotemLook.solid(id, 1).withHat("top_hat").problem() == null, "a listed hat is fine");

        int[] sixteen = new int[16];
        // Sixteen palette entries with every pixel on index 15, the highest index four bits can
        // hold.
        h.m_246336_(TotemLook.painted(id, sixteen, paintAll(15)).problem() == null,
                "16 colours may be painted");
        h.m_246336_("too_many_colours".equals(TotemLook.painted(id, new int[17], paintAll(0)).problem()),
                "17 colours are refused");
        // Ten bytes instead of PAINT_BYTES, so the size alone makes it unsound.
        h.m_246336_("bad_painting".equals(TotemLook.painted(id, new int[4], new byte[10]).problem()),
                "a painting of the wrong size is refused");
        // A four-colour palette has indices 0 to 3, so a painting of index 4 points past it.
        h.m_246336_("bad_painting".equals(TotemLook.painted(id, new int[4], paintAll(4)).problem()),
                "a pixel past the palette is refused");

        // Pixels are packed two to a byte, odd and even both kept.
        byte[] paint = paintAll(1);
        TotemLook.setPixel(paint, 0, 2);
        TotemLook.setPixel(paint, 1551, 3);
        TotemLook painted = TotemLook.painted(id, new int[] { 0x101418, 0x1B2340, 0xFF7A1E, 0xFFD23A },
                paint).withHead(Head.PLAYER).withHat("beanie");
        // Pixel 0 is set to 2 and pixel 1 shares its byte, so pixel 1 must still read 1: writing
        // one half of a byte must leave the other half alone. Pixel 1551 is the last pixel, at an
        // odd index, and checks the other half of the last byte.
        h.m_246336_(painted.pixel(0) == 2 && painted.pixel(1) == 1 && painted.pixel(1551) == 3,
                "pixels are packed two to a byte");

        // What is checked in comes back out whole, hat and all.
        for (TotemLook look : List.of(painted,
                TotemLook.gradient(id, Run.SIDE, 5, 6, 7).withHat("halo"),
                TotemLook.solid(id, 0xC8283C))) {
            h.m_246336_(look.equals(TotemLook.load(look.save())), "a look comes back whole from its tag: " + look);
        }

        // A hat that no longer exists makes the saved look load as plain.
        CompoundTag broken = TotemLook.solid(id, 1).withHat("top_hat").save();
        // Only the hat id is swapped for one not in the list. The whole look then loads as null,
        // not as the look without a hat.
        broken.m_128359_("Hat", "gone_in_an_update");
        h.m_246336_(TotemLook.load(broken) == null, "a saved look with an unknown hat loads as plain");
        h.m_177412_();
    }

    /** A look is the owner's: it goes when the totem changes hands, on any surface. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void a_look_stays_with_its_owner_and_goes_with_a_new_one(GameTestHelper h) {
        ServerPlayer ann = player(h);
        ServerPlayer bob = player(h);
        BlockPos pos = new BlockPos(1, 2, 1);
        ShatterTotemBlockEntity be = totem(h, pos, ann);
        try {
            TotemLook look = TotemLook.gradient(ann.m_20148_(), Run.UP, 0xFFD23A, 0xFF7A3C, 0xB0203A)
                    .withHat("wizard");
            be.setLook(look);
            h.m_246336_(look.equals(be.getLook()), "the owner's look is on the totem");

            // A saved totem loads with its look.
            CompoundTag saved = be.m_187482_();
            // A fresh block entity reading the saved tag stands in for the totem being reloaded
            // from disk.
            ShatterTotemBlockEntity copy = new ShatterTotemBlockEntity(h.m_177449_(pos), be.m_58900_());
            copy.m_142466_(saved);
            h.m_246336_(look.equals(copy.getLook()), "a saved totem loads with its look");

            // Only the thing the client renders travels - no pixels in the tracker.
            h.m_246336_(be.m_5995_().m_128441_("Shown") && !be.m_5995_().m_128441_("Look"),
                    "clients get what the totem shows, never the look itself");

            // The object follows its own rules: an item tag marked with the
            // owner it was stamped for carries the look out.
            CompoundTag item = new CompoundTag();
            be.writeToStackTag(item);
            h.m_246336_(look.equals(TotemLook.readFor(item, ann.m_20148_())),
                    "the picked-up totem carries its look");
            h.m_246336_(TotemLook.readFor(item, bob.m_20148_()) == null, "nobody else may wear it");

            // An item under a new owner's name does not wear the look: the
            // stamp dies with the owner, whichever way the item is handed over.
            ItemStack stack = new ItemStack(ModItems.SHATTER_TOTEM.get());
            stack.m_41751_(item.m_6426_());
            // Stamping bob's name on a stack that carries ann's look must strip the look tag.
            owner(bob).applyTo(stack);
            h.m_246336_(!stack.m_41784_().m_128441_("Look"),
                    "an item that changes owner loses the look");

            // And so does a totem that changes hands: a new owner gets a plain
            // totem, and going back does not bring an old look back.
            be.setOwner(owner(bob));
            h.m_246336_(be.getLook() == null, "the new owner gets a plain totem");
            be.setOwner(owner(ann));
            h.m_246336_(be.getLook() == null, "and the old owner gets it back plain");
            h.m_246336_(!be.m_187482_().m_128441_("Look"), "a plain totem saves no look");

            // A look made for someone other than the owner is not worn.
            copy.setLook(TotemLook.solid(bob.m_20148_(), 0x2FA860));
            h.m_246336_(copy.getLook() == null, "a look made for another player does not show");
        } finally {
            ((ShatterTotemBlockEntity) h.m_177347_(pos)).setOwner(null);
        }
        h.m_177412_();
    }

    /** Dressing needs bsp_core.looks; each hat needs its own permission. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void dressing_and_hats_follow_the_permissions(GameTestHelper h) {
        ServerPlayer vip = player(h);
        ServerPlayer buyer = player(h);
        ServerPlayer plain = player(h);
        BlockPos vipAt = new BlockPos(1, 2, 1);
        BlockPos buyerAt = new BlockPos(3, 2, 1);

        // The fake world: the VIP has dressing, the buyer two hats - a
        // plain one and an exclusive one (named in the config).
        Map<UUID, Set<String>> nodes = Map.of(
                vip.m_20148_(), Set.of("bsp_core.looks"),
                buyer.m_20148_(), Set.of(TotemHats.permission("beanie"), TotemHats.permission("halo")));
        // The permission source and the exclusive list are static and shared by every test in the
        // batch. Both are saved here and put back in finally.
        java.util.function.BiFunction<UUID, String, Boolean> realSource =
                TotemLooks.permissionSource;
        List<? extends String> realExclusive = BSPConfig.LOOKS_EXCLUSIVE_HATS.get();

        ShatterTotemBlockEntity vipTotem = totem(h, vipAt, vip);
        ShatterTotemBlockEntity buyerTotem = totem(h, buyerAt, buyer);
        try {
            // Without a permission backend only the operators may dress.
            if (!LuckPermsBridge.isPresent()) {
                TotemLooks.permissionSource = null;
                h.m_246336_(!TotemLooks.mayDress(vip), "without LuckPerms only operators may dress totems");
            }

            // An unknown uuid gets an empty set and so false. This source never answers null,
            // unlike the one further down.
            TotemLooks.permissionSource = (id, node) -> nodes.getOrDefault(id, Set.of()).contains(node);
            // Marking halo exclusive takes it out of what dressing alone grants. Only its own
            // permission gives it.
            BSPConfig.LOOKS_EXCLUSIVE_HATS.set(List.of("halo"));

            h.m_246336_(TotemLooks.mayDress(vip) && !TotemLooks.mayDress(buyer) && !TotemLooks.mayDress(plain),
                    "only the VIP may dress");

            // The VIP has every hat but the exclusive one.
            h.m_246336_(TotemLooks.ownsHat(vip, "top_hat") && TotemLooks.ownsHat(vip, "propeller"),
                    "VIP has every hat");
            h.m_246336_(!TotemLooks.ownsHat(vip, "halo"), "except an exclusive one");

            // A buyer has the hats they bought, exclusive or not, and no dressing.
            h.m_246336_(TotemLooks.ownsHat(buyer, "beanie") && TotemLooks.ownsHat(buyer, "halo")
                            && !TotemLooks.ownsHat(buyer, "top_hat"),
                    "a buyer has the hats they bought, exclusive or not");
            h.m_246336_(TotemLooks.hats(plain).isEmpty() && !TotemLooks.ownsHat(vip, "no_such_hat"),
                    "nobody has an unknown hat");

            // Hats are listed in the tab's order.
            h.m_246336_(TotemLooks.hats(buyer).equals(List.of("halo", "beanie")),
                    "hats are listed in the tab's order: " + TotemLooks.hats(buyer));

            TotemLook vipLook = TotemLook.solid(vip.m_20148_(), 0x7A4FD6).withHat("top_hat");

            // A totem is dressed by its owner and their look is made for their eyes.
            h.m_246336_("not_owner".equals(TotemLooks.refusal(vip, buyerTotem, vipLook)),
                    "only the owner dresses a totem");
            h.m_246336_("not_yours".equals(TotemLooks.refusal(vip, vipTotem, TotemLook.solid(buyer.m_20148_(), 1))),
                    "a look is made for its wearer");
            h.m_246336_("unknown_hat".equals(
                            TotemLooks.refusal(vip, vipTotem, vipLook.withHat("crown_of_nowhere"))),
                    "a broken look is refused");
            h.m_246336_("hat_not_owned".equals(
                            TotemLooks.refusal(vip, vipTotem, vipLook.withHat("halo"))),
                    "an exclusive hat needs its own permission");
            h.m_246336_("no_dressing".equals(
                            TotemLooks.refusal(buyer, buyerTotem, TotemLook.solid(buyer.m_20148_(), 1)
                                    .withHat("beanie"))),
                    "a hat buyer does not unlock dressing");

            // apply() puts the look on and owns the time it records.
            h.m_246336_(TotemLooks.apply(vip, vipTotem, vipLook) == null && vipTotem.getLook() != null
                            && "top_hat".equals(vipTotem.getLook().hat()),
                    "the VIP dresses their totem");
            // apply stamps its own time on the look, so the worn look is never older than the one
            // passed in.
            h.m_246336_(vipTotem.getLook().made() >= vipLook.made(),
                    "the look put on is timed by the server");
            h.m_246336_(TotemLooks.apply(buyer, buyerTotem, TotemLook.solid(buyer.m_20148_(), 1)) != null
                            && buyerTotem.getLook() == null,
                    "a refused look is not put on");
        } finally {
            TotemLooks.permissionSource = realSource;
            BSPConfig.LOOKS_EXCLUSIVE_HATS.set(realExclusive);
            ((ShatterTotemBlockEntity) h.m_177347_(vipAt)).setOwner(null);
            ((ShatterTotemBlockEntity) h.m_177347_(buyerAt)).setOwner(null);
        }
        h.m_177412_();
    }

    /** The rule that decides what is ON a totem: a totem without a record shows plain. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void a_totem_shows_its_look_only_with_dressing(GameTestHelper h) {
        UUID id = UUID.randomUUID();
        TotemLook look = TotemLook.solid(id, 0x7A4FD6).withHat("top_hat");

        // No owner record: plain.
        h.m_246336_(LookOwners.shown(look, null) == LookOwners.Shown.PLAIN,
                "an owner with no record shows a plain totem");

        // A VIP's totem shows its look and hat.
        LookOwner vip = new LookOwner();
        vip.dressing = true;
        vip.owned.addAll(List.of("top_hat", "beanie"));
        h.m_246336_(look.equals(LookOwners.shown(look, vip).body())
                && "top_hat".equals(LookOwners.shown(look, vip).hat()),
                "a VIP's totem shows its look and hat");
        // A look with an empty hat shows "" as its hat, never null.
        h.m_246336_("".equals(LookOwners.shown(look.withHat(""), vip).hat()),
                "a look without a hat shows none");
        // A hat no longer owned shows as no hat.
        h.m_246336_("".equals(LookOwners.shown(look.withHat("wizard"), vip).hat()),
                "a hat the owner no longer has is not shown");
        h.m_246336_(LookOwners.shown(null, vip).body() == null, "an undressed totem stays plain");
        // A VIP's totem that is not dressed yet shows no hat either - not the
        // newest bought hat either; the VIP will pick hats in the totem menu.
        vip.bought.put("beanie", 100L);
        h.m_246336_("".equals(LookOwners.shown(null, vip).hat()),
                "a VIP's undressed totem wears no hat, bought hats or not");

        // A lapsed VIP: the look hides, the bought hat stays on.
        LookOwner lapsed = new LookOwner();
        lapsed.owned.add("beanie");
        lapsed.bought.put("beanie", 100L);
        // The lapsed owner has no dressing, so the body hides while the owned, bought beanie stays
        // on.
        Shown s = LookOwners.shown(look, lapsed);
        h.m_246336_(s.body() == null && "beanie".equals(s.hat()),
                "when VIP lapses the look hides but the bought hat stays on: " + s);

        // An ordinary buyer's undressed totem wears the newest bought hat,
        // or a hat they chose - but always from what they actually own, so
        // that a hat they refunded or lost stops being worn at once.
        LookOwner buyer = new LookOwner();
        buyer.owned.addAll(List.of("halo", "beanie"));
        buyer.bought.put("halo", 100L);
        buyer.bought.put("beanie", 200L); // the newest
        h.m_246336_("beanie".equals(LookOwners.shown(null, buyer).hat()),
                "the newest bought hat goes on by itself");
        buyer.hatChoice = "halo";
        h.m_246336_("halo".equals(LookOwners.shown(null, buyer).hat()),
                "a chosen hat wins");
        // "-" is an explicit choice of no hat. An empty choice, used below, means no choice, and
        // the newest owned hat is worn instead.
        buyer.hatChoice = "-";
        h.m_246336_("".equals(LookOwners.shown(null, buyer).hat()),
                "no hat, when chosen");
        buyer.hatChoice = "top_hat"; // not owned: the buyer has no VIP
        // top_hat is not owned, so the choice is ignored and the newest bought hat wins: beanie at
        // 200 over halo at 100.
        h.m_246336_("beanie".equals(LookOwners.shown(null, buyer).hat()),
                "a chosen hat they no longer have falls back to the newest");
        buyer.owned.remove("beanie"); // lost it
        buyer.hatChoice = "";
        // beanie keeps its bought time of 200 but is no longer owned, so halo, the only owned hat,
        // is worn. Bought times only count for hats still owned.
        h.m_246336_("halo".equals(LookOwners.shown(null, buyer).hat()),
                "a hat taken away is not worn");

        // And the record comes back whole: this is the thing that travels.
        h.m_246336_(LookOwner.load(buyer.save()).save().equals(buyer.save()),
                "the record comes back whole from its tag");
        h.m_177412_();
    }

    /** The check records a player's perks and says what opened or closed. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void a_check_records_dressing_hats_and_a_lapse(GameTestHelper h) {
        ServerPlayer vip = player(h);
        ServerPlayer buyer = player(h);
        ServerPlayer plain = player(h);

        // Mutable sets, because this test grants and removes permissions partway through.
        Map<UUID, Set<String>> nodes = new HashMap<>();
        nodes.put(vip.m_20148_(), new HashSet<>(Set.of("bsp_core.looks")));
        nodes.put(buyer.m_20148_(), new HashSet<>(Set.of(TotemHats.permission("halo"))));

        java.util.function.BiFunction<UUID, String, Boolean> realSource =
                TotemLooks.permissionSource;
        List<UUID> told = new ArrayList<>();
        java.util.function.BiConsumer<MinecraftServer, UUID> listener =
                (srv, id) -> told.add(id);
        // The listener records every uuid announced through CHANGED. It is removed in finally so
        // it does not reach other tests.
        LookOwners.CHANGED.add(listener);
        try {
            TotemLooks.permissionSource = (id, node) -> nodes.getOrDefault(id, Set.of()).contains(node);
            LookOwners all = LookOwners.get(h.m_177100_().m_7654_());

            // Nothing owned: nothing recorded.
            h.m_246336_(!all.check(plain) && all.record(plain.m_20148_()) == null,
                    "a player with nothing gets no record");

            // The VIP's record has dressing and every hat.
            h.m_246336_(all.check(vip) && all.record(vip.m_20148_()).dressing
                            && all.record(vip.m_20148_()).owned.size() == TotemHats.IDS.size(),
                    "a VIP's record has dressing and every hat");
            // Same perks again: nothing changed, nothing written.
            h.m_246336_(!all.check(vip), "nothing changed, nothing written");

            // A buyer has no dressing, only the hat they bought.
            h.m_246336_(all.check(buyer) && List.of("halo").equals(all.record(buyer.m_20148_()).owned)
                            && !all.record(buyer.m_20148_()).dressing,
                    "a buyer's record has their hat only");
            // halo's first-seen time, kept to prove a later check does not restamp it.
            long haloAt = all.record(buyer.m_20148_()).bought.get("halo");
            // A new hat bought stamps its own time and keeps the old ones.
            nodes.get(buyer.m_20148_()).add(TotemHats.permission("beanie"));
            // haloAt is a primitive long, so == compares the value after unboxing, not object
            // identity. A second check must not restamp halo.
            h.m_246336_(all.check(buyer)
                            && all.record(buyer.m_20148_()).bought.get("halo") == haloAt,
                    "a hat keeps the time it was first seen");
            h.m_246336_(all.record(buyer.m_20148_()).bought.containsKey("beanie"),
                    "a new hat is recorded as bought");

            // The VIP lapses: the dressing goes, the change is announced.
            told.clear();
            nodes.get(vip.m_20148_()).remove("bsp_core.looks");
            // ... and they have a hat of their own.
            nodes.get(vip.m_20148_()).add(TotemHats.permission("viking"));
            h.m_246336_(all.check(vip) && !all.record(vip.m_20148_()).dressing
                            && told.contains(vip.m_20148_()),
                    "a lapse is recorded and announced");

            // ... and their totem shows only the bought hat.
            TotemLook look = TotemLook.solid(vip.m_20148_(), 1).withHat("top_hat");
            Shown s = LookOwners.shown(look, all.record(vip.m_20148_()));
            h.m_246336_(s.body() == null && "viking".equals(s.hat()),
                    "after the lapse only the bought hat shows: " + s);

            // VIP back: the look shows.
            nodes.get(vip.m_20148_()).add("bsp_core.looks");
            // body() is compared by identity: the shown body is the very look object passed in.
            h.m_246336_(all.check(vip)
                            && LookOwners.shown(look, all.record(vip.m_20148_())).body() == look,
                    "VIP back: the look shows again");

            // A newer record from the network replaces ours; an older one is
            // ignored, except for its staff clear.
            LookOwner theirs = all.record(vip.m_20148_()).copy();
            theirs.hatChoice = "viking";
            // Ten milliseconds newer than the local record, so the arriving copy replaces it. The
            // last argument of arrived, 0 here, carries no clear.
            theirs.updatedMs = all.record(vip.m_20148_()).updatedMs + 10;
            all.arrived(h.m_177100_().m_7654_(), vip.m_20148_(), theirs.save(), 0L);
            h.m_246336_("viking".equals(all.record(vip.m_20148_()).hatChoice),
                    "a newer record from the network is taken");

            LookOwner older = theirs.copy();
            older.hatChoice = "";
            older.updatedMs = 1L;
            // This record is older (updatedMs 1) and is ignored except for its clear time of 5,
            // which is still merged: clearedBefore must reach at least 5 while the newer hatChoice
            // survives.
            all.arrived(h.m_177100_().m_7654_(), vip.m_20148_(), older.save(), 5L);
            h.m_246336_("viking".equals(all.record(vip.m_20148_()).hatChoice)
                            && all.record(vip.m_20148_()).clearedBefore >= 5L,
                    "an older one is not, but its staff clear is");
        } finally {
            TotemLooks.permissionSource = realSource;
            LookOwners.CHANGED.remove(listener);
        }
        h.m_177412_();
    }

    /** Saved looks per player, hat choice, and the staff clear. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void saved_looks_and_a_staff_clear(GameTestHelper h) {
        ServerPlayer vip = player(h);
        ServerPlayer buyer = player(h);
        BlockPos pos = new BlockPos(1, 2, 1);

        Map<UUID, Set<String>> nodes = Map.of(
                vip.m_20148_(), Set.of("bsp_core.looks"),
                buyer.m_20148_(), Set.of(TotemHats.permission("beanie")));
        java.util.function.BiFunction<UUID, String, Boolean> realSource =
                TotemLooks.permissionSource;

        ShatterTotemBlockEntity totem = totem(h, pos, vip);
        try {
            TotemLooks.permissionSource = (id, node) -> nodes.getOrDefault(id, Set.of()).contains(node);
            MinecraftServer server = h.m_177100_().m_7654_();
            LookOwners all = LookOwners.get(server);

            // Saved looks belong to their maker: five at most.
            for (int i = 0; i < 5; i++) {
                // Slot -1 appends. Five appends fill the record.
                h.m_246336_(all.saveLook(vip, -1, TotemLook.solid(vip.m_20148_(), i)) == null,
                        "saved look " + (i + 1));
            }
            // A sixth append is refused with saved_full.
            h.m_246336_("saved_full".equals(
                            all.saveLook(vip, -1, TotemLook.solid(vip.m_20148_(), 9))),
                    "five saved looks at most");
            // A saved look can be replaced and deleted; not your own look is not saved.
            h.m_246336_(all.saveLook(vip, 2, TotemLook.solid(vip.m_20148_(), 0x2FA860)) == null
                            && all.record(vip.m_20148_()).saved.get(2).colours()[0] == 0x2FA860,
                    "a saved look can be replaced");
            // Deleting slot 0 leaves 4 of the 5.
            all.deleteLook(vip, 0);
            h.m_246336_(all.record(vip.m_20148_()).saved.size() == 4,
                    "and deleted");
            h.m_246336_("not_yours".equals(all.saveLook(vip, -1, TotemLook.solid(buyer.m_20148_(), 1))),
                    "only your own looks are saved");
            h.m_246336_("no_dressing".equals(all.saveLook(buyer, -1, TotemLook.solid(buyer.m_20148_(), 1))),
                    "saving looks takes dressing");

            // Hat choice from your own hats.
            h.m_246336_("hat_not_owned".equals(all.chooseHat(buyer, "top_hat"))
                            && all.chooseHat(buyer, "beanie") == null,
                    "a buyer picks among their own hats");
            h.m_246336_("beanie".equals(all.record(buyer.m_20148_()).hatChoice),
                    "the pick is recorded");

            // The staff clear: the worn and the saved looks go.
            h.m_246336_(TotemLooks.apply(vip, totem, TotemLook.solid(vip.m_20148_(), 0x7A4FD6)) == null
                            && totem.getLook() != null,
                    "dressed");
            // Made a minute ago, so a clear taken now counts as after it.
            TotemLook old = TotemLook.solid(vip.m_20148_(), 1).madeAt(System.currentTimeMillis() - 60_000);
            h.m_246336_(!all.cleared(old), "nothing cleared yet");

            // clearPlayer returns a non-negative result.
            h.m_246336_(all.clearPlayer(server, vip.m_20148_()) >= 0,
                    "staff clear");
            h.m_246336_(totem.getLook() == null, "the loaded totem's look comes off at once");
            h.m_246336_(all.record(vip.m_20148_()).saved.isEmpty(), "the saved looks go too");
            h.m_246336_(all.cleared(old), "a look made before the clear is taken off wherever it turns up");
            // Made a second after the clear, so it is kept.
            h.m_246336_(!all.cleared(TotemLook.solid(vip.m_20148_(), 1)
                            .madeAt(System.currentTimeMillis() + 1000)),
                    "a look made after it is not");
        } finally {
            TotemLooks.permissionSource = realSource;
            ((ShatterTotemBlockEntity) h.m_177347_(pos)).setOwner(null);
        }
        h.m_177412_();
    }

    /**
     * Puts the player at the centre of the block at pos, dx blocks along x, at the block's floor
     * height.
     */
    private static void standAt(GameTestHelper h, ServerPlayer p, BlockPos pos, double dx) {
        BlockPos at = h.m_177449_(pos);
        p.m_6034_(at.m_123341_() + 0.5 + dx, at.m_123342_(), at.m_123343_() + 0.5);
    }

    /** The block state follows what the totem shows. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void the_block_state_follows_what_the_totem_shows(GameTestHelper h) {
        ServerPlayer vip = player(h);
        BlockPos pos = new BlockPos(1, 2, 1);

        Map<UUID, Set<String>> nodes = new HashMap<>();
        nodes.put(vip.m_20148_(), new HashSet<>(Set.of("bsp_core.looks", TotemHats.permission("beanie"))));

        java.util.function.BiFunction<UUID, String, Boolean> realSource =
                TotemLooks.permissionSource;
        ShatterTotemBlockEntity totem = totem(h, pos, vip);
        try {
            TotemLooks.permissionSource = (id, node) -> nodes.getOrDefault(id, Set.of()).contains(node);
            LookOwners all = LookOwners.get(h.m_177100_().m_7654_());
            all.check(vip);
            // The LOOKS property is read again each time, so every check sees the current block
            // state.
            java.util.function.Supplier<Boolean> state = () ->
                    h.m_177232_(pos).m_61143_(ShatterTotemBlock.LOOKS);

            // No look yet: the totem wears its full baked model.
            h.m_246336_(!state.get(), "a plain totem has the full baked model");

            // Dressed: the state switches to the bare model and the look shows.
            h.m_246336_(TotemLooks.apply(vip, totem, TotemLook.solid(vip.m_20148_(), 0x7A4FD6)
                            .withHat("top_hat")) == null,
                    "dressed");
            h.m_246336_(state.get() && totem.shownBody() != null && "top_hat".equals(totem.shownHat()),
                    "a dressed totem has the bare model and shows its look");

            // The VIP lapses: the totem turns plain at once, the bought hat stays on.
            nodes.get(vip.m_20148_()).remove("bsp_core.looks");
            all.check(vip);
            h.m_246336_(!state.get() && totem.shownBody() == null && "beanie".equals(totem.shownHat()),
                    "VIP lapses: the totem turns plain at once and keeps the bought hat");
            // Hiding the look on a lapse keeps it stored, so it returns when dressing comes back.
            h.m_246336_(totem.getLook() != null, "the look itself is kept");
            nodes.get(vip.m_20148_()).add("bsp_core.looks");
            all.check(vip);
            h.m_246336_(state.get() && "top_hat".equals(totem.shownHat()), "VIP back: the look is back");

            // Taking the look off a placed totem: the model changes, the
            // client hears about it - and no hat for a VIP, they pick in the tab.
            totem.setLook(null);
            // The VIP has dressing again at this point, so taking the look off leaves no hat even
            // with beanie bought.
            h.m_246336_(!state.get() && totem.shownHat().isEmpty(),
                    "taken off by a VIP: plain, no hat (they pick hats in the tab)");
            // The client tag now has no Body and an empty Hat.
            CompoundTag sent = totem.m_5995_().m_128469_("Shown");
            h.m_246336_(!sent.m_128441_("Body") && sent.m_128461_("Hat").isEmpty(),
                    "clients are told the plain body and no hat: " + sent);

            // Lapsed again: the plain totem wears the bought hat.
            nodes.get(vip.m_20148_()).remove("bsp_core.looks");
            all.check(vip);
            h.m_246336_("beanie".equals(totem.shownHat())
                            && "beanie".equals(totem.m_5995_().m_128469_("Shown").m_128461_("Hat")),
                    "VIP lapsed: the plain totem wears the bought hat");

            // Even with a look parked in it, a totem nobody claims goes plain.
            totem.setLook(TotemLook.solid(vip.m_20148_(), 1));
            // The owner is cleared after a look is put on. An unclaimed totem must show neither
            // the body nor a hat.
            totem.setOwner(null);
            h.m_246336_(!state.get() && totem.shownBody() == null && totem.shownHat().isEmpty(),
                    "unclaimed: plain, no hat");
        } finally {
            TotemLooks.permissionSource = realSource;
            ((ShatterTotemBlockEntity) h.m_177347_(pos)).setOwner(null);
        }
        h.m_177412_();
    }

    /** A VIP's totem placed from the item wears no hat; a buyer's wears theirs. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void a_placed_totem_of_a_vip_wears_no_hat(GameTestHelper h) {
        ServerPlayer vip = player(h);
        ServerPlayer buyer = player(h);
        BlockPos pos = new BlockPos(1, 2, 1);
        BlockPos other = new BlockPos(3, 2, 1);

        java.util.function.BiFunction<UUID, String, Boolean> realSource =
                TotemLooks.permissionSource;
        List<UUID> ids = new ArrayList<>();
        try {
            // The VIP has every permission, the buyer one bought hat.
            TotemLooks.permissionSource = (id, node) ->
                    id.equals(vip.m_20148_())
                            || (id.equals(buyer.m_20148_()) && node.equals(TotemHats.permission("chef")));
            LookOwners all = LookOwners.get(h.m_177100_().m_7654_());
            all.check(vip);
            all.check(buyer);
            // Every hat is recorded as bought for the VIP, one entry per id in the list.
            h.m_246336_(all.record(vip.m_20148_()).dressing
                            && all.record(vip.m_20148_()).bought.size() == TotemHats.IDS.size(),
                    "every hat counts as bought for the VIP");

            // Even on the floor, the VIP's totem wears no hat.
            ShatterTotemBlockEntity placed = placeFromItem(h, vip, pos, ids);
            h.m_246336_(placed.getLook() == null && placed.shownHat().isEmpty(),
                    "the VIP's placed totem wears no hat, got " + placed.shownHat());
            h.m_246336_(placed.m_5995_().m_128469_("Shown").m_128461_("Hat").isEmpty(),
                    "clients are told no hat");

            // A buyer's hat is theirs to wear out in the world.
            ShatterTotemBlockEntity bought = placeFromItem(h, buyer, other, ids);
            h.m_246336_("chef".equals(bought.shownHat()),
                    "a buyer without VIP wears their hat, got " + bought.shownHat());
        } finally {
            TotemLooks.permissionSource = realSource;
            // Placed totems are unowned and removed, and their ids are forgotten by the ledger, so
            // nothing outlives the test.
            for (BlockPos p : List.of(pos, other)) {
                if (h.m_177347_(p) instanceof ShatterTotemBlockEntity be) {
                    be.setOwner(null);
                    h.m_177100_().m_7471_(h.m_177449_(p), false);
                }
            }
            TotemLedger ledger = TotemLedger.get(h.m_177100_().m_7654_());
            ids.forEach(ledger::forget);
        }
        h.m_177412_();
    }

    /** Place a totem item owned by {@code p} at {@code pos} through the real click path. */
    private static ShatterTotemBlockEntity placeFromItem(GameTestHelper h, ServerPlayer p, BlockPos pos,
            List<UUID> ids) {
        BlockPos abs = h.m_177449_(pos);
        BlockPos ground = abs.m_7495_();
        // Puts a block under the spot so the click has a face to land on.
        h.m_177100_().m_46597_(ground, Blocks.f_50069_.m_49966_());
        ItemStack stack = new ItemStack(ModItems.SHATTER_TOTEM.get());
        // Gives the stack an identity. The id is kept so finally can forget it.
        TotemIdentity.ensure(stack);
        ids.add(TotemIdentity.id(stack));
        owner(p).applyTo(stack);
        p.m_21008_(InteractionHand.MAIN_HAND, stack);
        // Standing on the target space would keep the block from being placed there.
        standAt(h, p, pos, 1.5); // beside the spot, not on it
        p.m_20260_(true);
        stack.m_41661_(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ground).m_82520_(0, 0.5, 0), Direction.UP, ground, false)));
        p.m_20260_(false);
        h.m_246336_(h.m_177347_(pos) instanceof ShatterTotemBlockEntity, "the totem is placed");
        return (ShatterTotemBlockEntity) h.m_177347_(pos);
    }

    /** The looks tab: every request re-checked, and the cooldown counted. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void the_looks_tab_requests_are_checked(GameTestHelper h) {
        ServerPlayer vip = player(h);
        ServerPlayer other = player(h);
        BlockPos pos = new BlockPos(1, 2, 1);
        BlockPos abs = h.m_177449_(pos);

        Map<UUID, Set<String>> nodes = Map.of(vip.m_20148_(), Set.of("bsp_core.looks"));
        java.util.function.BiFunction<UUID, String, Boolean> realSource =
                TotemLooks.permissionSource;
        ShatterTotemBlockEntity totem = totem(h, pos, vip);
        try {
            TotemLooks.permissionSource = (id, node) -> nodes.getOrDefault(id, Set.of()).contains(node);
            // Cooldowns start empty and the short gap is switched off. Both are restored in
            // finally.
            LookActions.resetCooldowns();
            LookActions.gapMs = 0; // the cooldown has its own test below

            CompoundTag look = TotemLook.gradient(vip.m_20148_(), Run.UP, 0xFFD23A, 0xB0203A)
                    .withHat("halo").save();

            // Too far away means no: the packet is never to be trusted alone.
            standAt(h, vip, pos, 20);
            h.m_246336_("too_far".equals(
                            LookActions.perform(vip, abs, LookActions.Action.PUT, 0, "", look)),
                    "too far from the totem");

            standAt(h, vip, pos, 2);
            // The look is checked on the server.
            h.m_246336_("bad_look".equals(
                            LookActions.perform(vip, abs, LookActions.Action.PUT, 0, "", new CompoundTag())),
                    "an unreadable look is refused");

            h.m_246336_(LookActions.perform(vip, abs, LookActions.Action.PUT, 0, "", look) == null
                            && totem.getLook() != null,
                    "put on");
            // gapMs is 0 here, yet a second PUT is still refused as too_soon. A change has a wait
            // of its own apart from gapMs, and only resetCooldowns ends it in this test.
            h.m_246336_("too_soon".equals(
                            LookActions.perform(vip, abs, LookActions.Action.PUT, 0, "", look)),
                    "a second change at once waits");

            // Saving waits too; taking off does not.
            h.m_246336_("too_soon".equals(
                            LookActions.perform(vip, abs, LookActions.Action.SAVE, -1, "", look)),
                    "saving waits too");
            // Taking off skips the change wait, and the totem is left bare.
            h.m_246336_(LookActions.perform(vip, abs, LookActions.Action.TAKE_OFF, 0, "", null) == null
                            && totem.getLook() == null,
                    "taking off does not wait");
            // Every change below is preceded by a reset so the change wait does not refuse it.
            LookActions.resetCooldowns();

            h.m_246336_(LookActions.perform(vip, abs, LookActions.Action.SAVE, -1, "", look) == null,
                    "saved");
            LookActions.resetCooldowns();
            // Slot 0 holds the saved halo look, which is put on again.
            h.m_246336_(LookActions.perform(vip, abs, LookActions.Action.PUT_SAVED, 0, "", null) == null
                            && "halo".equals(totem.getLook().hat()),
                    "a saved look put on");
            // An empty slot is not an invitation to clear the totem.
            LookActions.resetCooldowns();
            // Slot 4 is empty. It gives no_saved and leaves the totem as it was.
            h.m_246336_("no_saved".equals(
                            LookActions.perform(vip, abs, LookActions.Action.PUT_SAVED, 4, "", null)),
                    "an empty slot");

            // Everything from a stranger is refused at the same gate.
            standAt(h, other, pos, 2);
            // The stranger is refused and the VIP's look stays on.
            h.m_246336_("not_owner".equals(
                            LookActions.perform(other, abs, LookActions.Action.TAKE_OFF, 0, "", null))
                            && totem.getLook() != null,
                    "only the owner takes a look off");
            h.m_246336_("not_owner".equals(
                            LookActions.perform(other, abs, LookActions.Action.PUT, 0, "",
                                    TotemLook.solid(other.m_20148_(), 1).save())),
                    "or puts one on");

            // Deleting a saved look.
            h.m_246336_(LookActions.perform(vip, abs, LookActions.Action.DELETE, 0, "", null) == null
                            && LookOwners.get(h.m_177100_().m_7654_()).record(vip.m_20148_()).saved.isEmpty(),
                    "a saved look dropped");

            // A hat is only picked among your own hats.
            h.m_246336_("hat_not_owned".equals(
                            LookActions.perform(other, abs, LookActions.Action.CHOOSE_HAT, 0, "wizard", null)),
                    "a hat pick needs the hat");

            // The cooldown catches what a button misses: requests a quarter
            // second apart at most.
            LookActions.gapMs = 250L;
            LookActions.resetCooldowns();
            // With gapMs at 250, two take-offs back to back trip the short gap and return
            // too_soon_short, even though a take-off skips the longer change wait.
            h.m_246336_(LookActions.perform(vip, abs, LookActions.Action.TAKE_OFF, 0, "", null) == null
                            && "too_soon_short".equals(LookActions.perform(vip, abs, LookActions.Action.TAKE_OFF, 0, "", null)),
                    "requests a quarter second apart at most");
        } finally {
            TotemLooks.permissionSource = realSource;
            LookActions.gapMs = 250L;
            LookActions.resetCooldowns();
            ((ShatterTotemBlockEntity) h.m_177347_(pos)).setOwner(null);
        }
        h.m_177412_();
    }

    /** One painting, every pixel a place, and places that fit the player texture. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void the_look_texture_covers_the_model_once(GameTestHelper h) {
        // The layout is laid out like the painting: first ordinal, first part.
        for (int k = 0; k < LookLayout.PARTS.length; k++) {
            LookLayout.Part p = LookLayout.PARTS[k];
            h.m_246336_(p.name().equals(TotemLook.PARTS[k]), "the parts are in the painting's order");
            int[] size = TotemLook.size(p.name());
            h.m_246336_(p.w() == size[0] && p.h() == size[1] && p.d() == size[2],
                    p.name() + " has the painting's size");
        }

        // No two pixels share a place, and every place is inside the 64x64 texture.
        boolean[] used = new boolean[64 * 64];
        // A one-element array, so the lambda can count.
        int[] count = { 0 };
        LookLayout.forEachPixel((n, part, face, i, j) -> {
            int[] at = LookLayout.at(part, face);
            int x = at[0] + i;
            int y = at[1] + j;
            h.m_246336_(x >= 0 && y >= 0 && x < 64 && y < 64,
                    part.name() + " " + face + " fits the texture");
            h.m_246336_(!used[y * 64 + x],
                    part.name() + " " + face + " overlaps another face at " + x + "," + y);
            used[y * 64 + x] = true;
            // Pixels must arrive numbered 0, 1, 2 and so on in the order they are visited.
            h.m_246336_(n == count[0]++, "pixels are numbered in order");
        });
        h.m_246336_(count[0] == TotemLook.PAINT_PIXELS, "every painted pixel has a place: " + count[0]);

        // The texel centres sit where the rendered quads' do, in model pixels.
        float[] c = LookLayout.texelCentre(LookLayout.PARTS[1], Face.NORTH, 0, 0);
        // The first texel of the torso front centres at x 11.5, y 15.5, z 5 in model pixels.
        h.m_246336_(c[0] == 11.5f && c[1] == 15.5f && c[2] == 5f,
                "the torso's front starts at its top right as seen from the front");
        // The head renders bowed forward: the back of its top rises and moves
        // toward the front.
        float[] top = LookLayout.texelCentre(LookLayout.PARTS[0], Face.UP, 0, 7);
        // Row 7 of the head's top is its back edge. Bowed forward, it sits above y 24 and in front
        // of z 11.5.
        h.m_246336_(top[1] > 24f && top[2] < 11.5f,
                "the head is bowed forward: the back of its top rises and moves toward the front: "
                        + top[1] + "," + top[2]);

        // And the texture a painting builds fills exactly its faces.
        UUID id = UUID.randomUUID();
        int[] solid = LookPixels.texture(TotemLook.solid(id, 0x7A4FD6));
        int filled = 0;
        // Only texels with full alpha count, so their number must equal the pixel count: nothing
        // outside the faces is drawn.
        for (int px : solid) filled += (px >>> 24) == 0xFF ? 1 : 0;
        h.m_246336_(filled == TotemLook.PAINT_PIXELS, "a look fills exactly the faces: " + filled);
        // The default is the creeper face: dark eyes on the head's front.
        int[] headAt = LookLayout.at(LookLayout.PARTS[0], Face.NORTH);
        // Row 2, column 1 of the head front is the creeper face's dark eye colour, 0x101418.
        h.m_246336_(
                (solid[(headAt[1] + 2) * 64 + headAt[0] + 1] & 0xFFFFFF) == 0x101418,
                "the creeper face is on the head's front");

        // A painted look carries its palette and paint through.
        byte[] paint = paintAll(0);
        TotemLook.setPixel(paint, 0, 1);
        int[] painted = LookPixels.texture(TotemLook.painted(id, new int[] { 0x112233, 0xFF7A1E }, paint));
        int[] first = LookLayout.at(LookLayout.PARTS[0], Face.EAST);
        // Pixel 0 is the head's east face at (0,0) and takes palette entry 1, 0xFF7A1E. The next
        // texel in the row is pixel 1 on entry 0. Both come back with alpha 0xFF.
        h.m_246336_(painted[first[1] * 64 + first[0]] == 0xFFFF7A1E
                        && painted[first[1] * 64 + first[0] + 1] == 0xFF112233,
                "painted pixels land where the layout puts them");
        h.m_177412_();
    }

    /** Every hat the list offers is a whole model that lands on the head. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void every_hat_is_built_whole_and_sits_on_the_head(GameTestHelper h) {
        for (String id : TotemHats.IDS) {
            HatModels.Hat hat = HatModels.get(id);
            // A real model has at least 30 quads.
            h.m_246336_(hat != null && hat.quads().size() >= 30,
                    id + " has a real model: " + (hat == null ? 0 : hat.quads().size()) + " faces");

            float minY = Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            float maxXZ = 0;
            for (HatModels.Quad q : hat.quads()) {
                // Every part has a colour.
                h.m_246336_(hat.colours().containsKey(q.role()),
                        id + " colours every part (" + q.role() + ")");
                // Four corners of x, y and z make 12 floats per quad.
                for (int k = 0; k < 12; k++) {
                    h.m_246336_(Float.isFinite(q.v()[k]), id + " has no broken corner");
                }
                for (int k = 0; k < 4; k++) {
                    // Each corner's y is at k * 3 + 1, and x and z sit on either side.
                    minY = Math.min(minY, q.v()[k * 3 + 1]);
                    maxY = Math.max(maxY, q.v()[k * 3 + 1]);
                    maxXZ = Math.max(maxXZ, Math.max(Math.abs(q.v()[k * 3]), Math.abs(q.v()[k * 3 + 2])));
                }
            }
            // On the head: inside the head's x/z reach, between the chin and
            // a wizard's hat.
            h.m_246336_(minY >= 2f && maxY <= 22f && maxXZ <= 9f,
                    id + " sits on the head, within its reach: y " + minY + " to " + maxY + ", out to " + maxXZ);
            h.m_246336_(maxY > 9f, id + " stands above the top of the head");
        }
        h.m_246336_(HatModels.get("") == null && HatModels.get("no_such_hat") == null,
                "no hat, no model");

        // With the tint switch on, the hat takes the look's main colour.
        UUID id = UUID.randomUUID();
        TotemLook look = TotemLook.gradient(id, Run.UP, 0x111111, 0x7A4FD6, 0x222222)
                .withHat("beanie").withHatTint(true);
        h.m_246336_(look.hatTint() && look.equals(TotemLook.load(look.save())),
                "the hat colour switch is kept");
        // With three stops, the middle stop is the main colour.
        h.m_246336_(look.mainColour() == 0x7A4FD6, "a gradient's middle colours the hat");
        byte[] paint = paintAll(1);
        // All but pixel 3 use entry 1, so 0xABCDEF is the most used colour.
        TotemLook.setPixel(paint, 3, 0); // one pixel of the first colour
        h.m_246336_(TotemLook.painted(id, new int[] { 0x123456, 0xABCDEF }, paint).mainColour() == 0xABCDEF,
                "a painting's most used colour colours the hat");
        h.m_177412_();
    }

    /** The bench tools: mirrors pair left with right, fills stay on their face, colours survive. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void the_paint_bench_tools_work_on_the_right_pixels(GameTestHelper h) {
        // Every pixel knows its mirror, and the mirror of the mirror is itself.
        int mirrored = 0;
        for (int i = 0; i < TotemLook.PAINT_PIXELS; i++) {
            int m = PaintTools.mirror(i);
            h.m_246336_(PaintTools.mirror(m) == i, "mirroring twice comes back to pixel " + i);
            // Counts pixels whose mirror is another pixel.
            mirrored += m != i ? 1 : 0;
        }
        // The body and head are mirrored tubes: most pixels have a twin.
        h.m_246336_(mirrored > TotemLook.PAINT_PIXELS / 2, "most pixels have a mirror twin: " + mirrored);
        // Two places on the left and right arms.
        int armL = PaintTools.index(4, Face.NORTH, 0, 0);
        // Column 0 of part 4's front pairs with column 2 of part 5's front.
        int armR = PaintTools.index(5, Face.NORTH, 2, 0);
        h.m_246336_(PaintTools.mirror(armL) == armR, "the left arm's front mirrors to the right arm's");
        // One face mirrors to itself, across its width.
        int eye = PaintTools.index(0, Face.NORTH, 1, 3);
        // Columns 1 and 6 on the head front's row 3 pair up.
        h.m_246336_(PaintTools.mirror(eye) == PaintTools.index(0, Face.NORTH, 6, 3),
                "one eye mirrors to the other");
        // where() reports a pixel's part, face, column and row.
        PaintTools.Where w = PaintTools.where(PaintTools.index(1, Face.SOUTH, 3, 4));
        h.m_246336_(w.part() == 1 && w.face() == Face.SOUTH && w.i() == 3 && w.j() == 4,
                "a pixel knows where it is");

        // Bucket fill covers the face and knows the face's edge.
        byte[] paint = new byte[TotemLook.PAINT_BYTES];
        int front = PaintTools.index(1, Face.NORTH, 0, 0);
        // A second colour on the torso front the fill has to go round.
        TotemLook.setPixel(paint, PaintTools.index(1, Face.NORTH, 3, 0), 2);
        // Fills from the torso front's first pixel with index 5, going round the index-2 pixel at
        // column 3.
        PaintTools.fill(paint, front, 5);
        int filled = 0;
        for (int i = 0; i < TotemLook.PAINT_PIXELS; i++) {
            if (PaintTools.pixel(paint, i) == 5) {
                filled++;
                // Nothing outside the torso front was painted: the fill stopped at the
                // edges of the face.
                h.m_246336_(PaintTools.where(i).part() == 1 && PaintTools.where(i).face() == Face.NORTH,
                        "the fill stayed on the torso's front");
            }
        }
        // The whole torso front but the one other pixel.
        h.m_246336_(filled == 79, "the fill reached the whole face round the one other pixel: " + filled);

        // A single colour becomes a sound painting of up to 16 colours...
        UUID id = UUID.randomUUID();
        Painting from = PaintTools.from(TotemLook.solid(id, 0x7A4FD6));
        h.m_246336_(from.palette().length <= 16
                        && TotemLook.painted(id, from.palette(), from.paint()).problem() == null,
                "a colour becomes a sound painting of at most 16 colours");
        // ... that starts with the creeper face.
        int[] tex = LookPixels.texture(TotemLook.painted(id, from.palette(), from.paint()));
        int[] headAt = LookLayout.at(LookLayout.PARTS[0], Face.NORTH);
        h.m_246336_((tex[(headAt[1] + 2) * 64 + headAt[0] + 1] & 0xFFFFFF) == 0x101418,
                "the painting starts with the creeper face");

        // A gradient has more than 16 shades: it is cut to 16.
        Painting grad = PaintTools.from(TotemLook.gradient(id, Run.UP, 0xFFD23A, 0xFF7A3C, 0xB0203A));
        // A three-stop gradient yields more shades than fit, so it is cut to exactly 16.
        h.m_246336_(grad.palette().length == 16, "a gradient has more than 16 shades and is cut to 16");
        // A blank painting is one colour, ready for the bucket.
        h.m_246336_(PaintTools.blank(0x123456).palette().length == 1, "a blank painting is one colour");
        h.m_177412_();
    }

    /** Only a clear leader on the score glows. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void only_a_clear_leader_glows(GameTestHelper h) {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        UUID c = UUID.randomUUID();

        // The leader is decided on the second number. Ann and Bob tie at 14, so nobody leads,
        // whatever the other numbers say.
        ScoreService.Entry ann = new ScoreService.Entry(a, "Ann", 3, 14, 4);
        ScoreService.Entry bob = new ScoreService.Entry(b, "Bob", 5, 14, 5);
        ScoreService.Entry cid = new ScoreService.Entry(c, "Cid", 1, 7, 3);

        // Nobody ahead, nobody glows: an empty board, or no points.
        h.m_246336_(ScoreLeader.leader(List.of()) == null, "an empty board has no leader");
        // All zeros means no leader.
        h.m_246336_(ScoreLeader.leader(List.of(new ScoreService.Entry(a, "Ann", 0, 0, 0))) == null,
                "no points, no leader");

        // One clear first: Ann leads however the board is sorted.
        h.m_246336_(a.equals(ScoreLeader.leader(List.of(ann, cid))), "the most points leads");
        h.m_246336_(a.equals(ScoreLeader.leader(List.of(cid, ann))), "wherever it stands in the list");

        // A tie on the top points is a tie however many totems are owned.
        h.m_246336_(ScoreLeader.leader(List.of(bob, ann, cid)) == null,
                "two on the top points: nobody glows, more totems or not");

        // A tie below the top does not matter.
        h.m_246336_(a.equals(ScoreLeader.leader(List.of(ann, cid,
                new ScoreService.Entry(UUID.randomUUID(), "Dot", 2, 7, 3)))),
                "a tie lower down does not matter");

        // A single point is enough to lead.
        h.m_246336_(c.equals(ScoreLeader.leader(List.of(new ScoreService.Entry(c, "Cid", 1, 1, 1)))),
                "one point is enough");
        h.m_177412_();
    }

    /**
     * A staff clear reaches the look on a loaded totem and the looks in saved
     * slots; a saved look older than the record's clear is dropped on every read.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void audit_a_clear_reaches_loaded_totems_and_saved_looks(GameTestHelper h) {
        ServerPlayer vip = player(h);
        BlockPos pos = new BlockPos(1, 2, 1);

        Map<UUID, Set<String>> nodes = Map.of(vip.m_20148_(), Set.of("bsp_core.looks"));
        java.util.function.BiFunction<UUID, String, Boolean> realSource =
                TotemLooks.permissionSource;

        ShatterTotemBlockEntity totem = totem(h, pos, vip);
        try {
            TotemLooks.permissionSource = (id, node) -> nodes.getOrDefault(id, Set.of()).contains(node);
            MinecraftServer server = h.m_177100_().m_7654_();
            LookOwners all = LookOwners.get(server);
            all.check(vip);

            // A dressed totem and one saved slot exist on this server.
            h.m_246336_(TotemLooks.apply(vip, totem, TotemLook.solid(vip.m_20148_(), 0x7A4FD6)) == null,
                    "dressed");
            h.m_246336_(all.saveLook(vip, -1, TotemLook.solid(vip.m_20148_(), 1)) == null,
                    "a look saved");

            // The clear is set five seconds in the future, so the worn look and the saved look
            // made just above both count as made before it.
            long clear = System.currentTimeMillis() + 5_000L;
            LookOwner theirs = all.record(vip.m_20148_()).copy();
            // An old updatedMs makes the record itself lose to the local one, which isolates the
            // clear carried beside it as the only thing that acts.
            theirs.updatedMs = 1;
            all.arrived(server, vip.m_20148_(), theirs.save(), clear);

            h.m_246336_(totem.getLook() == null && totem.shownBody() == null,
                    "a clear from another server takes the look off a loaded totem here");
            h.m_246336_(all.record(vip.m_20148_()).saved.isEmpty(),
                    "and the saved looks made before it");

            // A record whose saved slot predates its clear drops that slot on load.
            LookOwner stale = theirs.copy();
            stale.clearedBefore = clear;
            // This slot was made 1 ms before the record's own clear, so reading the record must
            // drop it.
            stale.saved.add(TotemLook.solid(vip.m_20148_(), 2).madeAt(clear - 1));
            h.m_246336_(LookOwner.load(stale.save()).saved.isEmpty(),
                    "a record that still holds a saved look older than its clear drops it when read");

            // A full-colour look carrying a palette is refused on load.
            CompoundTag bloated = TotemLook.solid(vip.m_20148_(), 1).save();
            // A solid look carries no palette or paint. A 2,000-entry palette and a paint array on
            // one make the whole tag refused, not trimmed.
            bloated.m_128385_("Palette", new int[2000]);
            bloated.m_128382_("Paint", new byte[10]);
            h.m_246336_(TotemLook.load(bloated) == null,
                    "a colour look carrying a palette is refused");

            // An unknown permission answer (null) must change nothing - no
            // dressing downgrade, no record write.
            TotemLooks.permissionSource = (id, node) -> null;
            h.m_246336_(TotemLooks.dressingKnown(vip) == null && !all.check(vip)
                            && all.record(vip.m_20148_()).dressing,
                    "an unknown answer changes nothing");
        } finally {
            TotemLooks.permissionSource = realSource;
            ((ShatterTotemBlockEntity) h.m_177347_(pos)).setOwner(null);
        }
        h.m_177412_();
    }
}
