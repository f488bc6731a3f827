/*
 * Sets up one Forge SimpleChannel named bsp_core:main and registers every packet type on it with
 * an encoder, a decoder and a main-thread handler, giving each a numeric id from a shared counter
 * in the order register calls them. Server code then reaches one player through sendTo, or through
 * sendChecked, which first encodes the packet into a throwaway buffer via sizeOf to measure it and
 * refuses it above MAX_BYTES. Both sides must run the same register before any packet moves, since
 * a message id only means the same type on both ends when the calls happened in the same order.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.BSPCore;

import io.netty.buffer.Unpooled;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** The mod's one packet channel and the helpers the packets' senders use. */
public final class BSPNetwork {

    /**
     * Protocol version the channel advertises; the client and server acceptance checks compare the
     * other side's version to it with equals, so a peer reporting any other string does not match.
     */
    private static final String VERSION = "1";

    /** The largest packet a player is sent; a bigger one is refused by sendChecked. */
    public static final int MAX_BYTES = 1_000_000;

    /**
     * The two VERSION::equals checks are, in order, the versions a client accepts from a server
     * and the versions a server accepts from a client.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("bsp_core", "main"), () -> VERSION, VERSION::equals, VERSION::equals);

    /**
     * Next message id; each toServer or toClient call takes the current value and advances it, so
     * an id is only the position of the call in register, and inserting, removing or reordering a
     * line shifts every id after it.
     */
    private static int id;

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private BSPNetwork() {}

