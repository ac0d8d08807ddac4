// Stand-in for de.ixvenia.dtccore.api.mission.MissionRewardLimits (outside code that cannot be had here); members as the pack calls them.
// Written from the pack's own copy in de.quavero.settlements.runtime.mission.reward, extended to what the callers use.
package de.ixvenia.dtccore.api.mission;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public final class MissionRewardLimits {
    public static final int SCHEMA=1, MISSION_CONTRACT=3, OPEN_SLOTS=2, CHOICES=5;
    public static final int MAX_RESOURCE_BYTES=256, MAX_COMPONENT_BYTES=64*1024, MAX_ENVELOPE_BYTES=256*1024;
    public static final int MAX_NEW_MONEY=500; public static final long MAX_BASE_XP=1_000_000_000L; public static final String MONEY_ID="survival_instinct:money";
    private MissionRewardLimits(){}
    public static String resourceId(String value){ Objects.requireNonNull(value,"resource id");
        // The UTF-8 byte length is checked before the pattern. Ids must be lowercase
        // namespace:path.
        if(value.getBytes(StandardCharsets.UTF_8).length>MAX_RESOURCE_BYTES || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw new IllegalArgumentException("Invalid bounded resource id");
        return value; }
    /** Returns the strict successor of a non-negative revision; overflow throws ArithmeticException. */
    public static long nextRevision(long revision){ if(revision<0) throw new IllegalArgumentException("Negative revision"); return Math.incrementExact(revision); }
    /**
     * Throws on a negative current revision as well as on any mismatch.
     */
    public static void expectedRevision(long expected, long current){ if(current<0 || expected!=current) throw new IllegalStateException("Stale receipt revision"); }

    /**
     * Copies on construction and on copy(), so callers cannot mutate it. Equality compares
     * content.
     */
    public static final class Bytes {
        private final byte[] value;
        public Bytes(byte[] bytes){ value=Objects.requireNonNull(bytes).clone(); }
        public int size(){ return value.length; } public byte[] copy(){ return value.clone(); }
        @Override public boolean equals(Object other){ return other instanceof Bytes bytes && Arrays.equals(value,bytes.value); } @Override public int hashCode(){ return Arrays.hashCode(value); }
    }
    /**
     * Checks only the 32-byte length of a SHA-256 value.
     */
    public static Bytes digest(Bytes digest){ Objects.requireNonNull(digest,"digest"); if(digest.size()!=32) throw new IllegalArgumentException("SHA-256 must be 32 bytes"); return digest; }

    @FunctionalInterface interface Encoder { void write(DataOutputStream out) throws IOException; }
    /**
     * The length prefix keeps adjacent fields from shifting into each other within a hash.
     */
    static void text(DataOutputStream out,String value) throws IOException { byte[] bytes=value.getBytes(StandardCharsets.UTF_8); out.writeInt(bytes.length); out.write(bytes); }
    static void uuid(DataOutputStream out,UUID value) throws IOException { out.writeLong(value.getMostSignificantBits()); out.writeLong(value.getLeastSignificantBits()); }
    static void bytes(DataOutputStream out,Bytes value) throws IOException { out.writeInt(value.size()); out.write(value.copy()); }
    /**
     * Bytes go only into the digest and nothing else is written. The digest is read after the
     * stream closes. Checked failures become IllegalStateException.
     */
    static Bytes sha256(Encoder encoder) {
        try { MessageDigest digest=MessageDigest.getInstance("SHA-256");
            try(DataOutputStream out=new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(),digest))) { encoder.write(out); }
            return new Bytes(digest.digest());
        } catch(IOException | NoSuchAlgorithmException exception){ throw new IllegalStateException("Cannot encode receipt identity",exception); }
    }
}
