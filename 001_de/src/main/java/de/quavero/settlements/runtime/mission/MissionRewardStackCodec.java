/*
 * Converts a single reward item stack to a frozen form and back: the item's registry id plus a
 * bounded, canonical byte encoding of its tag tree. freeze validates the stack with
 * SrvPort.validateStrict and encodes its components. It then thaws the result straight away and
 * rejects it unless the restored stack and components compare equal. thaw resolves the id, decodes
 * the bytes, installs the tag on a new one-item stack and validates again. Encoding writes a
 * 4-byte magic and then a depth-first tree with sorted compound keys, and decoding enforces the
 * same order and limits, so each tree has one accepted encoding.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.serialization.DataResult;

import de.calsator.world.port211.SrvPort;
import de.ixvenia.dtccore.api.mission.MissionRewardLimits;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Freezes exact item prototypes from a complete component value, then installs a
 * decoded copy only after that complete value has itself been validated. The
 * strict Port211 codec is used on both sides of the boundary.
 */
final class MissionRewardStackCodec {
    private static final int MAGIC = 0x44544331; // DTC1
    /**
     * One byte limit serves three places: the output buffer cap, the accepted input length and the
     * NbtAccounter quota for each primitive payload.
     */
    private static final int LIMIT = 65536;
    /**
     * Counted across the whole tree, containers included.
     */
    private static final int MAX_NODES = 4096;
    /**
     * The root is depth 0 and bound throws only above 64, so 65 nesting levels are allowed.
     */
    private static final int MAX_DEPTH = 64;

    private MissionRewardStackCodec() {}

