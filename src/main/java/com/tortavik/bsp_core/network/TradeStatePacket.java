/*
 * Carries a trade menu's state, plus a message and its arguments, from server to client. encode
 * writes the state's fields, up to the last 20 chat lines, then the message and args in one fixed
 * order. decode reads them back by position alone into a new TradeMenu.State, so the two methods
 * must change together. handle queues TradeScreen.receive, which runs only on the client dist.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.TradeScreen;
import com.tortavik.bsp_core.trade.TradeMenu;
import com.tortavik.bsp_core.trade.TradeSession;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C: the trade menu's state as the server sees it, plus a message and its arguments for
 *  {@link TradeScreen}. */
public record TradeStatePacket(TradeMenu.State state, String message, List<String> args) {

  /**
   * Each string is first cut by BSPNetwork.cut to the number passed with it, and decode reads the
   * same position with that same number, so a limit must be changed in both places.
   */
  public static void encode(TradeStatePacket msg, FriendlyByteBuf buf) {
    var s = msg.state;
    buf.m_130072_(BSPNetwork.cut(s.theirName(), 32), 32);
    buf.m_130072_(BSPNetwork.cut(s.theirServer(), 64), 64);
    buf.writeLong(s.myPieces());
    buf.writeLong(s.theirPieces());
    buf.writeBoolean(s.myReady());
    buf.writeBoolean(s.theirReady());
    buf.m_130072_(BSPNetwork.cut(s.stage(), 16), 16);
    buf.writeLong(s.countdownMs());
    buf.writeBoolean(s.locked());
    buf.writeLong(s.balance());
    // Only the last 20 chat lines are sent.
    var tail = s.chat().subList(Math.max(0, s.chat().size() - 20), s.chat().size());
    // The count written is the tail's size, not the whole chat's: 25 lines give subList(5, 25),
    // the 20 newest; 3 lines give subList(0, 3), since Math.max keeps the start at 0.
    buf.m_130130_(tail.size());
    for (var line : tail) {
      buf.m_130072_(BSPNetwork.cut(line.name(), 32), 32);
      buf.m_130072_(BSPNetwork.cut(line.text(), 256), 256);
    }
    buf.m_130072_(BSPNetwork.cut(msg.message, 128), 128);
    // args go as a count, then each string cut to 128; an empty list writes only the count 0.
    buf.m_130130_(msg.args.size());
    msg.args.forEach(a -> buf.m_130072_(BSPNetwork.cut(a, 128), 128));
  }

  /**
   * Reads in exactly encode's order; the two counts come from the buffer and size the ArrayLists,
   * and each chat entry becomes a TradeSession.Line of name, then text.
   */
  public static TradeStatePacket decode(FriendlyByteBuf buf) {
    String theirName = buf.m_130136_(32);
    String theirServer = buf.m_130136_(64);
    long myPieces = buf.readLong();
    long theirPieces = buf.readLong();
    boolean myReady = buf.readBoolean();
    boolean theirReady = buf.readBoolean();
    String stage = buf.m_130136_(16);
    long countdown = buf.readLong();
    boolean locked = buf.readBoolean();
    long balance = buf.readLong();
    int n = buf.m_130242_();
    var chat = new ArrayList<TradeSession.Line>(n);
    for (var i = 0; i < n; i++) chat.add(new TradeSession.Line(buf.m_130136_(32), buf.m_130136_(256)));
    String message = buf.m_130136_(128);
    n = buf.m_130242_();
    var args = new ArrayList<String>(n);
    for (var i = 0; i < n; i++) args.add(buf.m_130136_(128));
    return new TradeStatePacket(
        new TradeMenu.State(
            theirName,
            theirServer,
            myPieces,
            theirPieces,
            myReady,
            theirReady,
            stage,
            countdown,
            locked,
            balance,
            chat),
        message,
        args);
  }

  /**
   * enqueueWork moves the screen update onto the game thread, and DistExecutor runs it only on the
   * client; the packet is marked handled in every case.
   */
  public static void handle(TradeStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
    ctx.get()
        .enqueueWork(
            () ->
                DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT, () -> () -> TradeScreen.receive(msg)));
    ctx.get().setPacketHandled(true);
  }
}
