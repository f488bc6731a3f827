package com.tortavik.bsp_core.admin;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.Bounty;
import com.tortavik.bsp_core.bounty.BountyStore;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.BountyAdminActionPacket;
import com.tortavik.bsp_core.network.BountyAdminPacket;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The BOUNTIES tab of the admin page: remove, force-refund, extend,
 *  blank the notes of, or create bounties as staff.
 *
 *  Permission model: viewing the page needs isModerator; every action
 *  additionally needs Admins.canBounty. The acting staffer's name is passed
 *  to the bounty engine with each action. */
public final class AdminBounty {
    /* Closed bounties shipped by the view. */
    public static final int HISTORY = 60;

    private AdminBounty() {}

    /* ===== Server side: act (canBounty gate), then reply ===== */

    public static void handle(ServerPlayer player, BountyAdminActionPacket msg) {
        // Non-moderators get no reply at all.
        if (!Admins.isModerator(player)) return;
        MinecraftServer server = player.f_8924_;
        /* Action 0 is a pure view, open to any moderator. */
        if (msg.action() == 0) { send(player, ""); return; }
        // A refused action still redraws the tab, carrying "no_permission".
        if (!Admins.canBounty(player)) { send(player, "no_permission"); return; }
        String by = player.m_36316_().getName();
        switch (msg.action()) {
            /* 1 and 2 both remove; the flag tells the engine which of the two it is. */
            case 1, 2 -> Bounties.removeByStaff(server, msg.id(), msg.action() == 1, by, r -> send(player, r.key()));
            case 3 -> Bounties.extendByStaff(server, msg.id(), msg.addMs(), by, r -> send(player, r.key()));
            case 4 -> Bounties.blankNotes(server, msg.id(), by, r -> send(player, r.key()));
            // The target is resolved by name before anything is created. An unknown name answers
            // "unknown" and creates nothing.
            case 5 -> Bank.resolve(server, msg.targetName(), who -> {
                if (who == null) { send(player, "unknown"); return; }
                /* Create from the staff form: the target's resolved id and
                 *  name plus every field the ask carries. */
                Bounties.addByStaff(server, by, new Bounties.Ask(who.getKey(), who.getValue(),
                        msg.coinTier(), msg.amount(), msg.bonus(), msg.bonusWithinMs(),
                        msg.durationMs(), msg.notes()), r -> send(player, r.key()));
            });
            // Unknown action numbers change nothing and only redraw the tab.
            default -> send(player, "");
        }
    }

    /** Builds and sends the tab: open bounties (up to 200), the latest
     *  HISTORY closed ones, and the maximum duration in days. */
    public static void send(ServerPlayer player, String result) {
        MinecraftServer server = player.f_8924_;
        // The open bounties are copied into a new list, and the cap is taken from that copy. Caps
        // keep the first entries, so 250 open bounties ship 0 to 199.
        java.util.List<Bounty> open = new java.util.ArrayList<>(Bounties.open(server));
        java.util.List<BountyStore.Closed> closed = Bounties.history(server);
        // Every reply reads canBounty again, so the page shows the staffer's current rights.
        BountyAdminPacket p = new BountyAdminPacket(Bounties.now(), Admins.canBounty(player),
                result,
                open.size() > 200 ? open.subList(0, 200) : open,
                closed.size() > HISTORY ? closed.subList(0, HISTORY) : closed,
                Bounties.maxDays());
        // The send result is not checked here, and unlike the bank page there is no cut retry.
        BSPNetwork.sendChecked(player, p, BountyAdminPacket::encode, "the BOUNTIES tab");
    }
}
