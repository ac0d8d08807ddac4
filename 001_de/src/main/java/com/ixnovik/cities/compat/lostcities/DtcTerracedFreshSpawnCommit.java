/*
 * Writes a supplied terraced spawn into the fresh Overworld and its creation settings while
 * handling the fresh-world spawn event, reads both back and returns a receipt only when they
 * match. commit checks the server, level, event and settings objects, derives the expected respawn
 * data with exactRespawn, writes it to the level and to the settings, cancels the event, then
 * passes both readbacks to requireExactReadback. A Receipt carries a private sentinel origin and a
 * SHA-256 root that canonicalReceiptRoot computes over a length-prefixed field stream. Each Spawn
 * is rebuilt by immutableSpawn before it is checked or hashed.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.runtime.publication.DtcTerracedS8SpawnPlan.Spawn;

import de.calsator.world.port211.SrvPort;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.event.level.LevelEvent.CreateSpawnPosition;

/**
 * Commits the exact terraced spawn to the fresh Overworld and its creation
 * settings, cancels the fresh-world spawn event and verifies the readback.
 * The receipt grants no runtime or materialization authority.
 */
public final class DtcTerracedFreshSpawnCommit
{
  public static final String RECEIPT_SCHEMA = "dtc-cities:terraced-fresh-spawn-commit:v1";

  /**
   * Sentinel compared by reference; its class is private, so code outside this class cannot supply
   * an equal origin.
   */
  private static final Origin VERIFIED_ORIGIN = new Origin();

  private DtcTerracedFreshSpawnCommit()
  {}

  public static Receipt commit(
      final MinecraftServer actualServer,
      final CreateSpawnPosition actualEvent,
      final Spawn exactSpawn)
  {
    final MinecraftServer server = Objects.requireNonNull(actualServer, "actual terraced server");
    final CreateSpawnPosition event = Objects.requireNonNull(actualEvent, "actual fresh-world spawn event");
    final Spawn spawn = Objects.requireNonNull(exactSpawn, "exact S8 spawn");
    // Each guard up to the writes throws IllegalStateException before anything is changed, so a
    // rejected call leaves the level and settings untouched.
    if (!server.m_18695_() || server.m_129918_())
      throw new IllegalStateException(
          "Terraced spawn commit requires the live server thread");
    final ServerLevel overworld = Objects.requireNonNull(server.m_129783_(), "actual Overworld");
    if (overworld.m_7654_() != server
        || !overworld.m_46472_().equals(Level.f_46428_))
      throw new IllegalStateException(
          "Terraced spawn commit requires the actual Overworld");
    if (event.getLevel() != overworld)
      throw new IllegalStateException(
          "Terraced spawn event belongs to another level");
    final ServerLevelData settings =
        Objects.requireNonNull(event.getSettings(), "fresh-world Overworld settings");
    // Compared by reference: the event must carry the very settings object the server returns, not
    // an equal copy.
    if (settings != server.m_129910_().m_5996_())
      throw new IllegalStateException(
          "Terraced spawn event carries foreign Overworld settings");

    // Derived before the first write, so an out-of-range Y or yaw throws here with no state
    // changed.
    final RespawnData expected = exactRespawn(spawn);
    overworld.m_8733_(expected.pos(), expected.yaw());
    settings.m_7250_(expected.pos(), expected.yaw());
    // Must come before the readback check, which also requires isCanceled(); without it every
    // commit would throw after the spawn was already written.
    event.setCanceled(true);
    // Both readbacks use pitch 0.0F like exactRespawn, so the comparison in effect checks
    // dimension, position and yaw.
    final RespawnData worldReadback = new RespawnData(
        GlobalPos.m_122643_(overworld.m_46472_(), overworld.m_220360_()),
        overworld.m_220361_(),
        0.0F);
    // The dimension is the constant Overworld key, which is the same key exactRespawn uses, so
    // only the position and yaw from the settings are compared.
    final RespawnData settingsReadback = new RespawnData(
        GlobalPos.m_122643_(
            Level.f_46428_, SrvPort.spawnPos(settings)),
        settings.m_6790_(),
        0.0F);
    requireExactReadback(expected, worldReadback, settingsReadback, event.isCanceled());
    return new Receipt(VERIFIED_ORIGIN, spawn, expected);
  }

