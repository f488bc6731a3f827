/*
 * Tags or untags a clicked block entity for tracking and reports the outcome to the player as a
 * colored message, or opens the tag menu when used in the air. onItemUseFirst filters the click,
 * claims it on the client and sends server clicks to tag or untag. tag hands the position to
 * TrackerRules.tag, then reads the player's record and season from TrackerOwners to word either a
 * refusal or the success message. untag finds the matching tag in the record and removes it by its
 * id through TrackerRules.untag.
 */
package com.tortavik.bsp_core.tracking;

import com.tortavik.bsp_core.client.tracking.TaggerScreen;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public class MachineTaggerItem extends Item {

	public MachineTaggerItem() {
		super(new Properties().m_41487_(1));
	}

	@Override
	public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext ctx) {
		Player player = ctx.m_43723_();
		// Without a player there is no one to tag for, so the click is passed on to normal
		// handling.
		if (player == null) return InteractionResult.PASS;
		Level level = ctx.m_43725_();
		// Only blocks with a block entity can be tagged; any other block passes so its usual
		// interaction still runs.
		if (level.m_7702_(ctx.m_8083_()) == null) return InteractionResult.PASS;
		// Claim the click on both sides; the server does the tagging.
		if (level.f_46443_) return InteractionResult.SUCCESS;
		// A server-side click whose player or level is not the server type is still consumed, so
		// it never falls through to block use, but nothing is tagged.
		if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) {
			return InteractionResult.CONSUME;
		}
		// When this check on the player is true the click untags, otherwise it tags.
		if (sp.m_36341_()) untag(sp, sl, ctx);
		else tag(sp, sl, ctx);
		return InteractionResult.CONSUME;
	}

	private static void tag(
		ServerPlayer player, ServerLevel level, UseOnContext ctx
	) {
		TrackerRules.TagResult result = TrackerRules.tag(player, level, ctx.m_8083_());
		// The record and season are read after tagging; they supply both the refusal price and the
		// success message's tag count and slot total.
		TrackerRecord r = TrackerOwners.get(player.f_8924_).record(player.f_8924_, player.m_20148_());
		int season = TrackerOwners.season(player.f_8924_);

		if (result.refusal() != null) {
			MutableComponent msg;
			if (result.refusal().equals("slots_full")) {
				int price = TrackerRules.nextPrice(r, season);
				// A negative price selects the message that carries no price.
				msg = price < 0
					? Component.m_237115_("message.bsp_core.tracking.slots_full_max")
					: Component.m_237110_("message.bsp_core.tracking.slots_full",
						price);
			} else {
				// Any other refusal code is appended to the key prefix, so each refusal code needs
				// its own translation key.
				msg = Component.m_237115_("message.bsp_core.tracking." + result.refusal());
			}
			player.m_5661_(msg.m_130940_(ChatFormatting.RED), true);
			return;
		}
		player.m_5661_(Component.m_237110_("message.bsp_core.tracking.tagged",
			TrackerRules.displayName(result.tag(), level),
			r.tags.size(), TrackerRules.slots(r, season)
		).m_130940_(ChatFormatting.GREEN), true);
	}

	private static void untag(
		ServerPlayer player, ServerLevel level, UseOnContext ctx
	) {
		TrackerRecord r = TrackerOwners.get(player.f_8924_).record(player.f_8924_, player.m_20148_());
		String here = TrackerRules.serverId();
		// A tag matches on server id, dimension and position together; only the first match is
		// removed per click.
		Optional<TrackedTag> tag = r.tags.stream().filter(t -> t.at(here,
				level.m_46472_().m_135782_(), ctx.m_8083_())).findFirst();
		if (tag.isEmpty()) {
			player.m_5661_(Component.m_237115_("message.bsp_core.tracking.not_tagged").m_130940_(ChatFormatting.YELLOW), true);
			return;
		}
		TrackerRules.untag(player, tag.get().id());
		player.m_5661_(
			Component.m_237110_("message.bsp_core.tracking.untagged",
				TrackerRules.displayName(tag.get(), level)
			).m_130940_(ChatFormatting.YELLOW), true
		);
	}

	/** Using the item in the air opens the tag menu; the client screen
	 *  is only touched on the client dist. */
	public InteractionResultHolder<ItemStack> m_7203_(
		Level level, Player player, InteractionHand hand
	) {
		ItemStack stack = player.m_21120_(hand);
		if (!level.f_46443_ && player instanceof ServerPlayer sp) {
			// The server opens the menu, while the client screen runs only through DistExecutor on
			// the client dist, so dedicated servers never load that class.
			TrackerScreens.openTagger(sp);
		} else if (level.f_46443_) {
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TaggerScreen.open());
		}
		return InteractionResultHolder.m_19092_(stack, level.f_46443_);
	}

	@Override
	public void m_7373_(
		ItemStack stack, @Nullable Level level, List<Component> tips, TooltipFlag flag
	) {
		tips.add(Component.m_237115_("tooltip.bsp_core.machine_tagger.use")
			.m_130940_(ChatFormatting.GRAY));
		tips.add(Component.m_237115_("tooltip.bsp_core.machine_tagger.untag")
			.m_130940_(ChatFormatting.GRAY));
		tips.add(Component.m_237115_("tooltip.bsp_core.machine_tagger.list")
			.m_130940_(ChatFormatting.GRAY));
		tips.add(Component.m_237115_("tooltip.bsp_core.machine_tagger.slots")
			.m_130940_(ChatFormatting.DARK_GRAY));
	}
}
