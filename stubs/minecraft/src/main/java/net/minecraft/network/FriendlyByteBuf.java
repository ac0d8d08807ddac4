// Stand-in for net.minecraft.network.FriendlyByteBuf (outside code that cannot be had here): a netty buffer with readers and writers for var-ints, strings, ids, positions, UUIDs and text.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The public class also reads and writes NBT, items, collections and maps; this stub has only the
 * readers and writers shown here.
 */
public class FriendlyByteBuf extends ByteBuf {
    public static final int f_178334_ = 32767;
    private static final int MAX_VARINT_SIZE = 5;
    private static final int MAX_VARLONG_SIZE = 10;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    // ---- var-ints (7 bits a byte, high bit set while more follow) ----

    public static int m_130053_(int value) {
        for (int i = 1; i < MAX_VARINT_SIZE; i++) {
            if ((value & -1 << i * 7) == 0) return i;
        }
        return MAX_VARINT_SIZE;
    }

    public int m_130242_() {
        int value = 0;
        int size = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 0x7F) << size++ * 7;
            if (size > MAX_VARINT_SIZE) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) == 0x80);
        return value;
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public long m_130258_() {
        long value = 0L;
        int size = 0;
        byte b;
        do {
            b = readByte();
            value |= (long) (b & 0x7F) << size++ * 7;
            if (size > MAX_VARLONG_SIZE) throw new RuntimeException("VarLong too big");
        } while ((b & 0x80) == 0x80);
        return value;
    }

    public FriendlyByteBuf m_130103_(long value) {
        while ((value & -128L) != 0L) {
            writeByte((int) (value & 0x7FL) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    // ---- strings (var-int byte length, then UTF-8) ----

    public String m_130277_() {
        return m_130136_(f_178334_);
    }

    public String m_130136_(int maxLength) {
        int maxBytes = maxLength * 3;
        int length = m_130242_();
        if (length > maxBytes) {
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
        }
        if (length < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        String text = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (text.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf m_130070_(String text) {
        return m_130072_(text, f_178334_);
    }

    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    // ---- game values ----

    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf m_130077_(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130136_(f_178334_));
    }

    public FriendlyByteBuf m_130085_(ResourceLocation location) {
        m_130070_(location.toString());
        return this;
    }

    public BlockPos m_130135_() {
        return BlockPos.m_122022_(readLong());
    }

    public FriendlyByteBuf m_130064_(BlockPos pos) {
        writeLong(pos.m_121878_());
        return this;
    }

    /** Text as its JSON form. */
    public Component m_130238_() {
        return Component.Serializer.m_130701_(m_130136_(262144));
    }

    public FriendlyByteBuf m_130083_(Component component) {
        return m_130072_(Component.Serializer.m_130703_(component), 262144);
    }

    public byte[] m_130052_() {
        return m_130101_(readableBytes());
    }

    public byte[] m_130101_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength) throw new DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }

    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    // ---- ByteBuf, handed to the wrapped buffer ----

    @Override
    public ByteBuf asReadOnly() {
        ByteBuf result = source.asReadOnly();
        // Where the wrapped buffer returns itself, this stub returns the wrapper, so chained calls
        // stay on it; the public class returns the wrapped buffer's result unchanged. The same
        // holds for every buffer-returning ByteBuf method below.
        return result == source ? this : result;
    }

    @Override
    public ByteBuf capacity(int a0) {
        ByteBuf result = source.capacity(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf clear() {
        ByteBuf result = source.clear();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf copy() {
        ByteBuf result = source.copy();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf copy(int a0, int a1) {
        ByteBuf result = source.copy(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf discardReadBytes() {
        ByteBuf result = source.discardReadBytes();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf discardSomeReadBytes() {
        ByteBuf result = source.discardSomeReadBytes();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf duplicate() {
        ByteBuf result = source.duplicate();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf ensureWritable(int a0) {
        ByteBuf result = source.ensureWritable(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1) {
        ByteBuf result = source.getBytes(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1, int a2) {
        ByteBuf result = source.getBytes(a0, a1, a2);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) {
        ByteBuf result = source.getBytes(a0, a1, a2, a3);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int a0, byte[] a1) {
        ByteBuf result = source.getBytes(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) {
        ByteBuf result = source.getBytes(a0, a1, a2, a3);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException {
        ByteBuf result = source.getBytes(a0, a1, a2);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) {
        ByteBuf result = source.getBytes(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf markReaderIndex() {
        ByteBuf result = source.markReaderIndex();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf markWriterIndex() {
        ByteBuf result = source.markWriterIndex();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf order(java.nio.ByteOrder a0) {
        ByteBuf result = source.order(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(ByteBuf a0) {
        ByteBuf result = source.readBytes(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(ByteBuf a0, int a1) {
        ByteBuf result = source.readBytes(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(ByteBuf a0, int a1, int a2) {
        ByteBuf result = source.readBytes(a0, a1, a2);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(byte[] a0) {
        ByteBuf result = source.readBytes(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(byte[] a0, int a1, int a2) {
        ByteBuf result = source.readBytes(a0, a1, a2);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(int a0) {
        ByteBuf result = source.readBytes(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException {
        ByteBuf result = source.readBytes(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(java.nio.ByteBuffer a0) {
        ByteBuf result = source.readBytes(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readRetainedSlice(int a0) {
        ByteBuf result = source.readRetainedSlice(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readSlice(int a0) {
        ByteBuf result = source.readSlice(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readerIndex(int a0) {
        ByteBuf result = source.readerIndex(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf resetReaderIndex() {
        ByteBuf result = source.resetReaderIndex();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf resetWriterIndex() {
        ByteBuf result = source.resetWriterIndex();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf retain() {
        ByteBuf result = source.retain();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf retain(int a0) {
        ByteBuf result = source.retain(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf retainedDuplicate() {
        ByteBuf result = source.retainedDuplicate();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf retainedSlice() {
        ByteBuf result = source.retainedSlice();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf retainedSlice(int a0, int a1) {
        ByteBuf result = source.retainedSlice(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBoolean(int a0, boolean a1) {
        ByteBuf result = source.setBoolean(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setByte(int a0, int a1) {
        ByteBuf result = source.setByte(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1) {
        ByteBuf result = source.setBytes(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1, int a2) {
        ByteBuf result = source.setBytes(a0, a1, a2);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) {
        ByteBuf result = source.setBytes(a0, a1, a2, a3);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int a0, byte[] a1) {
        ByteBuf result = source.setBytes(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) {
        ByteBuf result = source.setBytes(a0, a1, a2, a3);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) {
        ByteBuf result = source.setBytes(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setChar(int a0, int a1) {
        ByteBuf result = source.setChar(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setDouble(int a0, double a1) {
        ByteBuf result = source.setDouble(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setFloat(int a0, float a1) {
        ByteBuf result = source.setFloat(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setIndex(int a0, int a1) {
        ByteBuf result = source.setIndex(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setInt(int a0, int a1) {
        ByteBuf result = source.setInt(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setIntLE(int a0, int a1) {
        ByteBuf result = source.setIntLE(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setLong(int a0, long a1) {
        ByteBuf result = source.setLong(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setLongLE(int a0, long a1) {
        ByteBuf result = source.setLongLE(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setMedium(int a0, int a1) {
        ByteBuf result = source.setMedium(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setMediumLE(int a0, int a1) {
        ByteBuf result = source.setMediumLE(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setShort(int a0, int a1) {
        ByteBuf result = source.setShort(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setShortLE(int a0, int a1) {
        ByteBuf result = source.setShortLE(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setZero(int a0, int a1) {
        ByteBuf result = source.setZero(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf skipBytes(int a0) {
        ByteBuf result = source.skipBytes(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf slice() {
        ByteBuf result = source.slice();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf slice(int a0, int a1) {
        ByteBuf result = source.slice(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf touch() {
        ByteBuf result = source.touch();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf touch(java.lang.Object a0) {
        ByteBuf result = source.touch(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf unwrap() {
        ByteBuf result = source.unwrap();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBoolean(boolean a0) {
        ByteBuf result = source.writeBoolean(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeByte(int a0) {
        ByteBuf result = source.writeByte(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(ByteBuf a0) {
        ByteBuf result = source.writeBytes(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(ByteBuf a0, int a1) {
        ByteBuf result = source.writeBytes(a0, a1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) {
        ByteBuf result = source.writeBytes(a0, a1, a2);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(byte[] a0) {
        ByteBuf result = source.writeBytes(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(byte[] a0, int a1, int a2) {
        ByteBuf result = source.writeBytes(a0, a1, a2);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(java.nio.ByteBuffer a0) {
        ByteBuf result = source.writeBytes(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeChar(int a0) {
        ByteBuf result = source.writeChar(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeDouble(double a0) {
        ByteBuf result = source.writeDouble(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeFloat(float a0) {
        ByteBuf result = source.writeFloat(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeInt(int a0) {
        ByteBuf result = source.writeInt(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeIntLE(int a0) {
        ByteBuf result = source.writeIntLE(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeLong(long a0) {
        ByteBuf result = source.writeLong(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeLongLE(long a0) {
        ByteBuf result = source.writeLongLE(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeMedium(int a0) {
        ByteBuf result = source.writeMedium(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeMediumLE(int a0) {
        ByteBuf result = source.writeMediumLE(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeShort(int a0) {
        ByteBuf result = source.writeShort(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeShortLE(int a0) {
        ByteBuf result = source.writeShortLE(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeZero(int a0) {
        ByteBuf result = source.writeZero(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writerIndex(int a0) {
        ByteBuf result = source.writerIndex(a0);
        return result == source ? this : result;
    }

    @Override
    public ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public boolean equals(java.lang.Object a0) {
        return source.equals(a0);
    }

    @Override
    public boolean getBoolean(int a0) {
        return source.getBoolean(a0);
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int a0) {
        return source.isReadable(a0);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public boolean isWritable(int a0) {
        return source.isWritable(a0);
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public boolean release(int a0) {
        return source.release(a0);
    }

    @Override
    public byte getByte(int a0) {
        return source.getByte(a0);
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public char getChar(int a0) {
        return source.getChar(a0);
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public double getDouble(int a0) {
        return source.getDouble(a0);
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public float getFloat(int a0) {
        return source.getFloat(a0);
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public int bytesBefore(byte a0) {
        return source.bytesBefore(a0);
    }

    @Override
    public int bytesBefore(int a0, byte a1) {
        return source.bytesBefore(a0, a1);
    }

    @Override
    public int bytesBefore(int a0, int a1, byte a2) {
        return source.bytesBefore(a0, a1, a2);
    }

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public int compareTo(ByteBuf a0) {
        return source.compareTo(a0);
    }

    @Override
    public int ensureWritable(int a0, boolean a1) {
        return source.ensureWritable(a0, a1);
    }

    @Override
    public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByte(a0, a1, a2);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor a0) {
        return source.forEachByte(a0);
    }

    @Override
    public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByteDesc(a0, a1, a2);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor a0) {
        return source.forEachByteDesc(a0);
    }

    @Override
    public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.getBytes(a0, a1, a2, a3);
    }

    @Override
    public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException {
        return source.getBytes(a0, a1, a2);
    }

    @Override
    public int getInt(int a0) {
        return source.getInt(a0);
    }

    @Override
    public int getIntLE(int a0) {
        return source.getIntLE(a0);
    }

    @Override
    public int getMedium(int a0) {
        return source.getMedium(a0);
    }

    @Override
    public int getMediumLE(int a0) {
        return source.getMediumLE(a0);
    }

    @Override
    public int getUnsignedMedium(int a0) {
        return source.getUnsignedMedium(a0);
    }

    @Override
    public int getUnsignedMediumLE(int a0) {
        return source.getUnsignedMediumLE(a0);
    }

    @Override
    public int getUnsignedShort(int a0) {
        return source.getUnsignedShort(a0);
    }

    @Override
    public int getUnsignedShortLE(int a0) {
        return source.getUnsignedShortLE(a0);
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public int indexOf(int a0, int a1, byte a2) {
        return source.indexOf(a0, a1, a2);
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.readBytes(a0, a1, a2);
    }

    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException {
        return source.readBytes(a0, a1);
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public int refCnt() {
        return source.refCnt();
    }

    @Override
    public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    @Override
    public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.setBytes(a0, a1, a2, a3);
    }

    @Override
    public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    @Override
    public int setCharSequence(int a0, java.lang.CharSequence a1, java.nio.charset.Charset a2) {
        return source.setCharSequence(a0, a1, a2);
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    @Override
    public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.writeBytes(a0, a1, a2);
    }

    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    @Override
    public int writeCharSequence(java.lang.CharSequence a0, java.nio.charset.Charset a1) {
        return source.writeCharSequence(a0, a1);
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public java.lang.CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) {
        return source.getCharSequence(a0, a1, a2);
    }

    @Override
    public java.lang.CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) {
        return source.readCharSequence(a0, a1);
    }

    @Override
    public java.lang.String toString() {
        return source.toString();
    }

    @Override
    public java.lang.String toString(int a0, int a1, java.nio.charset.Charset a2) {
        return source.toString(a0, a1, a2);
    }

    @Override
    public java.lang.String toString(java.nio.charset.Charset a0) {
        return source.toString(a0);
    }

    @Override
    public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) {
        return source.internalNioBuffer(a0, a1);
    }

    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer(int a0, int a1) {
        return source.nioBuffer(a0, a1);
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) {
        return source.nioBuffers(a0, a1);
    }

    @Override
    public java.nio.ByteOrder order() {
        return source.order();
    }

    @Override
    public long getLong(int a0) {
        return source.getLong(a0);
    }

    @Override
    public long getLongLE(int a0) {
        return source.getLongLE(a0);
    }

    @Override
    public long getUnsignedInt(int a0) {
        return source.getUnsignedInt(a0);
    }

    @Override
    public long getUnsignedIntLE(int a0) {
        return source.getUnsignedIntLE(a0);
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public short getShort(int a0) {
        return source.getShort(a0);
    }

    @Override
    public short getShortLE(int a0) {
        return source.getShortLE(a0);
    }

    @Override
    public short getUnsignedByte(int a0) {
        return source.getUnsignedByte(a0);
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

}