    static MissionRewardReceipt.FrozenStack freeze(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_() || stack.m_41613_() != 1) {
            throw new IllegalArgumentException("One nonempty reward prototype required");
        }
        // The result value is discarded; the call only matters for the exception strict throws on
        // any codec error.
        strict(SrvPort.validateStrict(stack));
        CompoundTag tag = components(stack);
        byte[] bytes = canonicalTagBytes(tag);
        MissionRewardReceipt.FrozenStack frozen = new MissionRewardReceipt.FrozenStack(
                BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString(),
                new MissionRewardLimits.Bytes(bytes));
        // Freezing runs the full thaw path, so a prototype that could not be restored later is
        // rejected now.
        ItemStack thawed = thaw(player, frozen);
        // Reject a prototype whose components do not survive the round trip exactly.
        if (!ItemStack.m_41728_(stack, thawed) || !tag.equals(components(thawed))) {
            throw new IllegalArgumentException("Reward components do not round-trip exactly");
        }
        return frozen;
    }

    static ItemStack thaw(ServerPlayer player, MissionRewardReceipt.FrozenStack stack) {
        // Both a null parse result and an id missing from the registry end in the same exception.
        ResourceLocation item = ResourceLocation.m_135820_(stack.itemId());
        Item known = item == null ? null
                : BuiltInRegistries.f_257033_.m_6612_(item).orElse(null);
        if (known == null) throw new IllegalArgumentException("Frozen reward item is unavailable");
        byte[] bytes = stack.components().copy();
        Tag raw = readCanonicalTag(bytes);
        if (!(raw instanceof CompoundTag tag)) {
            throw new IllegalArgumentException("Component codec rejected a complete result");
        }
        if (!Arrays.equals(bytes, canonicalTagBytes(tag))) {
            throw new IllegalArgumentException("Frozen component representation changed during decode");
        }
        ItemStack restored = new ItemStack(known, 1);
        restored.m_41751_(tag.m_128456_() ? null : tag.m_6426_());
        strict(SrvPort.validateStrict(restored));
        // Reading the components back from the installed stack must reproduce the decoded tag
        // exactly, and the stack must still hold exactly one item.
        if (!tag.equals(components(restored)) || restored.m_41619_() || restored.m_41613_() != 1) {
            throw new IllegalArgumentException("Frozen components were not installed exactly");
        }
        return restored;
    }

    private static CompoundTag components(ItemStack stack) {
        // A stack with no tag is treated as an empty compound, so comparisons never see null.
        return stack.m_41783_() == null ? new CompoundTag() : stack.m_41783_().m_6426_();
    }

    /**
     * Any reported error fails, even if a partial result is also present, and a missing result
     * fails too.
     */
    private static <T> T strict(DataResult<T> result) {
        if (result.error().isPresent()) {
            throw new IllegalArgumentException("Component codec rejected a complete result");
        }
        return result.result().orElseThrow(() ->
                new IllegalArgumentException("Missing complete component value"));
    }

    static byte[] canonicalTagBytes(Tag tag) {
        try {
            BoundedBytes out = new BoundedBytes();
            try (DataOutputStream stream = new DataOutputStream(out)) {
                stream.writeInt(MAGIC);
                // The one-element array is a node counter shared by every recursive call.
                writeTag(stream, tag, 0, new int[] {0});
            }
            // BoundedBytes throws IllegalArgumentException once the limit is reached; that is not
            // an IOException, so it passes through the catch unwrapped.
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot encode bounded components", e);
        }
    }

    static Tag readCanonicalTag(byte[] bytes) {
        // Five bytes is the minimum: four of magic plus one tag type byte.
        if (bytes.length > LIMIT || bytes.length < 5) {
            throw new IllegalArgumentException("Invalid component envelope size");
        }
        try (DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (stream.readInt() != MAGIC) {
                throw new IllegalArgumentException("Unknown component envelope");
            }
            Tag value = readTag(stream, 0, new int[] {0});
            // Trailing bytes are refused, and re-encoding the decoded tree must reproduce the
            // input byte for byte, which rules out any second spelling of the same tree the reader
            // might accept.
            if (stream.available() != 0
                    || !Arrays.equals(bytes, canonicalTagBytes(value))) {
                throw new IllegalArgumentException("Noncanonical or trailing component bytes");
            }
            return value;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot decode bounded components", e);
        }
    }

    private static void bound(int depth, int[] counter) {
        // The counter is incremented before the check, so the 4097th node throws.
        if (depth > MAX_DEPTH || ++counter[0] > MAX_NODES) {
            throw new IllegalArgumentException("Component tree exceeds bounds");
        }
    }

    private static void writeTag(DataOutputStream stream, Tag tag, int depth,
                                 int[] counter) throws IOException {
        bound(depth, counter);
        Objects.requireNonNull(tag);
        if (tag instanceof CompoundTag compound) {
            // 10 and 9 are the NBT type ids for compound and list; each is followed by a 4-byte
            // child count.
            stream.writeByte(10);
            stream.writeInt(compound.m_128440_());
            // Sorting makes the output independent of the map's iteration order, and readTag
            // requires the same order.
            for (String key : compound.m_128431_().stream().sorted().toList()) {
                stream.writeUTF(key);
                writeTag(stream, Objects.requireNonNull(compound.m_128423_(key)), depth + 1, counter);
            }
        } else if (tag instanceof ListTag list) {
            stream.writeByte(9);
            stream.writeInt(list.size());
            for (Tag child : list) {
                writeTag(stream, child, depth + 1, counter);
            }
        } else {
            // Type 0 and any id above 12 are refused; the remaining ids go to the tag's own
            // payload writer.
            if (tag.m_7060_() < 1 || tag.m_7060_() > 12) {
                throw new IllegalArgumentException("Unsupported component tag");
            }
            stream.writeByte(tag.m_7060_());
            tag.m_6434_(stream);
        }
    }

    private static Tag readTag(DataInputStream stream, int depth,
                               int[] counter) throws IOException {
        bound(depth, counter);
        // The mark lets the type byte be read again after reset, so the type lookup below consumes
        // it normally.
        stream.mark(1);
        int id = stream.readUnsignedByte();
        if (id == 10 || id == 9) {
            int count = stream.readInt();
            // The count is checked against the nodes still left in the budget; with 100 nodes
            // already counted, any count above 3996 is refused before reading a child.
            if (count < 0 || count > MAX_NODES - counter[0]) {
                throw new IllegalArgumentException("Invalid component child count");
            }
            if (id == 10) {
                CompoundTag tag = new CompoundTag();
                String previous = null;
                for (int i = 0; i < count; i++) {
                    String key = stream.readUTF();
                    // Keys must be strictly increasing, which rejects both duplicates and any
                    // order writeTag would not produce.
                    if (previous != null && previous.compareTo(key) >= 0) {
                        throw new IllegalArgumentException("Duplicate or unsorted component key");
                    }
                    tag.m_128365_(key, readTag(stream, depth + 1, counter));
                    previous = key;
                }
                return tag;
            }
            ListTag list = new ListTag();
            for (int i = 0; i < count; i++) {
                list.add(readTag(stream, depth + 1, counter));
            }
            return list;
        }
        if (id < 1 || id > 12) {
            throw new IllegalArgumentException("Unknown component tag type");
        }
        stream.reset();
        // Each primitive payload is also capped by its own NbtAccounter of LIMIT bytes.
        Tag tag = TagTypes.m_129397_(stream.readByte())
                .m_7300_(stream, 0, new NbtAccounter(LIMIT));
        return tag;
    }

    /**
     * Caps the buffer at LIMIT bytes; the bulk write sums in long so a huge length cannot wrap
     * past the check.
     */
    private static final class BoundedBytes extends ByteArrayOutputStream {
        @Override public synchronized void write(int value) {
            if (this.count >= LIMIT) throw new IllegalArgumentException("Component envelope is too large");
            super.write(value);
        }

        @Override public synchronized void write(byte[] value, int offset, int length) {
            if (length < 0 || (long) this.count + length > LIMIT) {
                throw new IllegalArgumentException("Component envelope is too large");
            }
            super.write(value, offset, length);
        }
    }
}
