package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.api.BspShops;
import com.tortavik.bsp_core.api.event.ShopEvent;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.network.ShopConfigActionPacket;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.shop.MarketStallBlock;
import com.tortavik.bsp_core.shop.MarketStallBlockEntity;
import com.tortavik.bsp_core.shop.OpenHours;
import com.tortavik.bsp_core.shop.Refill;
import com.tortavik.bsp_core.shop.Requirement;
import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.ShopImport;
import com.tortavik.bsp_core.shop.ShopItem;
import com.tortavik.bsp_core.shop.ShopRules;
import com.tortavik.bsp_core.shop.Shops;
import com.tortavik.bsp_core.shop.StallDisplayBlockEntity;
import com.tortavik.bsp_core.shop.VendorPostBlockEntity;
import com.tortavik.bsp_core.shop.VenueRegister;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class ShopApiGameTests
{
    private static final String EMPTY = "empty";

    /** A fresh tag keeps each test's shop ids apart from every other's. */
    private static String tag()
    {
        return Long.toHexString( System.nanoTime() );
    }

    @GameTest( m_177046_ = EMPTY )
    public void the_api_lists_every_shop_and_reads_one_whole_with_every_card_field( GameTestHelper h )
    {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        //A top shop with a section under it.
        Shop top = ShopTestKit.on( server, "api_top_" + tag, "Api Top", Shop.Kind.SHOP );
        Shop sub = ShopTestKit.on( server, "api_sub_" + tag, "Api Sub", Shop.Kind.SUB );
        try
        {
            sub.parent = top.id;
            sub.add( card( Items.f_42406_, 4, 2, -1 ) );
            Shops.save( server, sub );

            //Cards away from the defaults: a potion with data, an iron card
            //with every field set, a hidden card and a section card.
            ShopItem potion = card( Items.f_42589_, 1, 140, -1 );
            potion.stack.m_41784_().m_128359_( "Potion", "minecraft:swiftness" );

            ShopItem iron = card( Items.f_42416_, 8, 30, 12 );
            iron.currency = 0;
            iron.stockGlobal = 5;
            iron.stockPlayer = 2;
            iron.stockRefill = Refill.after( 90 );
            iron.sellGlobal = 40;
            iron.sellRefill = Refill.parse( "monday 00:00" );
            iron.matchItem = true;
            iron.instant = true;
            iron.weight = 7;
            iron.setNote( "Fresh|from the mines" );
            iron.requires = new Requirement( "bsp.shop.iron", 10, false, "Iron rank" );

            ShopItem secret = card( Items.f_42415_, 1, 999, -1 );
            secret.hidden = true;

            ShopItem section = card( Items.f_42009_, 1, -1, -1 );
            section.section = sub.id;

            //A shop with more cards than a peek shows, so some are left out.
            for( ShopItem it : List.of( potion, iron, secret, section,
                card( Items.f_42410_, 1, 1, -1 ), card( Items.f_42398_, 1, 1, -1 ),
                card( Items.f_42413_, 1, 1, -1 ) ) )
            {
                top.add( it );
            }

            top.remote = true;
            top.hours = new OpenHours( OpenHours.Mode.REAL, 9 * 60, 21 * 60 );
            top.requires = new Requirement( "", 5, true, "New players wait" );
            Shops.save( server, top );

            h.m_246336_( BspShops.ready( server ) && !BspShops.timeZone().isEmpty(),
                "a version to gate on; alone, always ready" );

            //The list: both shops, the section under its parent, what the cards say.
            List<BspShops.Summary> list = BspShops.list( server );
            BspShops.Summary t = list.stream().filter( s -> s.id().equals( top.id ) ).findFirst().orElseThrow();
            BspShops.Summary s = list.stream().filter( x -> x.id().equals( sub.id ) ).findFirst().orElseThrow();
            h.m_246336_(
                t.kind().equals( "shop" ) && t.name().equals( "Api Top" ) && t.parent().isEmpty()
                    && t.enabled() && t.remote() && t.cards() == 7
                    && t.hours().mode().equals( "REAL" ) && t.hours().open() == 540 && t.hours().close() == 1260
                    && t.requires().playtimeHours() == 5 && t.requires().hide() && t.edited() == top.edited
                    && t.rotateAt().equals( "none" ) && t.nextChange() == 0,
                "the top shop's summary: " + t );
            h.m_246336_( t.openNow() == top.hours.isOpen( h.m_177100_() )
                    && (t.openNow() ? t.opensAt().isEmpty() : t.opensAt().equals( "09:00" )),
                "open now by its hours, or when it opens: " + t.opensAt() );
            //Four on show; the hidden card, the section card and the last card
            //are left out.
            h.m_246336_( t.peek().size() == 4
                    && t.peek().get( 0 ).item().equals( "minecraft:potion" )
                    && t.peek().get( 0 ).v().equals( "minecraft:swiftness" )
                    && t.peek().get( 1 ).item().equals( "minecraft:iron_ingot" )
                    && t.peek().get( 2 ).item().equals( "minecraft:apple" ),
                "the first four item cards on show, hidden ones and section cards left out: " + t.peek() );
            h.m_246336_( s.kind().equals( "sub" ) && s.parent().equals( top.id ) && s.enabled() && s.cards() == 1,
                "the section's summary: " + s );

            //The whole shop: every card as written.
            BspShops.Detail d = BspShops.read( server, top.id );
            h.m_246336_( d != null && d.cards().size() == 7 && d.onShow().isEmpty() && d.cycleLeft() == -1 && d.draws().isEmpty(),
                "read whole; not rotating" );

            BspShops.Card c = d.cards().get( 1 );
            h.m_246336_(
                c.i() == 1 && c.item().equals( "minecraft:iron_ingot" ) && c.count() == 8
                    && c.buy() == 30 && c.sell() == 12 && c.currency() == 0
                    && c.stockGlobal() == 5 && c.stockPlayer() == 2 && c.sellGlobal() == 40
                    && c.sellPlayer() == -1
                    && c.stockRefill().equals( "90m" ) && c.stockPlayerRefill().equals( "same" )
                    && c.sellRefill().equals( "monday 00:00" ) && c.sellPlayerRefill().equals( "same" )
                    && c.instant() && !c.hidden() && c.section().isEmpty() && c.match().equals( "item" )
                    && c.weight() == 7 && c.note().equals( List.of( "Fresh", "from the mines" ) )
                    && c.requires().permission().equals( "bsp.shop.iron" )
                    && c.requires().playtimeHours() == 10 && c.requires().reason().equals( "Iron rank" )
                    && c.stockLeft() == 5 && c.sellLeft() == 40,
                "every card field: " + c );

            BspShops.Card p = d.cards().get( 0 );
            h.m_246336_( p.v().equals( "minecraft:swiftness" ) && p.nbt().contains( "minecraft:swiftness" )
                    && d.cards().get( 2 ).hidden()
                    && d.cards().get( 3 ).section().equals( sub.id ) && d.cards().get( 3 ).stockLeft() == -1
                    && d.cards().get( 4 ).nbt().isEmpty(),
                "the potion's data, a hidden card, a section card" );

            //A shop that is not there.
            h.m_246336_( BspShops.read( server, "no_such_" + tag ) == null, "no shop: null" );

            //A shop and its section both off, both told.
            Shops.setEnabled( server, top, false );
            List<BspShops.Summary> off = BspShops.list( server ).stream()
                .filter( x -> x.id().equals( sub.id ) || x.id().equals( top.id ) ).toList();
            h.m_246336_( off.size() == 2 && off.stream().noneMatch( BspShops.Summary::enabled )
                && off.stream().noneMatch( BspShops.Summary::openNow ),
                "off: the shop and its section are off and not open" );

            //The export: parents before sections, switched off with the shop.
            String json = BspShops.export( server, top.id );
            var root = com.google.gson.JsonParser.parseString( json ).getAsJsonObject();
            h.m_246336_( root.get( "format" ).getAsInt() == 1
                && root.getAsJsonArray( "shops" ).size() == 2
                && root.getAsJsonArray( "shops" ).get( 0 ).getAsJsonObject().get( "id" ).getAsString().equals( top.id )
                && !root.getAsJsonArray( "shops" ).get( 0 ).getAsJsonObject().get( "enabled" ).getAsBoolean(),
                "the export: the shop then its section, format 1, switched off" );

            //Nothing to write for a shop that is not there, nor for the lot.
            h.m_246336_( BspShops.export( server, "no_such_" + tag ) == null
                && BspShops.export( server, "all" ) == null, "nothing for a missing shop, nor for every shop at once" );
        }
        finally
        {
            Shops.delete( server, top.id );
        }
        h.m_177412_();
    }

    @GameTest( m_177046_ = EMPTY )
    public void a_rotating_shop_reads_its_cards_on_show_cycle_and_next_change( GameTestHelper h )
    {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        Shop rot = ShopTestKit.on( server, "api_rot_" + tag, "Api Rot", Shop.Kind.ROTATING );
        try
        {
            rot.displaySlots = 2;
            rot.noRepeat = true;
            for( var item : List.of( Items.f_42410_, Items.f_42406_, Items.f_42398_, Items.f_42413_, Items.f_42484_ ) )
            {
                rot.add( card( item, 1, 1, -1 ) );
            }
            Shops.save( server, rot );

            BspShops.Detail d = BspShops.read( server, rot.id );
            h.m_246336_(
                d.shop().kind().equals( "rotating" ) && d.onShow().size() == 2 && d.cycleLeft() == 3
                    && d.draws().size() == 1 && d.draws().get( 0 ).cards().equals( d.onShow() )
                    && d.shop().nextChange() > Shops.now() && d.shop().intervalHours() == 12,
                "on show, three left this cycle, the draw and the next change: " + d );
            //A rotating shop's peek is what is on show.
            h.m_246336_( d.shop().peek().size() == 2, "a rotating shop's peek is its cards on show" );
        }
        finally
        {
            Shops.delete( server, rot.id );
        }
        h.m_177412_();
    }

    @GameTest( m_177046_ = EMPTY )
    public void a_change_event_follows_every_save_and_delete( GameTestHelper h )
    {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        List<String> seen = new java.util.ArrayList<>();
        //This server's other tests change shops too, so hear only our own.
        java.util.function.Consumer<ShopEvent.Changed> listener = e -> {
            if( e.getShopId().endsWith( tag ) )
            {
                seen.add( e.getShopId() + (e.isDeleted() ? " deleted" : " saved")
                    + (e.isHeard() ? " heard" : "") );
            }
        };
        MinecraftForge.EVENT_BUS.addListener( listener );
        try
        {
            Shop top = ShopTestKit.on( server, "ev_top_" + tag, "Ev", Shop.Kind.SHOP );
            Shop sub = ShopTestKit.on( server, "ev_sub_" + tag, "Ev Sub", Shop.Kind.SUB );
            sub.parent = top.id;
            Shops.save( server, sub );
            ShopItem section = card( Items.f_42009_, 1, -1, -1 );
            section.section = sub.id;
            top.add( section );
            Shops.save( server, top );
            seen.clear();

            Shops.setEnabled( server, top, false );
            h.m_246336_( seen.equals( List.of( top.id + " saved" ) ),
                "a save posts one change: " + seen );

            //A delete takes the section under with it, and says both.
            seen.clear();
            Shops.delete( server, top.id );
            h.m_246336_( seen.equals( List.of( sub.id + " deleted", top.id + " deleted" ) ),
                "a delete posts one for each shop gone, sections first: " + seen );

            //Losing a whole section posts the parent too.
            Shop parent = ShopTestKit.on( server, "ev_par_" + tag, "Ev Par", Shop.Kind.SHOP );
            Shop child = ShopTestKit.on( server, "ev_chi_" + tag, "Ev Chi", Shop.Kind.SUB );
            child.parent = parent.id;
            Shops.save( server, child );
            ShopItem link = card( Items.f_42009_, 1, -1, -1 );
            link.section = child.id;
            parent.add( link );
            Shops.save( server, parent );
            seen.clear();
            Shops.delete( server, child.id );
            h.m_246336_( seen.equals( List.of( child.id + " deleted", parent.id + " saved" ) ),
                "the parent whose section card left posts its own: " + seen );

            //Making a section posts the new shop first, the parent second.
            seen.clear();
            var made = BspShops.createSection( server, "ev_new_" + tag, "New", parent.id,
                "minecraft:chest", "", parent.edited, "Ann" );
            h.m_246336_( made.ok() && seen.equals( List.of( "ev_new_" + tag + " saved", parent.id + " saved" ) ),
                "a new section posts one change, then its parent: " + seen );
        }
        finally
        {
            MinecraftForge.EVENT_BUS.unregister( listener );
            for( String id : List.of( "ev_top_" + tag, "ev_par_" + tag, "ev_new_" + tag ) )
            {
                Shops.delete( server, id );
            }
        }
        h.m_177412_();
    }

    @GameTest( m_177046_ = EMPTY )
    public void api_changes_check_the_stamp_and_every_rule( GameTestHelper h )
    {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        String id = "chg_" + tag;
        try
        {
            //Bad ids, kinds, and names of nothing but codes.
            h.m_246336_( BspShops.create( server, "Bad Id", "X", "shop", "Ann" ).key().equals( "bad_id" )
                && BspShops.create( server, id, "X", "sub", "Ann" ).key().equals( "bad_value" )
                && BspShops.create( server, id, "§\u0007 ", "shop", "Ann" ).key().equals( "bad_value" ),
                "a bad id, a kind that is not a top shop's, a name of nothing but codes" );

            //Made off, its name cleaned.
            var made = BspShops.create( server, id, "Spring§a\nSale", "rotating", "Ann" );
            Shop s = Shops.ledger( server ).shop( id );
            h.m_246336_( made.ok() && made.key().equals( "created" ) && s != null && !s.enabled
                && s.kind == Shop.Kind.ROTATING && s.name.equals( "Spring a Sale" )
                && made.edited() == s.edited,
                "made off, rotating, its name cleaned: " + (s == null ? "" : s.name) );
            h.m_246336_( BspShops.create( server, id, "Again", "shop", "Ann" ).key().equals( "taken" ),
                "a taken id" );

            //A change at an old stamp is refused, and says what is there now.
            long stamp = made.edited();
            var old = BspShops.set( server, id, "name", "Older", stamp - 1, "Ann" );
            h.m_246336_( !old.ok() && old.key().equals( "stale" ) && old.edited() == stamp
                && s.name.equals( "Spring a Sale" ),
                "a change at an old stamp is refused, nothing changed, the stamp now given" );
            //At the stamp read, it lands and gives a new one.
            var named = BspShops.set( server, id, "name", "Spring", stamp, "Ann" );
            h.m_246336_( named.ok() && named.edited() > stamp && s.name.equals( "Spring" ),
                "the stamp read: saved, a new stamp" );
            stamp = named.edited();

            //Values out of range are refused, and nothing else changes.
            String[][] bad = {
                {"columns", "3"}, {"columns", "8"}, {"rows", "4"}, {"displaySlots", "0"},
                {"displaySlots", "55"}, {"intervalHours", "0"}, {"intervalHours", "8761"},
                {"rotateAt", "90m"}, {"offerPercent", "100"}, {"offerEnd", "1"},
                {"offerEnd", String.valueOf( System.currentTimeMillis() + 347846400000L )},
                {"remote", "yes"}, {"style", "neon"}, {"kind", "sub"}, {"parent", "no_such_" + tag},
                {"name", ""}, {"name", "x".repeat( 65 )},
            };
            for( var b : bad )
            {
                var a = BspShops.set( server, id, b[0], b[1], stamp, "Ann" );
                h.m_246336_( !a.ok() && (a.key().equals( "bad_value" ) || a.key().equals( "no_parent" ))
                    && a.edited() == stamp, "refused: " + b[0] + " " + b[1] + " -> " + a.key() );
            }
            h.m_246336_( BspShops.set( server, id, "colour", "red", stamp, "Ann" ).key().equals( "bad_field" ),
                "an unknown field" );

            //Values that fit set every field named.
            String[][] good = {
                {"columns", "0"}, {"columns", "5"}, {"rows", "2"}, {"displaySlots", "54"},
                {"intervalHours", "8760"}, {"rotateAt", "monday 06:00"}, {"rotateAt", "none"},
                {"offerPercent", "25"}, {"offerEnd", String.valueOf( System.currentTimeMillis() + 86_400_000L )},
                {"offerEnd", "0"}, {"remote", "true"}, {"buyOnly", "true"}, {"noRepeat", "true"},
                {"broadcast", "true"}, {"style", "passbook"}, {"kind", "offer"}, {"kind", "rotating"},
            };
            for( var g : good )
            {
                var a = BspShops.set( server, id, g[0], g[1], stamp, "Ann" );
                h.m_246336_( a.ok() && a.edited() > stamp, "saved: " + g[0] + " " + g[1] + " -> " + a.key() );
                stamp = a.edited();
            }
            h.m_246336_( s.columns == 5 && s.rows == 2 && s.displaySlots == 54
                && s.intervalMs == 8760L * 3_600_000 && !s.rotateAt.fixedTime()
                && s.offerPercent == 25 && s.offerEndMs == 0 && s.remote && s.buyOnly
                && s.noRepeat && s.broadcast && s.style.equals( "passbook" )
                && s.kind == Shop.Kind.ROTATING, "every setting landed" );

            //Hours past the day, or of no known mode, are refused.
            h.m_246336_( !BspShops.setHours( server, id, new BspShops.Hours( "REAL", 0, 1440 ), stamp, "Ann" ).ok()
                && !BspShops.setHours( server, id, new BspShops.Hours( "GAME", 0, 24000 ), stamp, "Ann" ).ok()
                && !BspShops.setHours( server, id, new BspShops.Hours( "NOON", 0, 0 ), stamp, "Ann" ).ok(),
                "hours past the day, or no such mode, are refused" );
            var hrs = BspShops.setHours( server, id, new BspShops.Hours( "GAME", 0, 12000 ), stamp, "Ann" );
            h.m_246336_( hrs.ok() && s.hours.mode() == OpenHours.Mode.GAME
                && s.hours.closeMin() == 12000, "game hours set" );
            stamp = hrs.edited();

            //A requirement's node, hours and reason are checked.
            h.m_246336_( !BspShops.setRequires( server, id,
                new BspShops.Needs( "bsp shop", 0, false, "" ), stamp, "Ann" ).ok()
                && !BspShops.setRequires( server, id,
                    new BspShops.Needs( "bsp.a", 100_001, false, "" ), stamp, "Ann" ).ok()
                && !BspShops.setRequires( server, id,
                    new BspShops.Needs( "bsp.a", 0, false, "r".repeat( 65 ) ), stamp, "Ann" ).ok(),
                "a node with a space, too many hours, a long reason" );
            var req = BspShops.setRequires( server, id,
                new BspShops.Needs( "bsp.shop.vip-*", 12, true, "VIPs§r only" ), stamp, "Ann" );
            h.m_246336_( req.ok() && s.requires.permission().equals( "bsp.shop.vip-*" )
                && s.requires.playtimeHours() == 12 && s.requires.hide()
                && s.requires.reason().equals( "VIPs r only" ), "a requirement set, its reason cleaned" );
            stamp = req.edited();
            var clear = BspShops.setRequires( server, id, new BspShops.Needs( "", 0, false, "" ), stamp, "Ann" );
            h.m_246336_( clear.ok() && !s.requires.any(), "and cleared" );
            stamp = clear.edited();

            //The switch checks the stamp too.
            h.m_246336_( !BspShops.setEnabled( server, id, true, stamp - 1, "Ann" ).ok(),
                "the switch checks the stamp too" );
            var on = BspShops.setEnabled( server, id, true, stamp, "Ann" );
            h.m_246336_( on.ok() && s.enabled, "on" );
            stamp = on.edited();

            //A card that refills on rotation keeps the shop rotating.
            ShopItem it = card( Items.f_42410_, 1, 1, -1 );
            it.stockGlobal = 3;
            it.stockRefill = Refill.ROTATION;
            s.add( it );
            Shops.save( server, s );
            h.m_246336_( BspShops.set( server, id, "kind", "shop", s.edited, "Ann" )
                .key().equals( "rotation_cards" ), "rotation-only rules keep it rotating" );

            //The delete checks its stamp.
            var gone = BspShops.delete( server, id, s.edited - 1, "Ann" );
            h.m_246336_( !gone.ok() && gone.key().equals( "stale" )
                && Shops.ledger( server ).shop( id ) != null, "a delete at an old stamp is refused" );
            gone = BspShops.delete( server, id, s.edited, "Ann" );
            h.m_246336_( gone.ok() && gone.deleted().equals( List.of( id ) )
                && Shops.ledger( server ).shop( id ) == null, "deleted" );

            //A deleted shop is no shop.
            h.m_246336_( BspShops.set( server, id, "name", "X", 0, "Ann" ).key().equals( "no_shop" ),
                "a missing shop" );
        }
        finally
        {
            Shops.delete( server, id );
        }
        h.m_177412_();
    }

    @GameTest( m_177046_ = EMPTY )
    public void a_section_is_made_with_its_card_and_moves_with_it( GameTestHelper h )
    {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        String top = "sec_top_" + tag;
        String other = "sec_oth_" + tag;
        String sec = "sec_s_" + tag;
        try
        {
            var t = BspShops.create( server, top, "Top", "shop", "Ann" );
            BspShops.create( server, other, "Other", "shop", "Ann" );
            Shop topShop = Shops.ledger( server ).shop( top );
            Shop otherShop = Shops.ledger( server ).shop( other );
            topShop.add( card( Items.f_42410_, 1, 1, -1 ) );
            topShop.remote = true;
            Shops.save( server, topShop );

            //A stale parent makes nothing.
            h.m_246336_( BspShops.createSection( server, sec, "Potions", top, "minecraft:potion",
                "{Potion:\"minecraft:swiftness\"}", t.edited(), "Ann" ).key().equals( "stale" ),
                "the parent's stamp is checked" );

            //A bad picture makes nothing: not the item, not the data, not the size.
            h.m_246336_( BspShops.createSection( server, sec, "Potions", top, "minecraft:not_an_item", "",
                topShop.edited, "Ann" ).key().equals( "bad_item" )
                && BspShops.createSection( server, sec, "Potions", top, "minecraft:potion", "{Potion:",
                    topShop.edited, "Ann" ).key().equals( "bad_item" )
                && BspShops.createSection( server, sec, "Potions", top, "minecraft:potion",
                    "x".repeat( 4097 ), topShop.edited, "Ann" ).key().equals( "bad_item" ),
                "a picture that is no item, bad SNBT, SNBT too long" );

            //Made whole: the section on the network as its parent is, its card
            //the chosen picture at the end of the parent's page, and the
            //parent's stamp moved on.
            long before = topShop.edited;
            var made = BspShops.createSection( server, sec, "Potions", top, "minecraft:potion",
                "{Potion:\"minecraft:swiftness\"}", before, "Ann" );
            Shop s = Shops.ledger( server ).shop( sec );
            h.m_246336_( made.ok() && s != null && s.kind == Shop.Kind.SUB && s.parent.equals( top )
                && s.remote && !Shops.off( server, s ) == topShop.enabled, "the section, under its parent, on the network as the parent is" );
            ShopItem card = topShop.item( 1 );
            h.m_246336_( topShop.all().size() == 2 && card.section.equals( sec )
                && card.stack.m_150930_( Items.f_42589_ )
                && card.stack.m_41783_().m_128461_( "Potion" ).equals( "minecraft:swiftness" )
                && made.parent().equals( top ) && made.parentEdited() == topShop.edited && topShop.edited > before,
                "its card at the end of the parent's page, in the same step, with the parent's new stamp" );

            //Hide the section's card; a move keeps it hidden.
            card.hidden = true;
            Shops.save( server, topShop );

            //A section never goes to the top level.
            h.m_246336_( BspShops.set( server, sec, "parent", "", s.edited, "Ann" ).key().equals( "bad_value" ),
                "a section never moves to the top level" );

            //A shop never goes under its own section.
            h.m_246336_( BspShops.set( server, top, "parent", sec, topShop.edited, "Ann" ).key()
                .equals( "parent_loop" ), "a shop never goes under its own section" );

            //Moving it under another shop carries its card there as it was.
            var moved = BspShops.set( server, sec, "parent", other, s.edited, "Ann" );
            h.m_246336_( moved.ok() && s.parent.equals( other ) && topShop.all().size() == 1
                && otherShop.all().size() == 1
                && otherShop.item( 0 ).section.equals( sec ) && otherShop.item( 0 ).hidden
                && otherShop.item( 0 ).stack.m_150930_( Items.f_42589_ )
                && moved.parent().equals( other ) && moved.parentEdited() == otherShop.edited,
                "moved: its card left the old page and went to the new one as it was" );

            //The Workbench's parent moves the card too.
            h.m_246336_( ShopConfigActionPacket.apply( server, null, new ShopConfigActionPacket(
                ShopConfigActionPacket.Action.SET, "parent", top, 0, 0 ), sec ).equals( "saved" )
                && topShop.all().size() == 2 && topShop.item( 1 ).section.equals( sec ) && otherShop.all().size() == 0,
                "the Workbench's parent moves the card too" );

            //Made a top shop: its card leaves the parent's page and it starts off.
            Shops.setEnabled( server, topShop, true );
            h.m_246336_( ShopConfigActionPacket.apply( server, null, new ShopConfigActionPacket(
                ShopConfigActionPacket.Action.SET, "parent", "", 0, 0 ), sec ).equals( "saved" )
                && s.parent.equals( "" ) && Shops.off( server, s ) && topShop.all().size() == 1,
                "made a top shop in the Workbench: its card leaves and it starts off" );

            //A top shop put under a parent keeps its kind and gets a chest card at the end.
            var under = BspShops.set( server, other, "parent", top, otherShop.edited, "Ann" );
            h.m_246336_( under.ok() && otherShop.kind == Shop.Kind.SHOP && topShop.all().size() == 2
                && topShop.item( 1 ).section.equals( other ) && topShop.item( 1 ).stack.m_150930_( Items.f_42009_ ),
                "a top shop put under a parent keeps its kind and gets a chest card" );

            //Deleting the top takes the section under with it, card and all.
            var gone = BspShops.delete( server, top, topShop.edited, "Ann" );
            h.m_246336_( gone.ok() && gone.deleted().containsAll( List.of( top, other ) )
                && Shops.ledger( server ).shop( other ) == null, "the delete takes the section under it" );
        }
        finally
        {
            for( String id : List.of( top, other, sec ) )
            {
                Shops.delete( server, id );
            }
        }
        h.m_177412_();
    }

    @GameTest( m_177046_ = EMPTY )
    public void names_notes_and_requirements_are_cleaned_in_the_workbench_and_commands_too( GameTestHelper h )
    {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        Shop s = Shops.create( server, "cln_" + tag, "Bad\u00A74 \u0085Name", Shop.Kind.SHOP );
        try
        {
            //made, a name comes clean
            h.m_246336_( s.name.equals( "Bad 4 Name" ), "create cleans the name: " + s.name );

            //the Workbench cleans a new name the same way
            h.m_246336_( ShopConfigActionPacket.apply( server, null, new ShopConfigActionPacket(
                ShopConfigActionPacket.Action.SET, "name", "Fine\u2028Name", 0, 0 ), s.id )
                .equals( "saved" ) && s.name.equals( "Fine Name" ), "the Workbench cleans it: " + s.name );

            //a card's note is cleaned and split into lines
            ShopItem it = card( Items.f_42410_, 1, 1, -1 );
            it.setNote( "Line §cone|two\0" );
            h.m_246336_( it.note.equals( List.of( "Line cone", "two" ) ), "a note is cleaned: " + it.note );

            //the command form cleans a requirement's reason and keeps the same rules
            h.m_246336_( Requirement.parse( "permission bsp.shop.gold reason Gold§e rank" ) != null
                && Requirement.parse( "permission bsp.shop.gold reason Gold§e rank" ).reason()
                    .equals( "Gold e rank" )
                && Requirement.parse( "permission bsp/shop" ) == null
                && Requirement.parse( "playtime 100001" ) == null, "the command form keeps the same rules" );
        }
        finally
        {
            Shops.delete( server, s.id );
        }
        h.m_177412_();
    }

    @GameTest( m_177046_ = EMPTY )
    public void api_card_changes_follow_the_workbench_rules( GameTestHelper h )
    {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        String id = "crd_" + tag;
        String other = "crd_o_" + tag;
        try
        {
            BspShops.create( server, id, "Cards", "shop", "Ann" );
            BspShops.create( server, other, "Other", "shop", "Ann" );
            Shop s = Shops.ledger( server ).shop( id );

            //A stale stamp adds nothing.
            h.m_246336_( BspShops.addItem( server, id, "minecraft:apple", "", 1, 0,
                s.edited - 1, "Ann" ).key().equals( "stale" ), "the stamp is checked" );

            //A bad item, bad data, a lot of nothing or of sixty-five add nothing.
            h.m_246336_( BspShops.addItem( server, id, "minecraft:nope", "", 1, 0, s.edited, "Ann" )
                .key().equals( "bad_item" )
                && BspShops.addItem( server, id, "minecraft:apple", "{bad", 1, 0, s.edited, "Ann" )
                    .key().equals( "bad_item" )
                && BspShops.addItem( server, id, "minecraft:apple", "", 0, 0, s.edited, "Ann" )
                    .key().equals( "bad_value" )
                && BspShops.addItem( server, id, "minecraft:apple", "", 65, 0, s.edited, "Ann" )
                    .key().equals( "bad_value" ),
                "no item, bad SNBT, a lot of 0 or 65" );

            //Added at the end, its lot kept to a stack of the item, no prices yet.
            var a = BspShops.addItem( server, id, "minecraft:ender_pearl", "", 64, 99, s.edited, "Ann" );
            h.m_246336_( a.ok() && a.index() == 0 && s.item( 0 ).stack.m_41613_() == 16
                && s.item( 0 ).buy == -1 && s.item( 0 ).sell == -1,
                "added at the end, its lot kept to a stack of the item, no prices yet" );
            var b = BspShops.addItem( server, id, "minecraft:potion", "{Potion:\"minecraft:healing\"}",
                1, 0, a.edited(), "Ann" );
            h.m_246336_( b.ok() && b.index() == 0 && s.item( 0 ).stack.m_150930_( Items.f_42589_ )
                && s.item( 0 ).stack.m_41783_().m_128461_( "Potion" ).equals( "minecraft:healing" )
                && s.item( 1 ).stack.m_150930_( Items.f_42584_ ), "a potion with its data, put first: the pearl moves up a place" );

            //Values out of range are refused and change nothing.
            long st = b.edited();
            String[][] bad = {
                {"buy", "-2"}, {"buy", "1000000000001"}, {"currency", "5"}, {"currency", "-2"},
                {"stockGlobal", "-2"}, {"stockGlobal", "1000000001"}, {"stockRefill", "same"},
                {"stockRefill", "rotation"}, {"stockRefill", "soon"}, {"instant", "yes"},
                {"match", "any"}, {"weight", "101"}, {"count", "0"}, {"section", "no_such_" + tag},
                {"section", id}, {"note", "1\n2\n3\n4"}, {"note", "x".repeat( 61 )},
            };
            for( var f : bad )
            {
                var r = BspShops.setItem( server, id, 1, f[0], f[1], st, "Ann" );
                h.m_246336_( !r.ok() && r.edited() == st, "refused: " + f[0] + " " + f[1] + " -> " + r.key() );
            }
            h.m_246336_( BspShops.setItem( server, id, 1, "colour", "red", st, "Ann" ).key().equals( "bad_field" )
                && BspShops.setItem( server, id, 9, "buy", "1", st, "Ann" ).key().equals( "no_item" ),
                "an unknown field, a missing card" );

            String[][] good = {
                {"buy", "250"}, {"sell", "40"}, {"stockGlobal", "10"}, {"stockPlayer", "2"},
                {"sellGlobal", "100"}, {"sellPlayer", "5"}, {"stockRefill", "day 06:00"},
                {"stockPlayerRefill", "same"}, {"sellRefill", "12h"}, {"sellPlayerRefill", "monday 00:00"},
                {"instant", "true"}, {"match", "item"}, {"weight", "50"}, {"count", "8"},
                {"note", "Shiny|new\nfrom the end"},
            };
            for( var f : good )
            {
                var r = BspShops.setItem( server, id, 1, f[0], f[1], st, "Ann" );
                h.m_246336_( r.ok() && r.edited() > st && r.index() == 1, "saved: " + f[0] + " " + f[1] + " -> " + r.key() );
                st = r.edited();
            }
            ShopItem pearl = s.item( 1 );
            h.m_246336_( pearl.buy == 250 && pearl.sell == 40 && pearl.stockGlobal == 10
                && pearl.stockPlayer == 2 && pearl.sellGlobal == 100 && pearl.sellPlayer == 5
                && pearl.stockRefill.text().equals( "day 06:00" )
                && pearl.sellRefill.text().equals( "12h" ) && pearl.sellPlayerRefill.text().equals( "monday 00:00" )
                && pearl.instant && pearl.matchItem && pearl.weight == 50 && pearl.stack.m_41613_() == 8
                && pearl.note.equals( List.of( "Shiny new", "from the end" ) ), "every field landed: " + pearl.note );

            //Coin prices are capped at 10,000, whether the price or the
            //currency changes.
            var coins = BspShops.setItem( server, id, 1, "currency", "2", st, "Ann" );
            h.m_246336_( coins.ok() && pearl.currency == 2, "250 and 40 fit as coins" );
            st = coins.edited();
            h.m_246336_( BspShops.setItem( server, id, 1, "buy", "10001", st, "Ann" ).key().equals( "bad_price" )
                && pearl.buy == 250, "more than 10,000 coins is refused" );
            BspShops.setItem( server, id, 1, "currency", "-1", st, "Ann" );
            st = s.edited;
            BspShops.setItem( server, id, 1, "buy", "50000", st, "Ann" );
            st = s.edited;
            h.m_246336_( BspShops.setItem( server, id, 1, "currency", "0", st, "Ann" ).key().equals( "bad_price" )
                && pearl.currency == -1 && pearl.buy == 50000,
                "nor may a currency change make 50,000 pieces 50,000 coins" );
            //The Workbench refuses it too.
            h.m_246336_( ShopConfigActionPacket.apply( server, null, new ShopConfigActionPacket(
                ShopConfigActionPacket.Action.SET_ITEM, "currency", "0", 1, 0 ), id )
                .equals( "bad_price" ) && pearl.currency == -1, "the Workbench keeps the same cap" );

            //The card's own requirement.
            st = s.edited;
            var req = BspShops.setItemRequires( server, id, 1,
                new BspShops.Needs( "bsp.shop.pearl", 0, true, "Pearl rank" ), st, "Ann" );
            h.m_246336_( req.ok() && pearl.requires.permission().equals( "bsp.shop.pearl" )
                && pearl.requires.hide(), "a card's requirement" );
            st = req.edited();

            //A section card takes only hidden, its section and its requirement.
            ShopItem link = card( Items.f_42009_, 1, -1, -1 );
            link.section = other;
            s.add( link );
            Shops.save( server, s );
            st = s.edited;
            h.m_246336_( BspShops.setItem( server, id, 2, "buy", "5", st, "Ann" ).key().equals( "bad_field" )
                && BspShops.setItem( server, id, 2, "hidden", "true", st, "Ann" ).ok() && s.item( 2 ).hidden,
                "a section card takes only hidden, its section and requires" );
            st = s.edited;
            h.m_246336_( BspShops.setItem( server, id, 2, "section", "", st, "Ann" ).ok()
                && s.item( 2 ).section.isEmpty(), "an empty section makes it an item card again" );
            //...and a shop id makes it a section card again.
            h.m_246336_( BspShops.setItem( server, id, 2, "section", other, s.edited, "Ann" ).ok()
                && s.item( 2 ).section.equals( other ), "and a shop id a section card again" );
            st = s.edited;

            //Moving a card first, and refusing a move past the end.
            var mv = BspShops.moveItem( server, id, 1, 0, st, "Ann" );
            h.m_246336_( mv.ok() && mv.index() == 0 && s.item( 0 ) == pearl, "moved first" );
            h.m_246336_( BspShops.moveItem( server, id, 0, 7, mv.edited(), "Ann" )
                .key().equals( "no_item" ), "a move past the end is refused" );
            //A refill leaves the record and its stamp unchanged.
            var ref = BspShops.refill( server, id, 0, mv.edited(), "Ann" );
            h.m_246336_( ref.ok() && ref.edited() == mv.edited(), "refilled: the record and its stamp unchanged" );

            //Removing shifts the cards after it back, and the order is kept.
            var rm = BspShops.removeItem( server, id, 1, mv.edited(), "Ann" );
            h.m_246336_( rm.ok() && s.all().size() == 2 && s.item( 0 ) == pearl
                && s.item( 1 ).section.equals( other ), "removed the potion" );
        }
        finally
        {
            Shops.delete( server, id );
            Shops.delete( server, other );
        }
        h.m_177412_();
    }

    @GameTest( m_177046_ = EMPTY )
    public void coin_prices_over_ten_thousand_are_refused_by_the_command_and_the_import_too( GameTestHelper h )
    {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        String file = "cap_" + tag;
        try
        {
            var root = com.google.gson.JsonParser.parseString(
                "{\"format\": 1, \"shops\": [{\"id\": \"cap_" + tag + "\", \"name\": \"Cap\", "
                    + "\"pages\": [[{\"item\": \"minecraft:apple\", \"buy\": 10001, "
                    + "\"currency\": \"gold\"}]]}]}" );
            java.nio.file.Files.createDirectories( ShopImport.folder() );
            java.nio.file.Files.writeString( ShopImport.file( file ), root.toString() );

            var r = ShopImport.run( server, file, true );
            h.m_246336_( !r.ok() && r.errors().stream().anyMatch( e -> e.contains( "10000 coins" ) ),
                "the import refuses it: " + r.errors() );
        }
        catch( java.io.IOException e )
        {
            throw new RuntimeException( e );
        }
        finally
        {
            ShopSwitchGameTests.deleteImport( file );
        }
        h.m_177412_();
    }

    @GameTest( m_177046_ = EMPTY )
    public void a_copy_takes_every_section_under_new_ids_made_off_with_full_counts( GameTestHelper h )
    {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        String top = "cp_" + tag;
        String mid = "cp_m_" + tag;
        String leaf = "cp_l_" + tag;
        String outside = "cp_x_" + tag;
        String copy = "cq" + tag;
        List<String> made = new java.util.ArrayList<>();
        try
        {
            //The original: a top shop, a subshop under it, a rotating section
            //under that, and a shop outside the tree.
            Shop t = ShopTestKit.on( server, top, "Original", Shop.Kind.SHOP );
            Shop m = ShopTestKit.on( server, mid, "Mid", Shop.Kind.SUB );
            Shop l = ShopTestKit.on( server, leaf, "Leaf", Shop.Kind.ROTATING );
            Shop x = ShopTestKit.on( server, outside, "Outside", Shop.Kind.SHOP );
            m.parent = top;
            l.parent = mid;

            //Cards: one for sale, section cards into the tree and one out of it.
            ShopItem sold = card( Items.f_42415_, 1, 100, -1 );
            sold.stockGlobal = 3;
            sold.setNote( "Rare" );
            t.add( sold );
            ShopItem toMid = card( Items.f_42009_, 1, -1, -1 );
            toMid.section = mid;
            toMid.hidden = true;
            t.add( toMid );
            ShopItem toOutside = card( Items.f_42009_, 1, -1, -1 );
            toOutside.section = outside;
            t.add( toOutside );
            ShopItem toLeaf = card( Items.f_42768_, 1, -1, -1 );
            toLeaf.section = leaf;
            m.add( toLeaf );
            l.add( card( Items.f_42410_, 1, 1, -1 ) );
            l.add( card( Items.f_42406_, 1, 1, -1 ) );
            t.remote = true;
            t.hours = new OpenHours( OpenHours.Mode.REAL, 60, 120 );
            for( Shop s0 : List.of( t, m, l, x ) )
            {
                Shops.save( server, s0 );
            }

            //Use it, so the copy must start with full counts of its own.
            ServerPlayer player = MockPlayers.serverPlayer( h, GameType.SURVIVAL );
            Bank.ensure( server, player.m_20148_(), "Cy", r -> {} );
            Bank.give( server, player.m_20148_(), 1000, BankTransaction.Type.ADMIN, "test", "", r -> {} );
            //Always open for the trade; the copy takes these hours too.
            t.hours = OpenHours.ALWAYS;
            Shops.save( server, t );
            Shops.buy( server, player, t, 0, 1, false, o -> {} );
            h.m_246336_( Shops.everyoneLeft( server, t, 0, false, Shops.now() ) == 2, "the original sold one" );

            //A section is no shop to copy from; bad, taken or missing ids are
            //refused too.
            int before = Shops.ledger( server ).all().size();
            h.m_246336_( BspShops.copy( server, mid, copy, "C", "Ann" ).key().equals( "not_top" )
                && BspShops.copy( server, top, "Bad Id", "C", "Ann" ).key().equals( "bad_id" )
                && BspShops.copy( server, top, outside, "C", "Ann" ).key().equals( "taken" )
                && BspShops.copy( server, top, copy, "§", "Ann" ).key().equals( "bad_value" )
                && BspShops.copy( server, "no_such_" + tag, copy, "C", "Ann" ).key().equals( "no_shop" )
                && Shops.ledger( server ).all().size() == before,
                "refused without making anything" );

            //A taken id is skipped over: with _1 in the way, the sections take _2 and _3.
            ShopTestKit.on( server, copy + "_1", "In the way", Shop.Kind.SHOP );
            var a = BspShops.copy( server, top, copy, "The Copy", "Ann" );
            made.addAll( a.ids().values() );
            h.m_246336_( a.ok() && a.key().equals( "created" ) && a.shop().equals( copy ) && a.ids().size() == 3
                && a.ids().get( top ).equals( copy ) && a.ids().get( mid ).equals( copy + "_2" )
                    && a.ids().get( leaf ).equals( copy + "_3" )
                && new java.util.ArrayList<>( a.ids().keySet() ).equals( List.of( top, mid, leaf ) ),
                "the top and each section under new ids, in tree order, a taken id skipped: " + a.ids() );

            Shop ct = Shops.ledger( server ).shop( copy );
            Shop cm = Shops.ledger( server ).shop( copy + "_2" );
            Shop cl = Shops.ledger( server ).shop( copy + "_3" );
            h.m_246336_( ct.name.equals( "The Copy" ) && !ct.enabled && Shops.off( server, cm ) && Shops.off( server, cl )
                && t.enabled, "made off, the original still on" );
            h.m_246336_( cm.parent.equals( copy ) && cl.parent.equals( copy + "_2" )
                && cm.name.equals( "Mid" ) && cl.kind == Shop.Kind.ROTATING, "parents point into the copy, names and kinds kept" );

            //Cards: copied, in order, with the remap where a card leads into the copy.
            h.m_246336_( ct.all().size() == 3 && ct.item( 0 ).stack.m_150930_( Items.f_42415_ )
                && ct.item( 0 ).buy == 100 && ct.item( 0 ).stockGlobal == 3
                && ct.item( 0 ).note.equals( List.of( "Rare" ) )
                && ct.item( 1 ).section.equals( copy + "_2" ) && ct.item( 1 ).hidden
                && ct.item( 2 ).section.equals( outside )
                && cm.item( 0 ).section.equals( copy + "_3" ),
                "every card copied; section cards inside the copy rewritten, one to a shop outside kept" );
            h.m_246336_( ct.remote && ct.hours.mode() == OpenHours.Mode.ALWAYS
                && Shops.everyoneLeft( server, ct, 0, false, Shops.now() ) == 3,
                "settings copied; the copy's counts start full" );
            //And a rotating copy draws its shelf afresh.
            h.m_246336_( BspShops.read( server, copy + "_3" ).onShow().size()
                > 0, "the rotating section draws afresh" );

            //A long id: every id in the copy still fits 32 characters.
            String longId = ("z" + tag + "_long_long_long_long_long_long").substring( 0, 32 );
            var b = BspShops.copy( server, top, longId, "Long", "Ann" );
            made.addAll( b.ids().values() );
            h.m_246336_( b.ok() && b.ids().values().stream().allMatch( v -> v.length() <= 32 && v.matches( "[a-z0-9_]{1,32}" ) )
                && b.ids().get( mid ).endsWith( "_1" ), "every id fits 32: " + b.ids() );
        }
        finally
        {
            Shops.delete( server, copy + "_1" );
            for( String id : List.of( top, outside ) )
            {
                Shops.delete( server, id );
            }
            made.forEach( id -> Shops.delete( server, id ) );
        }
        h.m_177412_();
    }

    @GameTest( m_177046_ = EMPTY, m_177042_ = 400 )
    public void the_venue_register_keeps_this_servers_stalls_posts_and_displays( GameTestHelper h )
    {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        Shop shop = ShopTestKit.on( server, "ven_" + tag, "Venues", Shop.Kind.SHOP );
        shop.add( card( Items.f_42410_, 1, 1, -1 ) );
        shop.add( card( Items.f_42406_, 1, 1, -1 ) );
        Shops.save( server, shop );

        //Watch for changes aimed at this test's shop only; other posts, if
        //any, do not count against it.
        List<String> events = new java.util.ArrayList<>();
        Consumer<ShopEvent.VenuesChanged> listener = e -> {
            if( shop.id.equals( e.getShopId() ) ) events.add( "changed" );
        };
        MinecraftForge.EVENT_BUS.addListener( listener );
        try
        {
            ServerLevel level = h.m_177100_();
            String dim = VenueRegister.dim( level );
            BlockPos lower = new BlockPos( 4, 2, 4 );
            BlockPos post = new BlockPos( 8, 2, 8 );
            BlockPos display = new BlockPos( 12, 2, 4 );

            //Place a two-block stall, a post and a display.
            var state = ModBlocks.MARKET_STALL.get().m_49966_();
            h.m_177252_( lower, state );
            h.m_177252_( lower.m_7494_(),
                state.m_61124_( MarketStallBlock.HALF, DoubleBlockHalf.UPPER ) );
            h.m_177252_( post, ModBlocks.VENDOR_POST.get().m_49966_() );
            h.m_177252_( display, ModBlocks.STALL_DISPLAY.get().m_49966_() );

            //Link the three to the shop; the display pins its second card.
            var stallBe = (MarketStallBlockEntity)h.m_177347_( lower );
            var postBe = (VendorPostBlockEntity)h.m_177347_( post );
            var displayBe = (StallDisplayBlockEntity)h.m_177347_( display );
            stallBe.assign( shop.id, OpenHours.ALWAYS, "", "" );
            postBe.set( shop.id, new OpenHours( OpenHours.Mode.REAL, 9 * 60, 17 * 60 ), "minecraft:villager", "" );
            displayBe.linkShop( shop.id );
            displayBe.pinned = 1;
            displayBe.m_6596_();

            Function<BlockPos, BspShops.Venue> at = p -> {
                BlockPos a = h.m_177449_( p );
                return BspShops.venues( server ).stream()
                    .filter( v -> v.dim().equals( dim ) && v.x() == a.m_123341_()
                        && v.y() == a.m_123342_() && v.z() == a.m_123343_() )
                    .findFirst().orElse( null );
            };

            BspShops.Venue st = at.apply( lower );
            BspShops.Venue po = at.apply( post );
            BspShops.Venue di = at.apply( display );
            h.m_246336_( st != null && st.kind().equals( "stall" ) && st.shop().equals( shop.id )
                && st.hours() == null && st.pin().isEmpty(),
                "the stall, with the shop's hours: " + st );
            h.m_246336_( po != null && po.kind().equals( "post" )
                && po.hours() != null && po.hours().mode().equals( "REAL" ) && po.hours().open() == 9 * 60,
                "the post, with its own hours: " + po );
            h.m_246336_( di != null && di.kind().equals( "display" ) && di.pin().equals( "minecraft:bread" ),
                "the display, with its pinned item: " + di );
            //The upper half is no venue of its own: one stall, one entry.
            h.m_246336_( at.apply( lower.m_7494_() ) == null, "the stall's upper half is no venue of its own" );
            //Whoever asked is told the register moved.
            h.m_246336_( !events.isEmpty() && BspShops.venuesChangedAt( server ) > 0,
                "changes are told" );

            //Forgetting one leaves the others standing.
            VenueRegister.forget( level, h.m_177449_( display ) );
            h.m_246336_( at.apply( display ) == null, "forgotten" );

            //Loading the display registers it again.
            displayBe.onLoad();

            //Break the stall, then wait until the register shows the display
            //back, the stall gone and the post kept.
            h.m_177245_( lower.m_7494_(), Blocks.f_50016_ );
            h.m_177245_( lower, Blocks.f_50016_ );
            h.m_177361_( () -> {
                h.m_246336_( at.apply( display ) != null, "the display is learned again as it loads" );
                h.m_246336_( at.apply( lower ) == null, "the broken stall is forgotten" );
                h.m_246336_( at.apply( post ) != null, "the post stays" );

                Shops.delete( server, shop.id );
            } );
        }
        catch( RuntimeException e )
        {
            Shops.delete( server, shop.id );
            throw e;
        }
        finally
        {
            MinecraftForge.EVENT_BUS.unregister( listener );
        }
    }

    @GameTest( m_177046_ = EMPTY )
    public void the_report_adds_up_a_shop_and_its_sections_without_a_file( GameTestHelper h )
    {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        //A shop with a section under it: one report covers them both, and
        //making it writes nothing to the server's folder.
        Shop top = ShopTestKit.on( server, "rep_" + tag, "Report Top", Shop.Kind.SHOP );
        Shop sub = ShopTestKit.on( server, "rep_s_" + tag, "Report Sub", Shop.Kind.SUB );
        try
        {
            sub.parent = top.id;
            int bread = sub.add( card( Items.f_42406_, 1, 5, -1 ) );
            int iron = sub.add( card( Items.f_42416_, 1, -1, 4 ) );
            Shops.save( server, sub );
            int apple = top.add( card( Items.f_42410_, 1, 10, -1 ) );
            Shops.save( server, top );

            ServerPlayer p = MockPlayers.serverPlayer( h, GameType.SURVIVAL );
            Bank.ensure( server, p.m_20148_(), "Rae", r -> {} );
            Bank.give( server, p.m_20148_(), 1000, BankTransaction.Type.ADMIN, "test", "", r -> {} );

            //Three trades: an apple from the top shop, bread from the section,
            //iron sold to it.
            java.util.List<Boolean> ok = new java.util.ArrayList<>();
            Shops.buy( server, p, top, apple, 1, false, o -> ok.add( o.ok() ) );
            Shops.buy( server, p, sub, bread, 2, false, o -> ok.add( o.ok() ) );
            p.m_150109_().m_36054_( new net.minecraft.world.item.ItemStack( Items.f_42416_, 3 ) );
            Shops.sell( server, p, sub, iron, 3, false, o -> ok.add( o.ok() ) );
            h.m_246336_( ok.equals( List.of( true, true, true ) ), "three trades: " + ok );

            long files = files();
            BspShops.Report[] got = new BspShops.Report[3];
            BspShops.report( server, 7, top.id, rep -> got[0] = rep );
            BspShops.report( server, 7, sub.id, rep -> got[1] = rep );
            BspShops.report( server, 7, "no_such_" + tag, rep -> got[2] = rep );

            BspShops.Report all = got[0];
            h.m_246336_( all != null && all.ok() && all.days() == 7 && !all.capped()
                && all.rows() == 3 && all.shops().size() == 2 && all.items().size() == 3,
                "the shop with its section: " + all );
            h.m_246336_( all.total().piecesIn() == 20 && all.total().piecesOut() == 12
                && all.total().bought() == 3 && all.total().sold() == 3,
                "in 10 + 10, out 12; three bought, three sold: " + all.total() );

            //The section's sale is written by its name.
            BspShops.ReportRow ironRow = all.items().stream()
                .filter( r -> r.item().equals( "minecraft:iron_ingot" ) ).findFirst().orElseThrow();
            h.m_246336_( ironRow.shop().equals( sub.id ) && ironRow.shopName().equals( "Report Sub" )
                && ironRow.sold() == 3 && ironRow.piecesOut() == 12 && ironRow.coinsIn().size() == 5,
                "a card's line names its section: " + ironRow );

            //The player who sold to the section is the report's top seller.
            h.m_246336_( all.sellers().size() == 1 && all.sellers().get( 0 ).name().equals( "Rae" )
                && all.sellers().get( 0 ).pieces() == 12, "the top seller" );

            //The section alone reports its own two trades.
            h.m_246336_( got[1] != null && got[1].rows() == 2 && got[1].shops().size() == 1,
                "the section alone: its own two trades" );

            //A shop that is not there: nothing on the report, not an error.
            h.m_246336_( got[2] != null && got[2].ok() && got[2].rows() == 0, "an unknown shop: an empty report" );

            h.m_246336_( files() == files, "no CSV was written" );
        }
        finally
        {
            Shops.delete( server, top.id );
        }
        h.m_177412_();
    }

    private static long files()
    {
        try( var s = java.nio.file.Files.list( ShopImport.folder() ) )
        {
            return s.filter( f -> f.getFileName().toString().startsWith( "report-" ) ).count();
        }
        catch( java.io.IOException e )
        {
            return 0L;
        }
    }

    @GameTest( m_177046_ = EMPTY )
    public void odd_input_is_refused_without_touching_the_shop( GameTestHelper h )
    {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        String id = "odd_" + tag;
        try
        {
            BspShops.create( server, id, "Odd", "shop", "Ann" );
            Shop s = Shops.ledger( server ).shop( id );
            s.add( card( Items.f_42410_, 1, 1, -1 ) );
            Shops.save( server, s );
            long st = s.edited;

            //A negative card is no card: it must not throw.
            h.m_246336_( BspShops.removeItem( server, id, -1, st, "Ann" ).key().equals( "no_item" )
                && BspShops.moveItem( server, id, 0, -3, st, "Ann" ).key().equals( "no_item" )
                && BspShops.refill( server, id, Integer.MIN_VALUE, st, "Ann" ).key().equals( "no_item" )
                && s.all().size() == 1, "negative places are no card, never a crash" );

            //Data nested too deep, or none at all, is refused.
            String deep = "{a:".repeat( 520 ) + "1" + "}".repeat( 520 );
            h.m_246336_( BspShops.addItem( server, id, "minecraft:apple", deep, 1, 0, st, "Ann" )
                .key().equals( "bad_item" )
                && BspShops.addItem( server, id, "minecraft:apple",
                    "{a:" + "[".repeat( 2000 ) + "]".repeat( 2000 ) + "}", 1, 0, st, "Ann" )
                    .key().equals( "bad_item" )
                && BspShops.addItem( server, id, "minecraft:apple", null, 1, 0, st, "Ann" )
                    .key().equals( "bad_item" )
                && s.all().size() == 1, "data nested too deep, or none at all, is refused" );
            //Nested 60 deep is fine.
            h.m_246336_( BspShops.addItem( server, id, "minecraft:apple",
                "{a:".repeat( 60 ) + "1" + "}".repeat( 60 ), 1, 0, st, "Ann" ).ok(),
                "data nested 60 deep is fine" );
            st = s.edited;

            //A name of only invisible or wide spaces is no name.
            h.m_246336_( BspShops.set( server, id, "name", "\u202E\u200B\u3000 ", st, "Ann" )
                .key().equals( "bad_value" )
                && ShopRules.clean( "Gold\u202E\u3000Shop" ).equals( "Gold Shop" ),
                "a name of only invisible or wide spaces is no name; overrides become spaces" );

            //"all" names every shop, so it can be neither made nor copied.
            h.m_246336_( BspShops.create( server, "all", "All", "shop", "Ann" ).key().equals( "bad_id" )
                && Shops.create( server, "all", "All", Shop.Kind.SHOP ) == null
                && BspShops.copy( server, id, "all", "All", "Ann" ).key().equals( "bad_id" ),
                "\"all\" is no shop id: it names every shop" );

            //A null reason counts as none.
            h.m_246336_( BspShops.setRequires( server, id,
                new BspShops.Needs( "", 0, false, null ), st, "Ann" ).ok(),
                "a null reason is no reason" );

            //An orphan is off, is not copied and cannot be switched on. Given
            //no parent it is a top shop, off, with a switch of its own.
            Shop orphan = ShopTestKit.on( server, "odd_o_" + tag, "Orphan", Shop.Kind.SUB );
            orphan.parent = "gone_" + tag;
            Shops.save( server, orphan );
            h.m_246336_( Shops.off( server, orphan ) && BspShops.copy( server, orphan.id, "odd_c_" + tag, "C", "Ann" )
                .key().equals( "not_top" ), "an orphan is off and not copied" );
            h.m_246336_( ShopConfigActionPacket.apply( server, null, new ShopConfigActionPacket(
                ShopConfigActionPacket.Action.SET, "enabled", "true", 0, 0 ), orphan.id )
                .equals( "not_top" ), "nor switched on in the Workbench" );
            var top = BspShops.set( server, orphan.id, "parent", "", orphan.edited, "Ann" );
            h.m_246336_( top.ok() && orphan.parent.isEmpty() && Shops.off( server, orphan )
                && BspShops.setEnabled( server, orphan.id, true, orphan.edited, "Ann" ).ok()
                && !Shops.off( server, orphan ),
                "given no parent it is a top shop, off, with a switch" );
        }
        finally
        {
            for( String d : List.of( id, "odd_o_" + tag, "odd_c_" + tag ) )
            {
                Shops.delete( server, d );
            }
        }
        h.m_177412_();
    }

    @GameTest( m_177046_ = EMPTY )
    public void a_local_change_is_never_undone_by_an_older_read_and_imports_keep_the_switch( GameTestHelper h )
    {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        String id = "mark_" + tag;
        String file = "mark_" + tag;
        try
        {
            long before = Shops.localChangeMark();
            Shop s = ShopTestKit.on( server, id, "Mark", Shop.Kind.SHOP );
            h.m_246336_( Shops.changedHereSince( id, before )
                && !Shops.changedHereSince( id, Shops.localChangeMark() )
                && !Shops.changedHereSince( "never_" + tag, before ),
                "a save here is newer than a read made before it, and older than one made after" );

            //A file without the switch must not turn an existing shop back on.
            Shops.setEnabled( server, s, false );
            var root = com.google.gson.JsonParser.parseString( BspShops.export( server, id ) )
                .getAsJsonObject();
            root.getAsJsonArray( "shops" ).get( 0 ).getAsJsonObject().remove( "enabled" );
            java.nio.file.Files.createDirectories( ShopImport.folder() );
            java.nio.file.Files.writeString( ShopImport.file( file ), root.toString() );

            var r = ShopImport.run( server, file, false );
            h.m_246336_( r.ok() && !Shops.ledger( server ).shop( id ).enabled,
                "a file without the switch keeps an existing shop off: " + r.errors() );
        }
        catch( java.io.IOException e )
        {
            throw new RuntimeException( e );
        }
        finally
        {
            Shops.delete( server, id );
            ShopSwitchGameTests.deleteImport( file );
        }
        h.m_177412_();
    }

    private static ShopItem card( net.minecraft.world.item.Item item, int count, long buy, long sell )
    {
        ShopItem it = new ShopItem();
        it.stack = new ItemStack( item, count );
        it.buy = buy;
        it.sell = sell;
        return it;
    }
}