    /**
     * Registers every packet. Handlers run on the main thread: some packets act on the world
     * or open screens without queueing their own work.
     */
    public static void register() {
        // Server-bound packets take ids 0 to 36 in line order: AdminActionPacket is 0 and
        // VendorUsePacket on the last line of this block is 36; a new packet appended after the
        // final toClient line leaves every existing id unchanged.
        toServer(AdminActionPacket.class, AdminActionPacket::encode, AdminActionPacket::decode, AdminActionPacket::handle);
        toServer(AdminBankAskPacket.class, AdminBankAskPacket::encode, AdminBankAskPacket::decode, AdminBankAskPacket::handle);
        toServer(BankActionPacket.class, BankActionPacket::encode, BankActionPacket::decode, BankActionPacket::handle);
        toServer(BountyActionPacket.class, BountyActionPacket::encode, BountyActionPacket::decode, BountyActionPacket::handle);
        toServer(BountyAdminActionPacket.class, BountyAdminActionPacket::encode, BountyAdminActionPacket::decode, BountyAdminActionPacket::handle);
        toServer(BountyPlacePacket.class, BountyPlacePacket::encode, BountyPlacePacket::decode, BountyPlacePacket::handle);
        toServer(ChamberActionPacket.class, ChamberActionPacket::encode, ChamberActionPacket::decode, ChamberActionPacket::handle);
        toServer(ChunkActionPacket.class, ChunkActionPacket::encode, ChunkActionPacket::decode, ChunkActionPacket::handle);
        toServer(CreditAdminActionPacket.class, CreditAdminActionPacket::encode, CreditAdminActionPacket::decode, CreditAdminActionPacket::handle);
        toServer(CreditTogglePacket.class, CreditTogglePacket::encode, CreditTogglePacket::decode, CreditTogglePacket::handle);
        toServer(DepositBoxActionPacket.class, DepositBoxActionPacket::encode, DepositBoxActionPacket::decode, DepositBoxActionPacket::handle);
        toServer(DiscordActionPacket.class, DiscordActionPacket::encode, DiscordActionPacket::decode, DiscordActionPacket::handle);
        toServer(KitActionPacket.class, KitActionPacket::encode, KitActionPacket::decode, KitActionPacket::handle);
        toServer(KitEditPacket.class, KitEditPacket::encode, KitEditPacket::decode, KitEditPacket::handle);
        toServer(LandOfficeActionPacket.class, LandOfficeActionPacket::encode, LandOfficeActionPacket::decode, LandOfficeActionPacket::handle);
        toServer(LinkActionPacket.class, LinkActionPacket::encode, LinkActionPacket::decode, LinkActionPacket::handle);
        toServer(LookActionPacket.class, LookActionPacket::encode, LookActionPacket::decode, LookActionPacket::handle);
        toServer(LotteryAdminActionPacket.class, LotteryAdminActionPacket::encode, LotteryAdminActionPacket::decode, LotteryAdminActionPacket::handle);
        toServer(LotteryPageAskPacket.class, LotteryPageAskPacket::encode, LotteryPageAskPacket::decode, LotteryPageAskPacket::handle);
        toServer(OpenRemoteShopPacket.class, OpenRemoteShopPacket::encode, OpenRemoteShopPacket::decode, OpenRemoteShopPacket::handle);
        toServer(RadiationEditPacket.class, RadiationEditPacket::encode, RadiationEditPacket::decode, RadiationEditPacket::handle);
        toServer(ScoreScreenConfigPacket.class, ScoreScreenConfigPacket::encode, ScoreScreenConfigPacket::decode, ScoreScreenConfigPacket::handle);
        toServer(SeasonGroupPacket.class, SeasonGroupPacket::encode, SeasonGroupPacket::decode, SeasonGroupPacket::handle);
        toServer(ShopActionPacket.class, ShopActionPacket::encode, ShopActionPacket::decode, ShopActionPacket::handle);
        toServer(ShopConfigActionPacket.class, ShopConfigActionPacket::encode, ShopConfigActionPacket::decode, ShopConfigActionPacket::handle);
        toServer(ShopSearchPacket.class, ShopSearchPacket::encode, ShopSearchPacket::decode, ShopSearchPacket::handle);
        toServer(StallDisplayConfigPacket.class, StallDisplayConfigPacket::encode, StallDisplayConfigPacket::decode, StallDisplayConfigPacket::handle);
        toServer(TeamActionPacket.class, TeamActionPacket::encode, TeamActionPacket::decode, TeamActionPacket::handle);
        toServer(TrackerActionPacket.class, TrackerActionPacket::encode, TrackerActionPacket::decode, TrackerActionPacket::handle);
        toServer(TrackerWatchPacket.class, TrackerWatchPacket::encode, TrackerWatchPacket::decode, TrackerWatchPacket::handle);
        toServer(TradeActionPacket.class, TradeActionPacket::encode, TradeActionPacket::decode, TradeActionPacket::handle);
        toServer(TradePostActionPacket.class, TradePostActionPacket::encode, TradePostActionPacket::decode, TradePostActionPacket::handle);
        toServer(TripwireRangePacket.class, TripwireRangePacket::encode, TripwireRangePacket::decode, TripwireRangePacket::handle);
        toServer(ValveSetPacket.class, ValveSetPacket::encode, ValveSetPacket::decode, ValveSetPacket::handle);
        toServer(VaultPrizeEditPacket.class, VaultPrizeEditPacket::encode, VaultPrizeEditPacket::decode, VaultPrizeEditPacket::handle);
        toServer(VendorConfigPacket.class, VendorConfigPacket::encode, VendorConfigPacket::decode, VendorConfigPacket::handle);
        toServer(VendorUsePacket.class, VendorUsePacket::encode, VendorUsePacket::decode, VendorUsePacket::handle);

        // Client-bound packets continue from the same counter, so AdminBankDataPacket is 37 and
        // WireframePacket is 85; adding a server-bound packet above would move all of these up by
        // one.
        toClient(AdminBankDataPacket.class, AdminBankDataPacket::encode, AdminBankDataPacket::decode, AdminBankDataPacket::handle);
        toClient(AdminDataPacket.class, AdminDataPacket::encode, AdminDataPacket::decode, AdminDataPacket::handle);
        toClient(BankDataPacket.class, BankDataPacket::encode, BankDataPacket::decode, BankDataPacket::handle);
        toClient(BankStatePacket.class, BankStatePacket::encode, BankStatePacket::decode, BankStatePacket::handle);
        toClient(BountyAdminPacket.class, BountyAdminPacket::encode, BountyAdminPacket::decode, BountyAdminPacket::handle);
        toClient(BountyPlayersPacket.class, BountyPlayersPacket::encode, BountyPlayersPacket::decode, BountyPlayersPacket::handle);
        toClient(BountySummaryPacket.class, BountySummaryPacket::encode, BountySummaryPacket::decode, BountySummaryPacket::handle);
        toClient(BountyViewPacket.class, BountyViewPacket::encode, BountyViewPacket::decode, BountyViewPacket::handle);
        toClient(ChamberRosterPacket.class, ChamberRosterPacket::encode, ChamberRosterPacket::decode, ChamberRosterPacket::handle);
        toClient(CreditAdminPacket.class, CreditAdminPacket::encode, CreditAdminPacket::decode, CreditAdminPacket::handle);
        toClient(CreditNoticePacket.class, CreditNoticePacket::encode, CreditNoticePacket::decode, CreditNoticePacket::handle);
        toClient(CreditStripPacket.class, CreditStripPacket::encode, CreditStripPacket::decode, CreditStripPacket::handle);
        toClient(CreditTicketsPacket.class, CreditTicketsPacket::encode, CreditTicketsPacket::decode, CreditTicketsPacket::handle);
        toClient(DecoyFakeOpenPacket.class, DecoyFakeOpenPacket::encode, DecoyFakeOpenPacket::decode, DecoyFakeOpenPacket::handle);
        toClient(DiscordStatusPacket.class, DiscordStatusPacket::encode, DiscordStatusPacket::decode, DiscordStatusPacket::handle);
        toClient(KitAdminPacket.class, KitAdminPacket::encode, KitAdminPacket::decode, KitAdminPacket::handle);
        toClient(KitViewPacket.class, KitViewPacket::encode, KitViewPacket::decode, KitViewPacket::handle);
        toClient(LandOfficeDataPacket.class, LandOfficeDataPacket::encode, LandOfficeDataPacket::decode, LandOfficeDataPacket::handle);
        toClient(LinkViewPacket.class, LinkViewPacket::encode, LinkViewPacket::decode, LinkViewPacket::handle);
        toClient(LookDataPacket.class, LookDataPacket::encode, LookDataPacket::decode, LookDataPacket::handle);
        toClient(LotteryAdminPacket.class, LotteryAdminPacket::encode, LotteryAdminPacket::decode, LotteryAdminPacket::handle);
        toClient(LotteryPagePacket.class, LotteryPagePacket::encode, LotteryPagePacket::decode, LotteryPagePacket::handle);
        toClient(LotterySummaryPacket.class, LotterySummaryPacket::encode, LotterySummaryPacket::decode, LotterySummaryPacket::handle);
        toClient(MarketSummaryPacket.class, MarketSummaryPacket::encode, MarketSummaryPacket::decode, MarketSummaryPacket::handle);
        toClient(NaughtyPacket.class, NaughtyPacket::encode, NaughtyPacket::decode, NaughtyPacket::handle);
        toClient(OrderSummaryPacket.class, OrderSummaryPacket::encode, OrderSummaryPacket::decode, OrderSummaryPacket::handle);
        toClient(RadiationAdminPacket.class, RadiationAdminPacket::encode, RadiationAdminPacket::decode, RadiationAdminPacket::handle);
        toClient(RecallOfferPacket.class, RecallOfferPacket::encode, RecallOfferPacket::decode, RecallOfferPacket::handle);
        toClient(RemoteLinkPacket.class, RemoteLinkPacket::encode, RemoteLinkPacket::decode, RemoteLinkPacket::handle);
        toClient(ScoreScreenOpenPacket.class, ScoreScreenOpenPacket::encode, ScoreScreenOpenPacket::decode, ScoreScreenOpenPacket::handle);
        toClient(ScoreSyncPacket.class, ScoreSyncPacket::encode, ScoreSyncPacket::decode, ScoreSyncPacket::handle);
        toClient(ShopConfigDataPacket.class, ShopConfigDataPacket::encode, ShopConfigDataPacket::decode, ShopConfigDataPacket::handle);
        toClient(ShopDataPacket.class, ShopDataPacket::encode, ShopDataPacket::decode, ShopDataPacket::handle);
        toClient(ShopTreePacket.class, ShopTreePacket::encode, ShopTreePacket::decode, ShopTreePacket::handle);
        toClient(SiegeStatePacket.class, SiegeStatePacket::encode, SiegeStatePacket::decode, SiegeStatePacket::handle);
        toClient(StealStatusPacket.class, StealStatusPacket::encode, StealStatusPacket::decode, StealStatusPacket::handle);
        toClient(TankViewPacket.class, TankViewPacket::encode, TankViewPacket::decode, TankViewPacket::handle);
        toClient(TeamChatPacket.class, TeamChatPacket::encode, TeamChatPacket::decode, TeamChatPacket::handle);
        toClient(TeamPromptPacket.class, TeamPromptPacket::encode, TeamPromptPacket::decode, TeamPromptPacket::handle);
        toClient(TeamViewPacket.class, TeamViewPacket::encode, TeamViewPacket::decode, TeamViewPacket::handle);
        toClient(TrackerSnapshotPacket.class, TrackerSnapshotPacket::encode, TrackerSnapshotPacket::decode, TrackerSnapshotPacket::handle);
        toClient(TrackerSyncPacket.class, TrackerSyncPacket::encode, TrackerSyncPacket::decode, TrackerSyncPacket::handle);
        toClient(TradePostDataPacket.class, TradePostDataPacket::encode, TradePostDataPacket::decode, TradePostDataPacket::handle);
        toClient(TradePostLotPacket.class, TradePostLotPacket::encode, TradePostLotPacket::decode, TradePostLotPacket::handle);
        toClient(TradePostOrdersPacket.class, TradePostOrdersPacket::encode, TradePostOrdersPacket::decode, TradePostOrdersPacket::handle);
        toClient(TradeStatePacket.class, TradeStatePacket::encode, TradeStatePacket::decode, TradeStatePacket::handle);
        toClient(VaultPrizeAdminPacket.class, VaultPrizeAdminPacket::encode, VaultPrizeAdminPacket::decode, VaultPrizeAdminPacket::handle);
        toClient(VipListPacket.class, VipListPacket::encode, VipListPacket::decode, VipListPacket::handle);
        toClient(WireframePacket.class, WireframePacket::encode, WireframePacket::decode, WireframePacket::handle);
    }

