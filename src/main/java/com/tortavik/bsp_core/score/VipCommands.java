/*
 * Registers /bsp vips and /bsp vips refresh on Forge command registration. Both are open to
 * sources passing m_6761_(2) or to players Admins marks as moderators. list prints the VIPs and
 * groups VipList currently holds. refresh asks VipList to reload and prints the list only once its
 * callback reports success.
 */
package com.tortavik.bsp_core.score;

import com.mojang.brigadier.CommandDispatcher;
import com.tortavik.bsp_core.admin.Admins;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bsp_core")
public final class VipCommands {

	private VipCommands() {
	}

	@SubscribeEvent
	public static void onRegister(RegisterCommandsEvent event) {
		register(event.getDispatcher());
	}

	static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.m_82127_("bsp")
				.then(Commands.m_82127_("vips")
						.requires(src -> {
							if (src.m_6761_(2)) {
								return true;
							}
							// Non-player sources that fail the level check are refused, since only
							// a ServerPlayer can pass the moderator test.
							return src.m_81373_() instanceof ServerPlayer p && Admins.isModerator(p);
						})
						.executes(ctx -> list(ctx.getSource()))
						.then(Commands.m_82127_("refresh").executes(ctx -> refresh(ctx.getSource())))));
	}

	static int list(CommandSourceStack src) {
		List<VipList.Vip> vips = VipList.vips();
		String groups = String.join(", ", VipList.groups());
		if (vips.isEmpty()) {
			// An empty group list is shown as "(none set)" so the message never ends in a bare
			// colon.
			src.m_288197_(() -> Component.m_237113_("No VIPs found in the LuckPerms groups: "
					+ (groups.isEmpty() ? "(none set)" : groups) + "."), false);
		} else {
			StringBuilder names = new StringBuilder();
			for (VipList.Vip v : vips) {
				// A separator is added before every name except the first.
				names.append(names.isEmpty() ? "" : ", ").append(v.name());
			}
			src.m_288197_(() -> Component.m_237113_(vips.size() + (vips.size() == 1 ? " VIP" : " VIPs")
					+ " (groups: " + groups + "): ")
					.m_7220_(Component.m_237113_(names.toString()).m_130940_(ChatFormatting.GOLD)), false);
		}
		// The count becomes the command result, which is 0 when no VIPs are found.
		return vips.size();
	}

	static int refresh(CommandSourceStack src) {
		src.m_288197_(() -> Component.m_237113_("Asking LuckPerms for the VIPs..."), false);
		// The command returns 1 at once. The listing or error is sent later through the kept
		// source, once VipList calls back.
		VipList.refresh(src.m_81377_(), ok -> {
			if (ok) {
				list(src);
			} else {
				src.m_81352_(Component.m_237113_("LuckPerms could not list the VIPs; the board keeps its last list. See the server log."));
			}
		});
		return 1;
	}
}
