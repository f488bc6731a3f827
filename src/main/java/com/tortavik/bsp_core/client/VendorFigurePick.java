package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.VendorUsePacket;
import com.tortavik.bsp_core.shop.VendorPostBlockEntity;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Right-clicking with the main hand also targets vendor figures: each assigned
 * post's figure box above it is tested against the look ray, and the nearest
 * hit is sent to the server instead of the normal use.
 */
@Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
public final class VendorFigurePick {
	/**
	 * Scan reach in blocks on each axis around the player: a cube of 13 × 13 × 13 = 2197 positions
	 * checked per use.
	 */
	private static final int RANGE = 6;

	private VendorFigurePick() {
	}

	@SubscribeEvent
	public static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
		if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND)
			return;

		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer player = mc.f_91074_;
		if (player == null || mc.f_91073_ == null || player.m_5833_())
			return;

		double reach = player.getBlockReach();
		Vec3 eye = player.m_146892_();
		Vec3 end = eye.m_82549_(player.m_20252_(1F).m_82490_(reach));

		// A block inside the reach wins over a figure behind it.
		double best = mc.f_91077_ != null && mc.f_91077_.m_6662_() != HitResult.Type.MISS
			? mc.f_91077_.m_82450_().m_82557_(eye) : Double.MAX_VALUE;
		BlockPos found = null;

		BlockPos origin = player.m_20183_();
		for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-RANGE, -RANGE, -RANGE),
			origin.m_7918_(RANGE, RANGE, RANGE))) {
			if (!(mc.f_91073_.m_7702_(pos) instanceof VendorPostBlockEntity post)
				|| !post.assigned())
				continue;

			float height = height(post.mob);
			// Half-width: the box spans 0.05 to 0.95 across the post, 0.9 wide.
			float width = 0.45F;
			AABB box = new AABB(pos.m_123341_() + 0.5 - width, pos.m_123342_() + 1, pos.m_123343_() + 0.5 - width,
				pos.m_123341_() + 0.5 + width, pos.m_123342_() + 1 + height, pos.m_123343_() + 0.5 + width);

			Optional<Vec3> hit = box.m_82371_(eye, end);
			if (hit.isPresent()) {
				// Squared distance, the same measure as the block hit, so the two compare
				// directly.
				double dist = hit.get().m_82557_(eye);
				// Strictly less, so on a tie the block or the earlier post keeps the pick.
				if (dist < best) {
					best = dist;
					found = pos.m_7949_();
				}
			}
		}

		if (found == null)
			return;

		BSPNetwork.CHANNEL.sendToServer(new VendorUsePacket(found));
		player.m_6674_(InteractionHand.MAIN_HAND);
		// The normal use is canceled and its swing turned off, so only the packet's use and a
		// single swing happen.
		event.setSwingHand(false);
		event.setCanceled(true);
	}

	/** Height of the mob's entity type, at least one block; two blocks when the
	 *  type is unknown. */
	private static float height(String mob) {
		ResourceLocation id = ResourceLocation.m_135820_(mob);
		EntityType<?> type = id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id) ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
		// For example, a type 0.5 high still gets a box one block tall.
		return type == null ? 2.0F : Math.max(1.0F, type.m_20679_());
	}
}