    /**
     * Ties the message to client-to-server play traffic; consumerMainThread hands the handler to
     * the game's main thread rather than the network thread, which is why handlers here may touch
     * the world or open screens directly.
     */
    private static <T> void toServer(Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, T> decoder, BiConsumer<T, Supplier<NetworkEvent.Context>> handler) {
        // id++ uses the counter's current value as this type's discriminator and then advances it
        // for the next registration.
        CHANNEL.messageBuilder(type, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(encoder).decoder(decoder).consumerMainThread(handler).add();
    }

    /**
     * The same as toServer but for server-to-client play traffic; it shares the id counter, so the
     * two directions never reuse a number.
     */
    private static <T> void toClient(Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, T> decoder, BiConsumer<T, Supplier<NetworkEvent.Context>> handler) {
        // The direction fixes which side may decode this type; the client side runs the handler on
        // its main thread.
        CHANNEL.messageBuilder(type, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(encoder).decoder(decoder).consumerMainThread(handler).add();
    }

    /**
     * Sends to that one player's connection through the PLAYER distributor with no size check;
     * callers whose payload can grow without bound go through sendChecked instead.
     */
    public static void sendTo(ServerPlayer player, Object packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Sends the packet when it fits in {@link #MAX_BYTES}. Returns false, and sends nothing,
     * when it is too big; what names the packet in the log.
     */
    public static <T> boolean sendChecked(ServerPlayer player, T packet, BiConsumer<T, FriendlyByteBuf> encoder, String what) {
        // The packet is encoded once here only to measure it and again when sendTo sends it, so
        // the measured size matches what goes out only if the encoder writes the same bytes each
        // time and changes nothing.
        int size = sizeOf(packet, encoder);
        // Strictly greater: a packet of exactly 1,000,000 bytes is still sent, while 1,000,001 is
        // refused.
        if (size > MAX_BYTES) {
            // Logs the caller's label, the player's profile name and the measured size against the
            // limit, so an oversized view can be traced to whoever asked for it.
            BSPCore.LOGGER.warn("BSP-Core: {} for {} is {} bytes, over the {} a packet carries; not sent",
                    what, player.m_36316_().getName(), size, MAX_BYTES);
            // Nothing reached the player; the false lets the caller tell this apart from a sent
            // packet.
            return false;
        }
        sendTo(player, packet);
        return true;
    }

    /** The encoded size of a packet in bytes. */
    public static <T> int sizeOf(T packet, BiConsumer<T, FriendlyByteBuf> encoder) {
        // Unpooled.buffer gives a growable heap buffer, so encoding never runs out of room however
        // large the packet is; with nothing read yet, readableBytes equals the bytes the encoder
        // wrote.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            encoder.accept(packet, buf);
            return buf.readableBytes();
        } finally {
            // Releasing in finally frees the buffer even when the encoder throws; the exception
            // still reaches the caller of sizeOf or sendChecked.
            buf.release();
        }
    }

    /** Cuts a string to the length a writeUtf limit allows. */
    public static String cut(String s, int max) {
        // Cuts by char count: "abcdef" with max 4 becomes "abcd", and a string already at or under
        // max comes back as it is, so a later writeUtf with the same max is not handed a longer
        // string.
        return s.length() <= max ? s : s.substring(0, max);
    }
}
