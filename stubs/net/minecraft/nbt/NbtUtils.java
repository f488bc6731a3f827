// Stand-in for Minecraft's NbtUtils (NBT helpers): only the members bsp_core calls.
package net.minecraft.nbt;

import net.minecraft.core.BlockPos;

import java.util.UUID;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** A UUID as four ints, most significant first. */
    public static IntArrayTag m_129226_(UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    /** The UUID written by m_129226_. */
    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag t) || t.data.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with 4 ints, but found " + tag);
        }
        int[] a = t.data;
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /** A block position as {X, Y, Z}. */
    public static CompoundTag m_129224_(BlockPos pos) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("X", pos.m_123341_());
        t.m_128405_("Y", pos.m_123342_());
        t.m_128405_("Z", pos.m_123343_());
        return t;
    }

    /** writeBlockState: the block's id as Name, its property values as Properties. */
    public static CompoundTag m_129202_(net.minecraft.world.level.block.state.BlockState state) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Name", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())));
        if (!state.properties().isEmpty()) {
            CompoundTag props = new CompoundTag();
            state.properties().forEach((p, v) -> props.m_128359_(p.m_61708_(),
                    v instanceof net.minecraft.util.StringRepresentable s ? s.m_7912_() : String.valueOf(v)));
            t.m_128365_("Properties", props);
        }
        return t;
    }

    /** readBlockState: the state written by m_129202_; air for an unknown block, defaults for unknown values. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static net.minecraft.world.level.block.state.BlockState m_247651_(
            net.minecraft.core.HolderGetter<net.minecraft.world.level.block.Block> blocks, CompoundTag tag) {
        net.minecraft.world.level.block.Block block = net.minecraft.core.registries.BuiltInRegistries.f_256975_
                .m_7745_(net.minecraft.resources.ResourceLocation.m_135820_(tag.m_128461_("Name")));
        if (block == null) block = net.minecraft.world.level.block.Blocks.f_50016_;
        net.minecraft.world.level.block.state.BlockState state = block.m_49966_();
        CompoundTag props = tag.m_128469_("Properties");
        for (net.minecraft.world.level.block.state.properties.Property p : state.properties().keySet()) {
            for (Object v : p.values()) {
                String name = v instanceof net.minecraft.util.StringRepresentable s ? s.m_7912_() : String.valueOf(v);
                if (name.equals(props.m_128461_(p.m_61708_()))) state = state.m_61124_(p, (Comparable) v);
            }
        }
        return state;
    }

    /** The block position written by m_129224_. */
    public static BlockPos m_129239_(CompoundTag tag) {
        return new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
    }
}
