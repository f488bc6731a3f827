/*
 * On login the bank setup is skipped entirely while NetworkStorage reports down; otherwise the
 * account is ensured under the player's current name. Inside that callback, a welcome line goes
 * out if Bank reports a grant, then account state is pushed, the daily reward runs, and the log is
 * scanned for rows newer than the account's seenMs. Bank.touch runs after that scan and again at
 * logout.
 */
package com.tortavik.bsp_core.bank;

import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Login/logout hooks: ensures the account, pushes its state, runs the daily reward and reports
 *  payments, market sales and lottery wins since the player was last seen. */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class BankEvents {

    private BankEvents() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) arrive(player);
    }

    /**
     * The day is taken before Bank.ensure, so DailyReward gets the day at login time rather than
     * the day the callback runs.
     */
    public static void arrive(ServerPlayer player) {
        if (NetworkStorage.down()) return;
        MinecraftServer server = player.f_8924_;
        UUID id = player.m_20148_();
        long day = DailyReward.today();
        Bank.ensure(server, id, player.m_36316_().getName(), granted -> {
            // Read before the log scan and before Bank.touch at its end, so the cut-off is the
            // value stored when this callback starts.
            long seen = Bank.account(server, id).seenMs;
            if (granted) player.m_5661_(Component
                    .m_237110_("message.bsp_core.bank.welcome", Bank.format(Bank.pieces(server, id)))
                    .m_130940_(ChatFormatting.GOLD), false);
            Bank.pushState(server, id);
            DailyReward.atLogin(player, day);
            Bank.log(server, id, log -> {
                long received = 0;
                long sold = 0;
                long won = 0;
                int n = 0;
                int sales = 0;
                // Only rows strictly newer than seen count. RECEIVED rows count whatever their
                // sign, while MARKET and LOTTERY rows count only when positive. For example,
                // receipts of 50 and 30 give n = 2 and received = 80.
                for (BankTransaction t : log) {
                    if (t.ms() > seen && t.type() == BankTransaction.Type.RECEIVED) {
                        received += t.pieces();
                        n++;
                    } else if (t.ms() > seen && t.type() == BankTransaction.Type.MARKET && t.pieces() > 0) {
                        // sale proceeds credited while away
                        sold += t.pieces();
                        sales++;
                    } else if (t.ms() > seen && t.type() == BankTransaction.Type.LOTTERY
                            && t.pieces() > 0) {
                        won += t.pieces(); // a lottery win that landed while away
                    }
                }
                // Each summary is sent only when its count or total is nonzero and the player is
                // still connected when the log callback runs.
                if (n > 0 && !player.m_9232_())
                    player.m_5661_(Component
                            .m_237110_("message.bsp_core.bank.while_away", n, Bank.format(received))
                            .m_130940_(ChatFormatting.GOLD), false);
                if (sales > 0 && !player.m_9232_())
                    player.m_5661_(Component
                            .m_237110_("message.bsp_core.market.while_away", sales, Bank.format(sold))
                            .m_130940_(ChatFormatting.GOLD), false);
                if (won > 0 && !player.m_9232_())
                    player.m_5661_(Component
                            .m_237110_("message.bsp_core.lottery.while_away", Bank.format(won))
                            .m_130940_(ChatFormatting.GOLD), false);
                Bank.touch(server, id);
            });
        });
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Touches the account on logout as well as after the login summary.
        if (event.getEntity() instanceof ServerPlayer player)
            Bank.touch(player.f_8924_, player.m_20148_());
    }
}