  public static final class Receipt
  {
    private final Origin origin;
    private final Spawn spawn;
    private final RespawnData respawn;
    private final String rootSha256;

    /**
     * Built only by commit in this class; it re-derives the respawn data from the rebuilt spawn,
     * so a receipt never pairs a spawn with different coordinates or yaw.
     */
    private Receipt(final Origin origin, final Spawn spawn, final RespawnData respawn)
    {
      this.origin = Objects.requireNonNull(origin, "private commit origin");
      this.spawn = immutableSpawn(spawn);
      this.respawn = Objects.requireNonNull(respawn, "verified Minecraft respawn data");
      require(
          origin == VERIFIED_ORIGIN,
          "Terraced spawn receipt has a foreign origin");
      require(
          this.respawn.equals(exactRespawn(this.spawn)),
          "Terraced spawn receipt data differs from its S8 spawn");
      this.rootSha256 = canonicalReceiptRoot(this.spawn);
    }

    /**
     * Throws unless this receipt came from commit for a spawn equal to the rebuilt argument, then
     * recomputes the respawn data and root to catch any drift in either.
     */
    void requireExact(final Spawn expectedSpawn)
    {
      final Spawn expected = immutableSpawn(expectedSpawn);
      require(
          origin == VERIFIED_ORIGIN
              && spawn.equals(expected),
          "Terraced spawn receipt is foreign or bound to another S8 spawn");
      require(
          respawn.equals(exactRespawn(expected))
              && rootSha256.equals(canonicalReceiptRoot(expected)),
          "Terraced spawn receipt root or respawn data drifted");
    }

    public BlockPos position() { return respawn.pos(); }

    public float yaw() { return respawn.yaw(); }

    public float pitch() { return respawn.pitch(); }

    public String publicExitGeometryRootSha256()
    {
      return spawn.publicExitGeometryRootSha256();
    }

    public String landingGeometryRootSha256()
    {
      return spawn.landingGeometryRootSha256();
    }

    public int respawnRadiusBlocks()
    {
      return spawn.respawnRadiusBlocks();
    }

    public String rootSha256() { return rootSha256; }

    /**
     * Returns the same value as rootSha256().
     */
    public String canonicalRootSha256() { return rootSha256; }

    /**
     * These three flags are constants because a Receipt exists only after requireExactReadback has
     * passed inside commit.
     */
    public boolean worldRespawnVerified() { return true; }

    public boolean creationSettingsVerified() { return true; }

    public boolean eventCancellationVerified() { return true; }

    /**
     * Always false, whatever the spawn holds.
     */
    public boolean runtimeEligible() { return false; }

    public boolean authorizesMaterialization() { return false; }
  }

  /**
   * Record equality compares the float fields as Float.compare does, so a yaw of -0.0F does not
   * equal 0.0F.
   */
  record RespawnData(GlobalPos globalPos, float yaw, float pitch)
  {
    ResourceKey<Level> dimension() { return globalPos.m_122640_(); }

    BlockPos pos() { return globalPos.m_122646_(); }
  }

  /**
   * Checks run in a fixed order (world, settings, cancellation), and the first failure's message
   * is the one that is thrown.
   */
  static void requireExactReadback(
      final RespawnData expected,
      final RespawnData overworldReadback,
      final RespawnData creationSettingsReadback,
      final boolean eventCanceled)
  {
    final RespawnData checkedExpected =
        Objects.requireNonNull(expected, "expected terraced respawn data");
    require(
        checkedExpected.equals(Objects.requireNonNull(overworldReadback, "Overworld respawn readback")),
        "Overworld respawn readback differs from the exact S8 spawn");
    require(
        checkedExpected.equals(
            Objects.requireNonNull(
                creationSettingsReadback, "creation-settings respawn readback")),
        "Creation-settings respawn readback differs from the exact S8 spawn");
    require(eventCanceled, "Fresh-world spawn event did not remain canceled");
  }

