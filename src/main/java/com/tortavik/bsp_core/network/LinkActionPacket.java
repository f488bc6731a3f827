package com.tortavik.bsp_core.network;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: an action on an accelerator UI — VIEW the links, WAKE linked worlds or UNLINK one. */
public record LinkActionPacket(BlockPos pos, int action, int index) {
  /**
   * These codes are sent as one byte, so they must stay within byte range and match on both sides.
   */
  public static final int VIEW = 0;
  public static final int WAKE = 1;
  public static final int UNLINK = 2;

  public static void encode(LinkActionPacket m, net.minecraft.network.FriendlyByteBuf buf) {
    buf.m_130064_(m.pos);
    buf.writeByte(m.action);
    buf.m_130130_(m.index);
  }

  public static LinkActionPacket decode(net.minecraft.network.FriendlyByteBuf buf) {
    return new LinkActionPacket(buf.m_130135_(), buf.readByte(), buf.m_130242_());
  }

  public static void handle(LinkActionPacket m, Supplier<NetworkEvent.Context> ctx) {
    ctx.get().enqueueWork(() -> {
      ServerPlayer p = ctx.get().getSender();
      // The packet is ignored unless there is a sender, the position passes the level check, and
      // the measure from the block centre (+0.5 per axis) is at most 64 * 64 = 4096.
      if (p == null || !p.m_9236_().m_46749_(m.pos) || p.m_20275_(m.pos.m_123341_() + 0.5,
          m.pos.m_123342_() + 0.5, m.pos.m_123343_() + 0.5) > 64 * 64) {
        return;
      }
      // Only an accelerator block entity at that position is acted on.
      if (!(p.m_9236_().m_7702_(m.pos) instanceof
          com.tortavik.bsp_core.link.AcceleratorBlockEntity intake)) {
        return;
      }
      // WAKE and UNLINK need mayLink. A refusal falls through to sending the view.
      if (m.action == WAKE && intake.mayLink(p)) {
        // The wake result is shown on the action bar.
        var wake = intake.wakeNow();
        p.m_5661_(switch (wake.result()) {
          case OFF -> Component.m_237115_("message.bsp_core.link_wake_off");
          case TOO_SOON -> Component.m_237115_("message.bsp_core.link_wake_soon");
          // The message depends on what happened: nothing woken or idle, only idle worlds, both
          // woken and idle, or only woken.
          case ASKED -> wake.woken() == 0 && wake.idleWorlds() == 0
              ? Component.m_237115_("message.bsp_core.link_wake_none")
              : wake.woken() == 0
                  // None woken, only idle worlds.
                  ? Component.m_237110_("message.bsp_core.link_wake_idle_only", wake.idleWorlds())
                  : wake.idleWorlds() > 0
                      ? Component.m_237110_("message.bsp_core.link_wake_idle", wake.woken(),
                          wake.idleWorlds())
                      : Component.m_237110_("message.bsp_core.link_wake_asked", wake.woken());
        }, true);
      } else if (m.action == UNLINK && intake.mayLink(p)) {
        intake.unlink(m.index); // the reply's fresh view shows the entry is gone
      }
      // VIEW and a refused action answer the same way — the current links.
      BSPNetwork.sendTo(p, intake.view());
    });
    ctx.get().setPacketHandled(true);
  }
}
