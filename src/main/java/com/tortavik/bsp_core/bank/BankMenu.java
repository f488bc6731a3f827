package com.tortavik.bsp_core.bank;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.BankDataPacket;
import com.tortavik.bsp_core.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * The bank menu: no item slots, just the window. The account, its log and any
 * message arrive from the server through {@link #receive}. Used both at an ATM
 * and from the portable app.
 */
public class BankMenu extends AbstractContainerMenu implements BankClientMenu {

	/** The machine this was opened at, or null when opened from the app. */
	public final @Nullable BlockPos atm;

	/**
	 * Final and refilled in place by receive, never replaced.
	 */
	public final BankAccount account = new BankAccount();
	public final List<BankTransaction> log = new ArrayList<>();
	public final List<String> found = new ArrayList<>();

	/** Translation key of the latest message. Empty until one arrives. */
	public String messageKey = "";
	public String[] messageArgs = new String[0];
	/** Bumped per message so an identical repeat still plays. */
	public int messageSerial;

	public BankMenu(int id, Inventory inv, @Nullable BlockPos atm) {
		super(ModMenus.BANK.get(), id);
		this.atm = atm;
	}

	@Override
	public void receive(BankAccount account, List<BankTransaction> log, List<String> found, String key,
			String[] args) {
		this.account.copyFrom(account);
		this.log.clear();
		this.log.addAll(log);
		this.found.clear();
		this.found.addAll(found);
		// An empty key carries no message: the account, log and found list are still replaced, but
		// the last message and its serial stay as they were.
		if (!key.isEmpty()) {
			messageKey = key;
			messageArgs = args;
			messageSerial++;
		}
	}

	/** Not standing at a machine: opened from the app. */
	public boolean portable() {
		return atm == null;
	}

	@Override
	public ItemStack m_7648_(Player player, int index) {
		return ItemStack.f_41583_; // no slots, nothing to move
	}

	@Override
	public boolean m_6875_(Player player) {
		// From the app the menu never closes by distance. At a machine the player must stay under
		// 64 from the point above the block's centre (x+0.5, y+1, z+0.5).
		return atm == null
				|| player.m_20275_(atm.m_123341_() + 0.5, atm.m_123342_() + 1, atm.m_123343_() + 0.5) < 64.0;
	}

	@Override
	public void m_6877_(Player player) {
		// The parent close runs first. Then, only on the server and only if a BankAtmBlockEntity
		// still stands at that spot, the machine is told.
		super.m_6877_(player);
		// Let the machine know its user has left.
		if (atm != null && player instanceof ServerPlayer sp
				&& sp.m_9236_().m_7702_(atm) instanceof BankAtmBlockEntity atmBlock)
			atmBlock.userClosed();
	}

	/**
	 * Load the account into the open bank menu. Shared by the ATM block and the
	 * bank app. The answer is dropped if the player is no longer in a bank menu
	 * when the log arrives.
	 */
	public static void sync(ServerPlayer player, String messageKey, List<String> found,
			@Nullable String[] messageArgs) {
		// This is checked before the log is fetched and again when it arrives, since the player
		// may have closed or switched menus in between.
		if (!(player.f_36096_ instanceof BankMenu))
			return;
		Bank.log(player.f_8924_, player.m_20148_(), log -> {
			// The account is read when the log arrives, not when sync was called. Null args go out
			// as an empty array.
			if (player.f_36096_ instanceof BankMenu)
				BSPNetwork.sendTo(player, new BankDataPacket(
						Bank.account(player.f_8924_, player.m_20148_()),
						log, messageKey, messageArgs == null ? new String[0] : messageArgs, found));
		});
	}
}
