// Stand-in for Minecraft's FriendlyByteBuf (packet fields over a Netty ByteBuf): only the members bsp_core calls.
package net.minecraft.network;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;

import javax.annotation.Nullable;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Every field is written to and read from the wrapped buffer, byte for byte: VarInts in 7-bit
 * groups (low first, high bit = more), strings as a VarInt byte length and UTF-8 bytes, NBT as
 * binary NBT. Items go by their registry id (a string), as nothing here numbers the registry.
 */
public class FriendlyByteBuf {

    private static final int MAX_STRING = 32767;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    // --- the Netty ByteBuf methods the code calls, on the wrapped buffer ---

    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }

    public boolean readBoolean() { return source.readBoolean(); }

    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }

    public byte readByte() { return source.readByte(); }

    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }

    public int readInt() { return source.readInt(); }

    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }

    public long readLong() { return source.readLong(); }

    public FriendlyByteBuf writeDouble(double v) { source.writeDouble(v); return this; }

    public double readDouble() { return source.readDouble(); }

    public FriendlyByteBuf writeBytes(byte[] from) { source.writeBytes(from); return this; }

    public int readableBytes() { return source.readableBytes(); }

    public FriendlyByteBuf readBytes(byte[] into) { source.readBytes(into); return this; }

    public int writerIndex() { return source.writerIndex(); }

    public boolean release() { return source.release(); }

    // --- Minecraft's fields ---

    /** writeVarInt. */
    public FriendlyByteBuf m_130130_(int v) {
        while ((v & ~0x7F) != 0) {
            source.writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        source.writeByte(v);
        return this;
    }

    /** readVarInt: at most 5 bytes. */
    public int m_130242_() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = source.readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    /** writeVarLong. */
    public FriendlyByteBuf m_130103_(long v) {
        while ((v & ~0x7FL) != 0) {
            source.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        source.writeByte((int) v);
        return this;
    }

    /** readVarLong: at most 10 bytes. */
    public long m_130258_() {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalStateException("VarLong too big");
            byte b = source.readByte();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    /** writeVarIntArray: the length, then each value. */
    public FriendlyByteBuf m_130089_(int[] values) {
        m_130130_(values.length);
        for (int v : values) m_130130_(v);
        return this;
    }

    /** readVarIntArray: no longer than the bytes left. */
    public int[] m_130100_() {
        int n = m_130242_();
        if (n < 0 || n > source.readableBytes()) throw new IllegalStateException("VarIntArray with size " + n + " is bigger than allowed");
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = m_130242_();
        return out;
    }

    /** readVarIntArray: at most {@code max} values. */
    public int[] m_130116_(int max) {
        int n = m_130242_();
        if (n < 0 || n > max) throw new IllegalStateException("VarIntArray with size " + n + " is bigger than allowed " + max);
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = m_130242_();
        return out;
    }

    /** writeCollection: the size, then each element with {@code write}. */
    public <T> void m_236828_(Collection<T> values, BiConsumer<FriendlyByteBuf, T> write) {
        m_130130_(values.size());
        for (T v : values) write.accept(this, v);
    }

    /** readCollection: into the collection {@code make} gives for the size read. */
    public <T, C extends Collection<T>> C m_236838_(IntFunction<C> make, Function<FriendlyByteBuf, T> read) {
        int n = m_130242_();
        C out = make.apply(n);
        for (int i = 0; i < n; i++) out.add(read.apply(this));
        return out;
    }

    /** readList. */
    public <T> List<T> m_236845_(Function<FriendlyByteBuf, T> read) { return m_236838_(ArrayList::new, read); }

    /** writeUtf with the default limit of 32767 characters. */
    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, MAX_STRING); }

    /** writeUtf: an error when {@code s} is longer than {@code max} characters. */
    public FriendlyByteBuf m_130072_(String s, int max) {
        if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > max * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + max * 3 + ")");
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readUtf with the default limit of 32767 characters. */
    public String m_130277_() { return m_130136_(MAX_STRING); }

    /** readUtf: an error when the string is longer than {@code max} characters. */
    public String m_130136_(int max) {
        int n = m_130242_();
        if (n > max * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + max * 3 + ")");
        if (n < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = source.toString(source.readerIndex(), n, StandardCharsets.UTF_8);
        source.skipBytes(n);
        if (s.length() > max) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
        return s;
    }

    /** writeEnum: the ordinal as a VarInt. */
    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); }

    /** readEnum. */
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }

    /** writeUUID: the two halves as longs. */
    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID. */
    public UUID m_130259_() { return new UUID(source.readLong(), source.readLong()); }

    /** writeResourceLocation. */
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }

    /** writeBlockPos: packed into a long. */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        source.writeLong(pos.m_121878_());
        return this;
    }

    /** readBlockPos. */
    public BlockPos m_130135_() { return BlockPos.m_122022_(source.readLong()); }

    /** writeGlobalPos: the dimension's id, then the position. */
    public void m_236814_(GlobalPos pos) {
        m_130070_(pos.m_122640_().m_135782_().toString());
        m_130064_(pos.m_122646_());
    }

    /** readGlobalPos. */
    public GlobalPos m_236872_() {
        ResourceKey<net.minecraft.world.level.Level> dim = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(m_130277_()));
        return GlobalPos.m_122643_(dim, m_130135_());
    }

    /** writeNbt: the compound as binary NBT (type, empty name, payload); null writes a single 0 byte. */
    public FriendlyByteBuf m_130079_(@Nullable CompoundTag tag) {
        if (tag == null) {
            source.writeByte(0);
            return this;
        }
        try {
            NbtIo.write(tag, new ByteBufOutputStream(source));
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to write NBT: " + e, e);
        }
        return this;
    }

    /** readNbt: null where a 0 byte was written. */
    @Nullable
    public CompoundTag m_130260_() {
        if (source.getByte(source.readerIndex()) == 0) {
            source.skipBytes(1);
            return null;
        }
        try {
            return NbtIo.read(new ByteBufInputStream(source));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read NBT: " + e, e);
        }
    }

    /** writeItem: a flag, then the item's id, the count and the tag. */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        source.writeBoolean(!stack.m_41619_());
        if (!stack.m_41619_()) {
            m_130070_(String.valueOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())));
            source.writeByte(stack.m_41613_());
            m_130079_(stack.m_41783_());
        }
        return this;
    }

    /** readItem: an unknown item reads as the empty stack. */
    public ItemStack m_130267_() {
        if (!source.readBoolean()) return ItemStack.f_41583_;
        Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(m_130277_()));
        int count = source.readByte();
        CompoundTag tag = m_130260_();
        if (item == null) return ItemStack.f_41583_;
        ItemStack out = new ItemStack(item, count);
        out.m_41751_(tag);
        return out;
    }
}
