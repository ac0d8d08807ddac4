// Stand-in for net.minecraft.nbt.NbtIo (outside code that cannot be had here): reads and writes NBT files, plain or gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    private NbtIo() {
    }

    // ---- compressed ----

    public static CompoundTag m_128939_(InputStream input) throws IOException {
        return readCompressed(input, NbtAccounter.unlimitedHeap());
    }

    /** Reads a gzip-compressed NBT file (as saved data and player files are written); null when the file does not exist. */
    public static CompoundTag m_128937_(File file) throws IOException {
        // Minecraft's NbtIo.readCompressed on a file makes no such check and throws when the file
        // cannot be opened, so callers here see null instead.
        if (!file.exists()) return null;
        return readCompressed(file.toPath(), NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        // The gzip wrapper is never closed, so the caller's stream stays open; Minecraft reads
        // through a try-with-resources decompressor stream, which closes the given input when
        // reading ends.
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)));
        return m_128934_(data, accounter);
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            return readCompressed(input, accounter);
        }
    }

    public static void m_128947_(CompoundTag tag, OutputStream output) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)));
        m_128941_(tag, data);
        data.flush();
        data.close();
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        m_128947_(tag, output);
    }

    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        writeCompressed(tag, file.toPath());
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream output = Files.newOutputStream(path)) {
            m_128947_(tag, output);
        }
    }

    // ---- plain ----

    /** Reads a plain NBT file; null when the file does not exist. */
    public static CompoundTag m_128953_(File file) throws IOException {
        if (!file.exists()) return null;
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(Files.newInputStream(file.toPath())))) {
            return m_128934_(data, NbtAccounter.unlimitedHeap());
        }
    }

    public static CompoundTag read(Path path) throws IOException {
        return Files.exists(path) ? m_128953_(path.toFile()) : null;
    }

    public static CompoundTag m_128928_(DataInput input) throws IOException {
        return m_128934_(input, NbtAccounter.unlimitedHeap());
    }

    /** Reads a named root compound, counting bytes against the accounter. */
    public static CompoundTag m_128934_(DataInput input, NbtAccounter accounter) throws IOException {
        Tag tag = readUnnamedTag(input, 0, accounter);
        if (tag instanceof CompoundTag compound) return compound;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        return m_128934_(input, accounter);
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return m_128928_(input);
    }

    public static void m_128941_(CompoundTag tag, DataOutput output) throws IOException {
        m_128950_(tag, output);
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        m_128941_(tag, output);
    }

    public static void m_128955_(CompoundTag tag, File file) throws IOException {
        write(tag, file.toPath());
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            m_128941_(tag, data);
        }
    }

    /** Writes a tag with its type byte and an empty name. */
    public static void m_128950_(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.m_7060_());
        if (tag.m_7060_() != 0) {
            output.writeUTF("");
            tag.m_6434_(output);
        }
    }

    public static Tag m_128930_(DataInput input, NbtAccounter accounter) throws IOException {
        return readUnnamedTag(input, 0, accounter);
    }

    private static Tag readUnnamedTag(DataInput input, int depth, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type == 0) return EndTag.f_128534_;
        input.readUTF();
        // An IOException from the element reader passes straight out; Minecraft catches it, builds
        // a crash report and throws an unchecked ReportedException instead.
        return TagTypes.m_129397_(type).m_7300_(input, depth, accounter);
    }
}
