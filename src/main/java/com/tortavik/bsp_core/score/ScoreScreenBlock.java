/*
 * Defines a thin wall panel block. Adjacent panels that share a facing combine into one screen of
 * at most 8 by 6 panels. origin walks from any clicked panel to the screen's bottom-left panel,
 * and size then measures the rectangle from that point. canvasPoint turns a world hit position
 * into canvas pixels, 64 per panel. When an admin uses a panel on the server, they are sent an
 * open packet that carries the origin.
 */
package com.tortavik.bsp_core.score;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.ScoreScreenOpenPacket;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

public class ScoreScreenBlock extends BaseEntityBlock {

	public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

	/**
	 * These caps bound the walks in origin and size, so a very long wall is cut at 8 by 6 panels.
	 */
	public static final int MAX_W = 8;
	public static final int MAX_H = 6;

	/**
	 * Each shape is a full face 3/16 of a block deep, set against the side opposite its facing. A
	 * north-facing panel fills z 13 to 16, so its front looks north.
	 */
	private static final VoxelShape NORTH = Block.m_49796_(0, 0, 13, 16, 16, 16);
	private static final VoxelShape SOUTH = Block.m_49796_(0, 0, 0, 16, 16, 3);
	private static final VoxelShape WEST = Block.m_49796_(13, 0, 0, 16, 16, 16);
	private static final VoxelShape EAST = Block.m_49796_(0, 0, 0, 3, 16, 16);

	public ScoreScreenBlock() {
		super(BlockBehaviour.Properties.m_284310_()
				.m_284180_(MapColor.f_283927_)
				.m_60999_()
				.m_60913_(2.5f, 6.0f)
				.m_60918_(SoundType.f_56743_)
				.m_60955_()
				.m_60953_(state -> 7));
		this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(FACING);
	}

	@Nullable
	@Override
	public BlockState m_5573_(BlockPlaceContext ctx) {
		return this.m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
	}

	@Override
	public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		// Any facing not listed falls back to the north shape.
		return switch (state.m_61143_(FACING)) {
			case SOUTH -> SOUTH;
			case WEST -> WEST;
			case EAST -> EAST;
			default -> NORTH;
		};
	}

	@Override
	public RenderShape m_7514_(BlockState state) {
		return RenderShape.MODEL;
	}

	@Nullable
	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state) {
		return new ScoreScreenBlockEntity(pos, state);
	}

	/**
	 * A neighbour joins the wall only if it is this block type with the same facing, so a panel
	 * turned another way ends the wall.
	 */
	private static boolean panel(BlockGetter level, BlockPos pos, Direction facing) {
		BlockState s = level.m_8055_(pos);
		return s.m_60734_() instanceof ScoreScreenBlock && s.m_61143_(FACING) == facing;
	}

	public static Direction right(Direction facing) {
		return facing.m_122428_();
	}

	// Walks left, then down, to the bottom-left panel of the wall.
	public static BlockPos origin(BlockGetter level, BlockPos pos, Direction facing) {
		// left is the opposite of right(facing), which is the direction size counts along.
		Direction left = right(facing).m_122424_();
		BlockPos p = pos;
		int width = 1;
		// width starts at 1 for the starting panel, so at most MAX_W - 1 steps are taken to the
		// left.
		while (width < MAX_W && panel(level, p.m_121945_(left), facing)) {
			p = p.m_121945_(left);
			width++;
		}
		int height = 1;
		// The descent runs only down the leftmost column reached. On an irregular wall the result
		// is that column's lowest panel, not necessarily the true corner.
		while (height < MAX_H && panel(level, p.m_7495_(), facing)) {
			p = p.m_7495_();
			height++;
		}
		return p;
	}

	/**
	 * Width is counted along the origin row. Height grows only while every one of the w panels in
	 * the next row is present: a bottom row 3 wide with 2 panels above gives {3, 1}.
	 */
	public static int[] size(BlockGetter level, BlockPos origin, Direction facing) {
		Direction right = right(facing);
		int w = 1;
		while (w < MAX_W && panel(level, origin.m_5484_(right, w), facing)) {
			w++;
		}
		int h = 1;
		// The labelled break leaves both loops at the first gap, so a partial row is never
		// counted.
		rows:
		while (h < MAX_H) {
			for (int x = 0; x < w; x++) {
				if (!panel(level, origin.m_5484_(right, x).m_6630_(h), facing)) {
					break rows;
				}
			}
			h++;
		}
		return new int[] { w, h };
	}

	// Maps a hit on the wall to canvas pixels, 64 per panel, y counted from the top.
	public static float[] canvasPoint(Vec3 hit, BlockPos origin, Direction facing, int panelsH) {
		// Offsets are taken from the origin block's centre and rotated about Y by the facing
		// angle, which puts the wall's rightward axis on x.
		Vector3f v = new Vector3f(
				(float) (hit.f_82479_ - origin.m_123341_() - 0.5),
				(float) (hit.f_82480_ - origin.m_123342_() - 0.5),
				(float) (hit.f_82481_ - origin.m_123343_() - 0.5));
		v.rotateY((float) Math.toRadians(facing.m_122435_()));
		// Centring shifts x so the left edge is 0, and y is flipped. With panelsH 2, v.y of -0.5
		// (the bottom edge) gives (2 - 0.5 + 0.5) * 64 = 128, and v.y of 1.5 gives 0.
		return new float[] {
				(v.x + 0.5f) * 64.0f,
				(panelsH - 0.5f - v.y) * 64.0f
		};
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
			BlockHitResult hit) {
		// Only a server-side admin gets the packet. Everyone else gets no screen but still the
		// same interaction result.
		if (player instanceof ServerPlayer sp && Admins.isAdmin(sp)) {
			BSPNetwork.sendTo(sp, new ScoreScreenOpenPacket(origin(level, pos, state.m_61143_(FACING))));
		}
		return InteractionResult.m_19078_(level.f_46443_);
	}

}
