/*
 * Checks gzip-compressed structure template NBT without building a tag tree. scan decompresses
 * through a byte-capped stream, reads only the root compound's direct children, records size,
 * three list lengths and DataVersion, and skips everything else recursively. inspect and
 * inspectCitiesPart both call scan and then apply their own emptiness rule to the same Summary.
 * Malformed, truncated, oversized and overly deep inputs all surface as an IOException, never as a
 * partial result.
 */
package de.quavero.settlements.common.nbt;

import de.quavero.settlements.common.model.Geometry.Dimensions;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

/**
 * Streaming scan of a gzip-compressed structure template NBT file. Reads the root compound once
 * without building a tree and reports its size, palette, block and entity counts and data version.
 */
public final class StructureTemplateNbt {
    /**
     * Recursion limit for skip. The root's unknown children start at depth 1 and elements of a
     * counted list start at depth 2, and each nested level adds one.
     */
    private static final int MAX_DEPTH = 512;
    /**
     * Cap on decompressed bytes: 64 MiB, which is 67,108,864. LimitedInputStream enforces it
     * before the parser sees the bytes.
     */
    private static final long MAX_DECOMPRESSED_BYTES = 64L * 1024 * 1024;

    /**
     * NBT tag type ids, as read from the single type byte that comes before each tag.
     */
    private static final int TAG_END = 0;
    private static final int TAG_BYTE = 1;
    private static final int TAG_SHORT = 2;
    private static final int TAG_INT = 3;
    private static final int TAG_LONG = 4;
    private static final int TAG_FLOAT = 5;
    private static final int TAG_DOUBLE = 6;
    private static final int TAG_BYTE_ARRAY = 7;
    private static final int TAG_STRING = 8;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_INT_ARRAY = 11;
    private static final int TAG_LONG_ARRAY = 12;

    private StructureTemplateNbt() {}

    /** What the root compound holds; dataVersion is -1 when the file names none. */
    public record Summary(Dimensions dimensions, int paletteSize, int blockCount, int entityCount,
                          int dataVersion) {
    }

    /** A runtime template: positive size, non-empty palette and block list. */
    public static Summary inspect(byte[] bytes) throws IOException {
        Summary summary = scan(bytes);
        // An absent list leaves its Scan field at the default 0, so a missing palette or missing
        // blocks list is rejected just like an empty one.
        if (summary.paletteSize() == 0 || summary.blockCount() == 0) {
            throw new IOException("structure template has an empty palette or block list");
        }
        return summary;
    }

    /**
     * A part cut from a larger Cities template. Such parts may be empty (no palette and no
     * blocks), but never only half empty. The three coordinates locate the part inside its source
     * and must not be negative.
     */
    public static Summary inspectCitiesPart(byte[] bytes, int partX, int partY, int partZ) throws IOException {
        // The offsets are checked before decompressing, so a negative offset fails cheaply; the
        // scan does not use them otherwise.
        if (partX < 0 || partY < 0 || partZ < 0) {
            throw new IOException("cities part offset must not be negative");
        }
        Summary summary = scan(bytes);
        // This is the XOR of the two emptiness tests: palette 0 with blocks 0 passes, palette 4
        // with blocks 0 fails, and palette 4 with blocks 10 passes.
        if ((summary.paletteSize() == 0) != (summary.blockCount() == 0)) {
            throw new IOException("cities part has a palette without blocks or blocks without a palette");
        }
        return summary;
    }

