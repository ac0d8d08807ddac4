// Stand-in for net.minecraft.nbt.NbtAccounter (outside code that cannot be had here): limits the bytes and depth of NBT being read.
package net.minecraft.nbt;

public class NbtAccounter {
    public static final NbtAccounter f_128917_ = new NbtAccounter(0L) {
        @Override
        public void m_6800_(long bytes) {
        }
    };
    private static final int DEFAULT_MAX_DEPTH = 512;

    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota) {
        this(quota, DEFAULT_MAX_DEPTH);
    }

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    /** Counts bytes read; going over the quota fails the read. */
    public void m_6800_(long bytes) {
        usage += bytes;
        if (usage > quota) {
            throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + usage
                    + " bytes where max allowed: " + quota);
        }
    }

    public void accountBytes(long bytes) {
        m_6800_(bytes);
    }

    public void pushDepth() {
        if (depth >= maxDepth) {
            throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        }
        depth++;
    }

    public void popDepth() {
        if (depth <= 0) throw new NbtAccounterException("NBT-Accounter tried to pop stack-depth at top-level");
        depth--;
    }

    public long m_263468_() {
        return usage;
    }

    public long getUsage() {
        return usage;
    }

    public int getDepth() {
        return depth;
    }

    /** Thrown when NBT being read is too big or too deep. */
    public static class NbtAccounterException extends RuntimeException {
        public NbtAccounterException(String message) {
            super(message);
        }
    }
}