  /**
   * The field order and the encodings are the contract: changing either one changes every root,
   * and a stored root then no longer matches requireExact.
   */
  static String canonicalReceiptRoot(final Spawn exactSpawn)
  {
    final Spawn spawn = immutableSpawn(exactSpawn);
    final RespawnData respawn = exactRespawn(spawn);
    final MessageDigest digest = sha256();
    put(digest, RECEIPT_SCHEMA);
    put(digest, respawn.dimension().m_135782_().toString());
    put(digest, respawn.pos().m_123341_());
    put(digest, respawn.pos().m_123342_());
    put(digest, respawn.pos().m_123343_());
    // Raw bits are hashed rather than decimal text, for example yaw 90.0F feeds 0x42B40000.
    put(digest, Float.floatToRawIntBits(respawn.yaw()));
    put(digest, Float.floatToRawIntBits(respawn.pitch()));
    put(digest, spawn.landingPlane().name());
    put(digest, spawn.publicExitId());
    put(digest, spawn.cityId());
    put(digest, spawn.publicExitGeometryRootSha256());
    put(digest, spawn.landingGeometryRootSha256());
    put(digest, spawn.respawnRadiusBlocks());
    // The three constant 1 values close the stream and are part of every root.
    put(digest, 1);
    put(digest, 1);
    put(digest, 1);
    // 32 digest bytes become 64 lowercase hex characters.
    return HexFormat.of().formatHex(digest.digest());
  }

  private static RespawnData exactRespawn(final Spawn spawn)
  {
    // The bounds are inclusive: Y = 4096 passes, while 4097 or -4096 throws.
    require(
        spawn.position().m_123342_() >= -4095
        && spawn.position().m_123342_() <= 4096,
        "Terraced spawn Y is outside the supported S8 range");
    // NaN and infinities fail isFinite, and 270.0F is rejected rather than wrapped to -90.0F.
    require(
        Float.isFinite(spawn.yaw())
            && spawn.yaw() >= -180.0F
            && spawn.yaw() <= 180.0F,
        "Terraced spawn yaw is outside Minecraft's canonical range");
    final BlockPos pos = spawn.position().m_7949_();
    return new RespawnData(
        GlobalPos.m_122643_(Level.f_46428_, pos),
        spawn.yaw(),
        0.0F);
  }

  /**
   * Rebuilds a new Spawn from the accessors of the given one, taking the position through m_7949_,
   * and throws on null.
   */
  private static Spawn immutableSpawn(final Spawn spawn)
  {
    final Spawn checked = Objects.requireNonNull(spawn, "exact S8 spawn");
    return new Spawn(
        checked.position().m_7949_(),
        checked.yaw(),
        checked.landingPlane(),
        checked.publicExitId(),
        checked.cityId(),
        checked.publicExitGeometryRootSha256(),
        checked.landingGeometryRootSha256(),
        checked.respawnRadiusBlocks());
  }

  private static MessageDigest sha256()
  {
    try
    {
      return MessageDigest.getInstance("SHA-256");
    }
    catch (final NoSuchAlgorithmException error)
    {
      // The Java platform requires every implementation to provide SHA-256, so this branch signals
      // a broken runtime.
      throw new AssertionError(error);
    }
  }

  /**
   * Writes a length prefix before the bytes, for example "ab" becomes 00 00 00 02 61 62, so
   * "ab","c" and "a","bc" hash differently.
   */
  private static void put(final MessageDigest digest, final String value)
  {
    final byte[] bytes = Objects.requireNonNull(value, "canonical receipt field")
        .getBytes(StandardCharsets.UTF_8);
    put(digest, bytes.length);
    digest.update(bytes);
  }

  private static void put(final MessageDigest digest, final int value)
  {
    // ByteBuffer writes big-endian by default, so 1 becomes 00 00 00 01.
    digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
  }

  private static void require(final boolean condition, final String message)
  {
    if (!condition)
      throw new IllegalStateException(message);
  }

  /**
   * Has no members; only the reference identity of VERIFIED_ORIGIN matters.
   */
  private static final class Origin {}
}