    private static Summary scan(byte[] bytes) throws IOException {
        Objects.requireNonNull(bytes, "bytes");
        // Checked up front so that empty input gets its own message.
        if (bytes.length == 0) {
            throw new IOException("structure template is empty");
        }
        // The order of the streams matters: gzip decompression, then the byte cap, then buffering
        // and big-endian primitive reads. The cap therefore counts decompressed bytes, not
        // compressed ones.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new LimitedInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)), MAX_DECOMPRESSED_BYTES)))) {
            int rootType = in.readUnsignedByte();
            if (rootType != TAG_COMPOUND) {
                throw new IOException("structure template root is not a compound");
            }
            // The root's name is read and thrown away; readUTF consumes the unsigned-short length
            // prefix and the bytes that follow it.
            in.readUTF();
            Scan scan = new Scan();
            // Each direct child is a type byte, a name and a payload, and a TAG_END byte closes
            // the root compound.
            while (true) {
                int type = in.readUnsignedByte();
                if (type == TAG_END) break;
                String name = in.readUTF();
                // Recognised names go to helpers that check their type first. A repeated name
                // overwrites the earlier value. Any other child is skipped at depth 1.
                switch (name) {
                    case "size" -> scan.size = readIntList(in, type);
                    case "palette" -> scan.palette = readListLength(in, type);
                    case "blocks" -> scan.blocks = readListLength(in, type);
                    case "entities" -> scan.entities = readListLength(in, type);
                    case "DataVersion" -> {
                        if (type != TAG_INT) throw new IOException("DataVersion must be an int");
                        scan.dataVersion = in.readInt();
                    }
                    default -> skip(in, type, 1);
                }
            }
            // Anything after the root's closing TAG_END is refused, so the decompressed stream
            // must end exactly there.
            if (in.read() != -1) {
                throw new IOException("trailing data after structure template root");
            }
            // size is the one required child. It must have been seen, hold exactly three entries
            // and have each entry positive: [16, 8, 16] passes, while [16, 0, 16] or a two-entry
            // list fails.
            if (scan.size == null || scan.size.length != 3
                    || scan.size[0] <= 0 || scan.size[1] <= 0 || scan.size[2] <= 0) {
                throw new IOException("structure template has an invalid size");
            }
            return new Summary(new Dimensions(scan.size[0], scan.size[1], scan.size[2]),
                    scan.palette, scan.blocks, scan.entities, scan.dataVersion);
        } catch (EOFException exception) {
            throw new IOException("truncated structure template", exception);
        }
    }

    /**
     * Mutable accumulator for one scan. When the matching child is absent, the counts stay 0, size
     * stays null and dataVersion keeps -1.
     */
    private static final class Scan {
        int[] size;
        int palette;
        int blocks;
        int entities;
        int dataVersion = -1;
    }

    /**
     * Accepts up to three ints. The element type is checked only when the list is non-empty, so an
     * empty list of any element type passes here; scan then rejects every length other than three.
     */
    private static int[] readIntList(DataInputStream in, int type) throws IOException {
        if (type != TAG_LIST) throw new IOException("size must be a list");
        int elementType = in.readUnsignedByte();
        int length = in.readInt();
        if (length < 0 || length > 3) throw new IOException("size must hold three ints");
        if (length > 0 && elementType != TAG_INT) throw new IOException("size must hold ints");
        int[] values = new int[length];
        for (int i = 0; i < length; i++) values[i] = in.readInt();
        return values;
    }

    /** Skips a list (of compounds, usually) and returns its length. */
    private static int readListLength(DataInputStream in, int type) throws IOException {
        if (type != TAG_LIST) throw new IOException("expected a list tag");
        int elementType = in.readUnsignedByte();
        int length = in.readInt();
        // Elements are skipped at depth 2, so they share the depth budget with the rest of the
        // tree; a length of 0 reads nothing more.
        if (length < 0) throw new IOException("negative list length");
        for (int i = 0; i < length; i++) skip(in, elementType, 2);
        return length;
    }

    /**
     * Consumes one payload of the given type without keeping it. Lists and compounds recurse with
     * depth + 1, so a file nested beyond MAX_DEPTH throws instead of exhausting the call stack.
     */
    private static void skip(DataInputStream in, int type, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("structure template nesting is too deep");
        switch (type) {
            case TAG_BYTE -> in.skipNBytes(1);
            case TAG_SHORT -> in.skipNBytes(2);
            case TAG_INT, TAG_FLOAT -> in.skipNBytes(4);
            case TAG_LONG, TAG_DOUBLE -> in.skipNBytes(8);
            case TAG_BYTE_ARRAY -> in.skipNBytes(length(in));
            // Strings carry an unsigned 16-bit byte length, so at most 65,535 bytes are skipped.
            case TAG_STRING -> in.skipNBytes(in.readUnsignedShort());
            // Array lengths count elements. Widening to long before multiplying avoids int
            // overflow: 600,000,000 ints is 2,400,000,000 bytes, which is more than
            // Integer.MAX_VALUE.
            case TAG_INT_ARRAY -> in.skipNBytes(4L * length(in));
            case TAG_LONG_ARRAY -> in.skipNBytes(8L * length(in));
            case TAG_LIST -> {
                int elementType = in.readUnsignedByte();
                int length = length(in);
                for (int i = 0; i < length; i++) skip(in, elementType, depth + 1);
            }
            case TAG_COMPOUND -> {
                while (true) {
                    int child = in.readUnsignedByte();
                    if (child == TAG_END) break;
                    in.skipNBytes(in.readUnsignedShort());
                    skip(in, child, depth + 1);
                }
            }
            // TAG_END has no payload, so a list whose element type is TAG_END consumes no bytes
            // per element.
            case TAG_END -> { }
            default -> throw new IOException("unknown NBT tag type " + type);
        }
    }

    /**
     * Reads a signed 32-bit length and refuses negative values, so skipNBytes and the loops never
     * get a negative count.
     */
    private static int length(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) throw new IOException("negative NBT length");
        return length;
    }

    /** Stops a decompression bomb: reading past the limit throws. */
    private static final class LimitedInputStream extends InputStream {
        private final InputStream delegate;
        /**
         * Bytes still allowed; the value goes negative on the first byte past the limit.
         */
        private long remaining;

        LimitedInputStream(InputStream delegate, long limit) {
            this.delegate = delegate;
            this.remaining = limit;
        }

        @Override
        public int read() throws IOException {
            int value = delegate.read();
            // Only a byte actually returned is counted; the -1 at end of stream leaves the budget
            // unchanged.
            if (value >= 0 && --remaining < 0) throw new IOException("structure template exceeds size limit");
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = delegate.read(buffer, offset, length);
            // A bulk read subtracts its whole count at once, so the check fires on the read that
            // crosses the limit even if part of that read was within budget. Returns of 0 or -1
            // are not counted.
            if (read > 0 && (remaining -= read) < 0) throw new IOException("structure template exceeds size limit");
            return read;
        }

        @Override
        public void close() throws IOException {
            // Closing goes through to the gzip stream and the byte array under it.
            delegate.close();
        }
    }
}
