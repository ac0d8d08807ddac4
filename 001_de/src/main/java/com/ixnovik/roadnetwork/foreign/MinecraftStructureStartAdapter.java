/*
 * Reads a Minecraft StructureStart into a CapturedForeignStructureStart and can then check that
 * capture against a structure connection profile. Capture runs captureInternal, then observe, then
 * capturePlacementEvidence. observe walks the start through a fixed series of guarded reads and
 * ends in one observation state. capturePlacementEvidence runs only after a VALID observation; it
 * derives a shared rotation and mirror transform and a geometry root. Failed reads inside those
 * two methods become a non-VALID state or empty evidence rather than exceptions. verify needs the
 * same limits that capture used, because the capture stores their hash.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.Footprint;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.profile.StructureConnectionProfile;
import com.ixnovik.roadnetwork.profile.StructureProfileRegistry;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Capture adapter for Minecraft {@link StructureStart} objects. */
public final class MinecraftStructureStartAdapter {
  /**
   * One shared proof object passed to both issue factories. Its nested class has a private
   * constructor, so only this class can produce the token.
   */
  private static final AdapterIssueProof ISSUE_PROOF = new AdapterIssueProof();

  /**
   * Runs the profile check on an observation. It is injected through the package-private
   * constructor; the public constructor supplies a default instance.
   */
  private final ForeignStructureStartVerifier verifier;

  public MinecraftStructureStartAdapter() {
    this(new ForeignStructureStartVerifier());
  }

  /**
   * Package-private so code in this package can supply its own verifier; a null verifier fails at
   * construction with a NullPointerException.
   */
  MinecraftStructureStartAdapter(ForeignStructureStartVerifier verifier) {
    this.verifier = Objects.requireNonNull(verifier, "verifier");
  }

  /**
   * Captures under the hard limits and verifies in one call.
   */
  public ForeignStructureStartVerificationResult verify(
      StructureStart structureStart,
      RegistryAccess registryAccess,
      ResourceKey<Level> dimension,
      ChunkKey expectedStartChunk,
      StructureConnectionProfile expectedProfile,
      StructureProfileRegistry profileRegistry) {
    return verify(
        structureStart,
        registryAccess,
        dimension,
        expectedStartChunk,
        expectedProfile,
        profileRegistry,
        ForeignStructureStartLimits.hardLimits());
  }

  /**
   * Captures and verifies with the same limits object, so the limit hash compared in the
   * four-argument verify comes from one source.
   */
  public ForeignStructureStartVerificationResult verify(
      StructureStart structureStart,
      RegistryAccess registryAccess,
      ResourceKey<Level> dimension,
      ChunkKey expectedStartChunk,
      StructureConnectionProfile expectedProfile,
      StructureProfileRegistry profileRegistry,
      ForeignStructureStartLimits limits) {
    return verify(
        capture(structureStart, registryAccess, dimension, expectedStartChunk, limits),
        expectedProfile,
        profileRegistry,
        limits);
  }

  /**
   * Captures with the hard limits, no world scope and no enumeration identifier.
   */
  public CapturedForeignStructureStart capture(
      StructureStart structureStart,
      RegistryAccess registryAccess,
      ResourceKey<Level> dimension,
      ChunkKey expectedStartChunk) {
    return capture(
        structureStart,
        registryAccess,
        dimension,
        expectedStartChunk,
        ForeignStructureStartLimits.hardLimits());
  }

  /**
   * Both the world scope and the enumeration identifier reach the capture factory as empty
   * Optionals.
   */
  public CapturedForeignStructureStart capture(
      StructureStart structureStart,
      RegistryAccess registryAccess,
      ResourceKey<Level> dimension,
      ChunkKey expectedStartChunk,
      ForeignStructureStartLimits limits) {
    return captureInternal(
        structureStart,
        registryAccess,
        dimension,
        expectedStartChunk,
        java.util.Optional.empty(),
        java.util.Optional.empty(),
        limits);
  }

  public CapturedForeignStructureStart capture(
      StructureStart structureStart,
      RegistryAccess registryAccess,
      ResourceKey<Level> dimension,
      ChunkKey expectedStartChunk,
      ForeignStructureWorldScope worldScope) {
    return capture(
        structureStart,
        registryAccess,
        dimension,
        expectedStartChunk,
        worldScope,
        ForeignStructureStartLimits.hardLimits());
  }

  /**
   * Unlike the scope-free overloads, this one requires a world scope; a null scope throws before
   * the start is read.
   */
  public CapturedForeignStructureStart capture(
      StructureStart structureStart,
      RegistryAccess registryAccess,
      ResourceKey<Level> dimension,
      ChunkKey expectedStartChunk,
      ForeignStructureWorldScope worldScope,
      ForeignStructureStartLimits limits) {
    return captureInternal(
        structureStart,
        registryAccess,
        dimension,
        expectedStartChunk,
        java.util.Optional.of(Objects.requireNonNull(worldScope, "worldScope")),
        java.util.Optional.empty(),
        limits);
  }

  /**
   * Captures from an enumeration site that already knows the structure instance's registry key.
   *
   * <p>The key must be registered, and a non-empty start must report the same structure.
   */
  public CapturedForeignStructureStart captureEnumerated(
      Structure enumerationKey,
      StructureStart structureStart,
      RegistryAccess registryAccess,
      ResourceKey<Level> dimension,
      ChunkKey expectedStartChunk,
      ForeignStructureWorldScope worldScope,
      ForeignStructureStartLimits limits) {
    Objects.requireNonNull(enumerationKey, "enumerationKey");
    Objects.requireNonNull(registryAccess, "registryAccess");
    // Unlike observe, this path throws when the structure registry is absent instead of recording
    // an observation state.
    Registry<Structure> registry =
        registryAccess
            .m_6632_(Registries.f_256944_)
            .orElseThrow(
                () -> new IllegalArgumentException("FOREIGN_STRUCTURE_REGISTRY_MISSING"));
    ResourceLocation runtimeIdentifier = registry.m_7981_(enumerationKey);
    // The key counts as registered only when the registry gives it an identifier and that
    // identifier maps back to the very same instance. Identity is compared, so an equal but
    // distinct instance fails.
    if (runtimeIdentifier == null || registry.m_7745_(runtimeIdentifier) != enumerationKey) {
      throw new IllegalArgumentException("UNREGISTERED_STRUCTURE_ENUMERATION_KEY");
    }
    // A null start or the static start constant skips the key comparison; observe later records
    // either as INVALID_START.
    if (structureStart != null && structureStart != net.minecraft.world.level.levelgen.structure.StructureStart.f_73561_) {
      net.minecraft.world.level.levelgen.structure.Structure instanceKey;
      try {
        // A failure to read the start's structure is rethrown as IllegalArgumentException with its
        // cause kept; observe instead discards such causes.
        instanceKey = structureStart.m_226861_();
      } catch (RuntimeException exception) {
        throw new IllegalArgumentException(
            "STRUCTURE_ENUMERATION_KEY_READ_FAILED", exception);
      }
      if (instanceKey != enumerationKey) {
        throw new IllegalArgumentException("STRUCTURE_ENUMERATION_KEY_MISMATCH");
      }
    }
    // The registry identifier string travels into the capture as the enumeration structure id.
    return captureInternal(
        structureStart,
        registryAccess,
        dimension,
        expectedStartChunk,
        java.util.Optional.of(Objects.requireNonNull(worldScope, "worldScope")),
        java.util.Optional.of(runtimeIdentifier.toString()),
        limits);
  }

  /**
   * Shared path for every capture overload. It observes the start, derives placement evidence from
   * the same start, and hands both to the capture factory together with the hash of the limits.
   */
  private CapturedForeignStructureStart captureInternal(
      StructureStart structureStart,
      RegistryAccess registryAccess,
      ResourceKey<Level> dimension,
      ChunkKey expectedStartChunk,
      java.util.Optional<ForeignStructureWorldScope> worldScope,
      java.util.Optional<String> enumerationStructureId,
      ForeignStructureStartLimits limits) {
    Objects.requireNonNull(registryAccess, "registryAccess");
    Objects.requireNonNull(dimension, "dimension");
    Objects.requireNonNull(expectedStartChunk, "expectedStartChunk");
    Objects.requireNonNull(worldScope, "worldScope");
    Objects.requireNonNull(enumerationStructureId, "enumerationStructureId");
    Objects.requireNonNull(limits, "limits");
    // The dimension id gets the same two checks as the structure id: bounded and canonical. An
    // unbounded id is swapped for a fixed placeholder, so the observation never stores it. The
    // validity flag is only acted on inside observe, after the structure has been resolved.
    String dimensionId = dimension.m_135782_().toString();
    boolean dimensionValid =
        isBoundedRuntimeId(dimensionId) && isCanonicalRuntimeId(dimensionId);
    String expectedId = boundedRuntimeId(dimensionId);
    ForeignStructureStartObservation observation =
        observe(structureStart, registryAccess, expectedId, dimensionValid, expectedStartChunk, limits);
    // Placement evidence reads the start again after observe has finished. It stays empty unless
    // observe returned VALID.
    PlacementEvidence placementEvidence = capturePlacementEvidence(structureStart, observation);
    return CapturedForeignStructureStart.issue(
        ISSUE_PROOF,
        observation,
        expectedStartChunk,
        worldScope,
        enumerationStructureId,
        placementEvidence.transform(),
        placementEvidence.canonicalNormalizedPieceGeometryRootSha256(),
        limits.canonicalSha256());
  }

  /**
   * Rejects a capture made under different limits before the verifier runs, because the capture's
   * counts and roots were bounded by those limits.
   */
  public ForeignStructureStartVerificationResult verify(
      CapturedForeignStructureStart captured,
      StructureConnectionProfile expectedProfile,
      StructureProfileRegistry profileRegistry,
      ForeignStructureStartLimits limits) {
    Objects.requireNonNull(captured, "captured");
    Objects.requireNonNull(expectedProfile, "expectedProfile");
    Objects.requireNonNull(profileRegistry, "profileRegistry");
    Objects.requireNonNull(limits, "limits");
    if (!captured.captureLimitsRootSha256().equals(limits.canonicalSha256())) {
      throw new IllegalArgumentException("FOREIGN_STRUCTURE_CAPTURE_LIMIT_MISMATCH");
    }
    ForeignStructureStartVerdict verdict =
        verifier.verify(
            captured.observation(),
            expectedProfile,
            profileRegistry,
            captured.expectedStartChunk(),
            limits);
    // A rejection is copied field by field into the result type; the cast below handles the
    // accepted case.
    if (verdict instanceof ForeignStructureStartVerdict.Rejected rejected) {
      return new ForeignStructureStartVerificationResult.Rejected(
          rejected.failure(), rejected.detail(), rejected.receipt());
    }
    ForeignStructureStartVerdict.Accepted accepted =
        (ForeignStructureStartVerdict.Accepted) verdict;
    // The world scope stored at capture time is carried into the verified start along with the
    // verifier's match and receipt.
    return new ForeignStructureStartVerificationResult.Accepted(
        VerifiedForeignStructureStart.issue(
            ISSUE_PROOF, accepted.match(), accepted.receipt(), captured.worldScope()));
  }

  /**
   * Reads the start in a fixed order and stops at the first problem. The order is: null or
   * constant start, piece list, empty list, piece limits, the start's boolean check, structure
   * registry, structure identity, identifier form, start position and box, then each piece box.
   * Each early return carries its state plus whatever was already known.
   */
  private static ForeignStructureStartObservation observe(
      StructureStart structureStart,
      RegistryAccess registryAccess,
      String expectedId,
      boolean dimensionValid,
      ChunkKey expectedStartChunk,
      ForeignStructureStartLimits limits) {
    // Computed up front because every non-VALID return carries these two empty-list roots in place
    // of real piece roots.
    String emptyPieceRoot = emptyPieceRoot();
    String emptyNormalizedPieceRoot = emptyNormalizedPieceRoot();
    // The static start constant is compared by identity and handled exactly like a null start.
    if (structureStart == null
        || structureStart == net.minecraft.world.level.levelgen.structure.StructureStart.f_73561_) {
      return observation(
          ForeignStructureStartObservation.State.INVALID_START,
          java.util.Optional.empty(),
          expectedId,
          expectedStartChunk,
          java.util.Optional.empty(),
          0,
          0,
          emptyPieceRoot,
          emptyNormalizedPieceRoot);
    }
    List<StructurePiece> pieces;
    try {
      // The piece list is read first. An exception here becomes PUBLIC_API_FAILURE with zero
      // counts.
      pieces = structureStart.m_73602_();
    } catch (RuntimeException exception) {
      // Do not retain runtime-controlled detail in durable rejection evidence.
      return observation(
          ForeignStructureStartObservation.State.PUBLIC_API_FAILURE,
          java.util.Optional.empty(),
          expectedId,
          expectedStartChunk,
          java.util.Optional.empty(),
          0,
          0,
          emptyPieceRoot,
          emptyNormalizedPieceRoot);
    }
    // A null list and an empty list are both reported as EMPTY_PIECES with zero counts.
    if (pieces == null || pieces.isEmpty()) {
      return observation(
          ForeignStructureStartObservation.State.EMPTY_PIECES,
          java.util.Optional.empty(),
          expectedId,
          expectedStartChunk,
          java.util.Optional.empty(),
          0,
          0,
          emptyPieceRoot,
          emptyNormalizedPieceRoot);
    }
    // Enforce the piece limits before any further reads of the start.
    int observedPieceCount = pieces.size();
    // The 4096 cap applies even when the limits object allows more. A rejected count is recorded
    // clamped to 4097, so a start with 10000 pieces is recorded as 4097, one past the cap.
    if (observedPieceCount > limits.maxPieces()
        || observedPieceCount > 4096
        || observedPieceCount > limits.maxPieceBoundingBoxChecks()) {
      return observation(
          ForeignStructureStartObservation.State.PIECE_LIMIT_EXCEEDED,
          java.util.Optional.empty(),
          expectedId,
          expectedStartChunk,
          java.util.Optional.empty(),
          Math.min(observedPieceCount, 4097),
          0,
          emptyPieceRoot,
          emptyNormalizedPieceRoot);
    }
    try {
      // The boolean check runs only after the count passes. A false result gives INVALID_START
      // with the real piece count recorded.
      if (!structureStart.m_73603_()) {
        return observation(
            ForeignStructureStartObservation.State.INVALID_START,
            java.util.Optional.empty(),
            expectedId,
            expectedStartChunk,
            java.util.Optional.empty(),
            observedPieceCount,
            0,
            emptyPieceRoot,
            emptyNormalizedPieceRoot);
      }
    } catch (RuntimeException exception) {
      return observation(
          ForeignStructureStartObservation.State.PUBLIC_API_FAILURE,
          java.util.Optional.empty(),
          expectedId,
          expectedStartChunk,
          java.util.Optional.empty(),
          observedPieceCount,
          0,
          emptyPieceRoot,
          emptyNormalizedPieceRoot);
    }
    Registry<net.minecraft.world.level.levelgen.structure.Structure> structureRegistry;
    try {
      java.util.Optional<Registry<net.minecraft.world.level.levelgen.structure.Structure>> maybeRegistry =
          registryAccess.m_6632_(Registries.f_256944_);
      // An absent registry gives STRUCTURE_REGISTRY_MISSING, while an exception from the lookup
      // gives PUBLIC_API_FAILURE.
      if (maybeRegistry.isEmpty()) {
        return observation(
            ForeignStructureStartObservation.State.STRUCTURE_REGISTRY_MISSING,
            java.util.Optional.empty(),
            expectedId,
            expectedStartChunk,
            java.util.Optional.empty(),
            observedPieceCount,
            0,
            emptyPieceRoot,
            emptyNormalizedPieceRoot);
      }
      structureRegistry = maybeRegistry.orElseThrow();
    } catch (RuntimeException exception) {
      return observation(
          ForeignStructureStartObservation.State.PUBLIC_API_FAILURE,
          java.util.Optional.empty(),
          expectedId,
          expectedStartChunk,
          java.util.Optional.empty(),
          observedPieceCount,
          0,
          emptyPieceRoot,
          emptyNormalizedPieceRoot);
    }
    net.minecraft.world.level.levelgen.structure.Structure structure;
    ResourceLocation runtimeIdentifier;
    try {
      structure = structureStart.m_226861_();
      // As in captureEnumerated, the structure must round-trip through the registry by identity. A
      // null structure, an unknown one, or an identifier that maps to another instance gives
      // UNREGISTERED_STRUCTURE.
      runtimeIdentifier = structure == null ? null : structureRegistry.m_7981_(structure);
      if (runtimeIdentifier == null
          || structureRegistry.m_7745_(runtimeIdentifier) != structure) {
        return observation(
            ForeignStructureStartObservation.State.UNREGISTERED_STRUCTURE,
            java.util.Optional.empty(),
            expectedId,
            expectedStartChunk,
            java.util.Optional.empty(),
            observedPieceCount,
            0,
            emptyPieceRoot,
            emptyNormalizedPieceRoot);
      }
    } catch (RuntimeException exception) {
      return observation(
          ForeignStructureStartObservation.State.PUBLIC_API_FAILURE,
          java.util.Optional.empty(),
          expectedId,
          expectedStartChunk,
          java.util.Optional.empty(),
          observedPieceCount,
          0,
          emptyPieceRoot,
          emptyNormalizedPieceRoot);
    }
    // When the structure id is unbounded, the observed id is the placeholder. When the id is
    // bounded but not canonical, the real string is kept and reported.
    String structureId = runtimeIdentifier.toString();
    boolean structureIdValid =
        isBoundedRuntimeId(structureId) && isCanonicalRuntimeId(structureId);
    String observedId = boundedRuntimeId(structureId);
    // A bad dimension is reported only here, after the structure was resolved, and shares
    // INVALID_IDENTIFIER with a bad structure id.
    if (!structureIdValid || !dimensionValid) {
      return observation(
          ForeignStructureStartObservation.State.INVALID_IDENTIFIER,
          java.util.Optional.of(observedId),
          expectedId,
          expectedStartChunk,
          java.util.Optional.empty(),
          observedPieceCount,
          0,
          emptyPieceRoot,
          emptyNormalizedPieceRoot);
    }
    ChunkPos startPosition;
    BoundingBox startBox;
    try {
      // A null position or null box counts as an API failure. An IllegalArgumentException from
      // either read is classed as INVALID_BOUNDING_BOX and any other runtime exception as
      // PUBLIC_API_FAILURE. The narrower catch must come first, because IllegalArgumentException
      // is a RuntimeException.
      startPosition = structureStart.m_163625_();
      startBox = structureStart.m_73601_();
      if (startPosition == null || startBox == null) {
        return observation(
            ForeignStructureStartObservation.State.PUBLIC_API_FAILURE,
            java.util.Optional.of(observedId),
            expectedId,
            expectedStartChunk,
            java.util.Optional.empty(),
            observedPieceCount,
            0,
            emptyPieceRoot,
            emptyNormalizedPieceRoot);
      }
    } catch (IllegalArgumentException exception) {
      return observation(
          ForeignStructureStartObservation.State.INVALID_BOUNDING_BOX,
          java.util.Optional.of(observedId),
          expectedId,
          expectedStartChunk,
          java.util.Optional.empty(),
          observedPieceCount,
          0,
          emptyPieceRoot,
          emptyNormalizedPieceRoot);
    } catch (RuntimeException exception) {
      return observation(
          ForeignStructureStartObservation.State.PUBLIC_API_FAILURE,
          java.util.Optional.of(observedId),
          expectedId,
          expectedStartChunk,
          java.util.Optional.empty(),
          observedPieceCount,
          0,
          emptyPieceRoot,
          emptyNormalizedPieceRoot);
    }

    // From here on, failures report the start's own chunk and start box instead of the expected
    // chunk, and checkedPieces tells how far the loop got.
    List<String> pieceTokens = new ArrayList<>(observedPieceCount);
    List<String> normalizedPieceTokens = new ArrayList<>(observedPieceCount);
    int checkedPieces = 0;
    // The extremes start at the opposite int bounds so the first piece box replaces them. The
    // non-empty list guarantees at least one update.
    int minimumX = Integer.MAX_VALUE;
    int minimumY = Integer.MAX_VALUE;
    int minimumZ = Integer.MAX_VALUE;
    int maximumX = Integer.MIN_VALUE;
    int maximumY = Integer.MIN_VALUE;
    int maximumZ = Integer.MIN_VALUE;
    try {
      for (StructurePiece piece : pieces) {
        if (piece == null) {
          return observation(
              ForeignStructureStartObservation.State.INVALID_PIECE,
              java.util.Optional.of(observedId),
              expectedId,
              new ChunkKey(startPosition.f_45578_, startPosition.f_45579_),
              java.util.Optional.of(toProfileBox(startBox)),
              observedPieceCount,
              checkedPieces,
              emptyPieceRoot,
              emptyNormalizedPieceRoot);
        }
        BoundingBox pieceBox = piece.m_73547_();
        // A piece is counted once its box has been read. A piece whose box is null or lies outside
        // the start box is therefore included in checkedPieces, while a null piece is not.
        checkedPieces++;
        // Every piece box must lie inside the start box on all three axes; equal edges count as
        // inside.
        if (pieceBox == null || !contains(startBox, pieceBox)) {
          return observation(
              ForeignStructureStartObservation.State.INVALID_PIECE,
              java.util.Optional.of(observedId),
              expectedId,
              new ChunkKey(startPosition.f_45578_, startPosition.f_45579_),
              java.util.Optional.of(toProfileBox(startBox)),
              observedPieceCount,
              checkedPieces,
              emptyPieceRoot,
              emptyNormalizedPieceRoot);
        }
        // The absolute token is the six coordinates joined by colons, minimum corner first, for
        // example 10:64:-5:20:70:3.
        pieceTokens.add(boxToken(pieceBox));
        minimumX = Math.min(minimumX, pieceBox.m_162395_());
        minimumY = Math.min(minimumY, pieceBox.m_162396_());
        minimumZ = Math.min(minimumZ, pieceBox.m_162398_());
        maximumX = Math.max(maximumX, pieceBox.m_162399_());
        maximumY = Math.max(maximumY, pieceBox.m_162400_());
        maximumZ = Math.max(maximumZ, pieceBox.m_162401_());
      }
      // The envelope is the tightest box around all piece boxes, and it can be smaller than the
      // start box.
      BoundingBox exactEnvelope =
          new BoundingBox(minimumX, minimumY, minimumZ, maximumX, maximumY, maximumZ);
      // A second pass is needed because offsets are taken against the finished envelope. With
      // envelope minimum 100, 60, 200 and piece box 104:60:200:110:65:210, the token is
      // 4:0:0:10:5:10.
      for (StructurePiece piece : pieces) {
        normalizedPieceTokens.add(
            relativeBoxToken(piece.m_73547_(), exactEnvelope));
      }
      // Re-read the start and the registry so only a stable view yields a root.
      if (!structureStart.m_73603_()
          || structureStart.m_73602_().size() != observedPieceCount
          || !sameBox(startBox, structureStart.m_73601_())
          || !startPosition.equals(structureStart.m_163625_())
          || structureStart.m_226861_() != structure
          || !runtimeIdentifier.equals(structureRegistry.m_7981_(structure))
          || structureRegistry.m_7745_(runtimeIdentifier) != structure) {
        // Any difference between the first and second reads is reported as PUBLIC_API_FAILURE,
        // using the chunk and box from the first read.
        return observation(
            ForeignStructureStartObservation.State.PUBLIC_API_FAILURE,
            java.util.Optional.of(observedId),
            expectedId,
            new ChunkKey(startPosition.f_45578_, startPosition.f_45579_),
            java.util.Optional.of(toProfileBox(startBox)),
            observedPieceCount,
            checkedPieces,
            emptyPieceRoot,
            emptyNormalizedPieceRoot);
      }
    } catch (RuntimeException exception) {
      // Do not retain runtime-controlled detail in durable rejection evidence.
      return observation(
          ForeignStructureStartObservation.State.PUBLIC_API_FAILURE,
          java.util.Optional.of(observedId),
          expectedId,
          new ChunkKey(startPosition.f_45578_, startPosition.f_45579_),
          java.util.Optional.of(toProfileBox(startBox)),
          observedPieceCount,
          checkedPieces,
          emptyPieceRoot,
          emptyNormalizedPieceRoot);
    }

    // Sorting makes both roots independent of the order the start lists its pieces. Duplicate
    // boxes are kept and each one is hashed.
    pieceTokens.sort(Comparator.naturalOrder());
    normalizedPieceTokens.sort(Comparator.naturalOrder());
    // The token count is written before the tokens, and each root uses its own domain label.
    CanonicalSha256 pieceRoot =
        new CanonicalSha256("dtc-road-network:foreign-structure-piece-geometry:v1").put(pieceTokens.size());
    pieceTokens.forEach(pieceRoot::put);
    CanonicalSha256 normalizedRoot =
        new CanonicalSha256(
                "dtc-road-network:foreign-structure-normalized-piece-geometry:v1")
            .put(normalizedPieceTokens.size());
    normalizedPieceTokens.forEach(normalizedRoot::put);
    // A VALID observation records the exact piece envelope, not the start box.
    BlockBox exactEnvelopeBox =
        new BlockBox(minimumX, minimumY, minimumZ, maximumX, maximumY, maximumZ);
    return observation(
        ForeignStructureStartObservation.State.VALID,
        java.util.Optional.of(observedId),
        expectedId,
        new ChunkKey(startPosition.f_45578_, startPosition.f_45579_),
        java.util.Optional.of(exactEnvelopeBox),
        observedPieceCount,
        checkedPieces,
        pieceRoot.finish(),
        normalizedRoot.finish());
  }

  /**
   * Forwards nine values to the observation factory so every return in observe uses one fixed
   * argument order.
   */
  private static ForeignStructureStartObservation observation(
      ForeignStructureStartObservation.State state,
      java.util.Optional<String> observedStructureRuntimeId,
      String observedDimensionRuntimeId,
      ChunkKey observedStartChunk,
      java.util.Optional<BlockBox> observedBoundingBox,
      int observedPieceCount,
      int checkedPieceCount,
      String observedPieceGeometryRootSha256,
      String observedNormalizedPieceGeometryRootSha256) {
    return ForeignStructureStartObservation.create(
        state,
        observedStructureRuntimeId,
        observedDimensionRuntimeId,
        observedStartChunk,
        observedBoundingBox,
        observedPieceCount,
        checkedPieceCount,
        observedPieceGeometryRootSha256,
        observedNormalizedPieceGeometryRootSha256);
  }

  /**
   * Copies a game box into a profile BlockBox with the same six coordinates in the same order.
   */
  private static BlockBox toProfileBox(BoundingBox box) {
    return new BlockBox(
        box.m_162395_(), box.m_162396_(), box.m_162398_(), box.m_162399_(),
        box.m_162400_(), box.m_162401_());
  }

  /**
   * Inclusive containment per axis: a child whose edge equals the container's edge still counts as
   * contained.
   */
  private static boolean contains(BoundingBox container, BoundingBox child) {
    return child.m_162395_() >= container.m_162395_()
        && child.m_162399_() <= container.m_162399_()
        && child.m_162396_() >= container.m_162396_()
        && child.m_162400_() <= container.m_162400_()
        && child.m_162398_() >= container.m_162398_()
        && child.m_162401_() <= container.m_162401_();
  }

  /**
   * A null actual box never matches; the expected box must be non-null.
   */
  private static boolean sameBox(BoundingBox expected, BoundingBox actual) {
    return actual != null
        && expected.m_162395_() == actual.m_162395_()
        && expected.m_162396_() == actual.m_162396_()
        && expected.m_162398_() == actual.m_162398_()
        && expected.m_162399_() == actual.m_162399_()
        && expected.m_162400_() == actual.m_162400_()
        && expected.m_162401_() == actual.m_162401_();
  }

  /**
   * Absolute coordinates, minimum corner then maximum corner, separated by colons.
   */
  private static String boxToken(BoundingBox box) {
    return box.m_162395_()
        + ":"
        + box.m_162396_()
        + ":"
        + box.m_162398_()
        + ":"
        + box.m_162399_()
        + ":"
        + box.m_162400_()
        + ":"
        + box.m_162401_();
  }

  /**
   * Offsets both corners from the envelope's minimum corner. subtractExact throws
   * ArithmeticException on int overflow instead of wrapping, and both callers catch that as a
   * runtime failure.
   */
  private static String relativeBoxToken(BoundingBox box, BoundingBox envelope) {
    return Math.subtractExact(box.m_162395_(), envelope.m_162395_())
        + ":"
        + Math.subtractExact(box.m_162396_(), envelope.m_162396_())
        + ":"
        + Math.subtractExact(box.m_162398_(), envelope.m_162398_())
        + ":"
        + Math.subtractExact(box.m_162399_(), envelope.m_162395_())
        + ":"
        + Math.subtractExact(box.m_162400_(), envelope.m_162396_())
        + ":"
        + Math.subtractExact(box.m_162401_(), envelope.m_162398_());
  }

  /**
   * Re-reads a VALID start and returns a transform only if every piece shares one rotation and
   * mirror and two traversals of the start agree. The block-local root is added only when the
   * transform supports reusable templates. Any mismatch or runtime exception yields empty
   * evidence.
   */
  private static PlacementEvidence capturePlacementEvidence(
      StructureStart structureStart, ForeignStructureStartObservation observation) {
    if (observation.state() != ForeignStructureStartObservation.State.VALID
        || structureStart == null
        || structureStart
            == net.minecraft.world.level.levelgen.structure.StructureStart.f_73561_) {
      return PlacementEvidence.empty();
    }
    try {
      List<StructurePiece> pieces = structureStart.m_73602_();
      BoundingBox startBox = structureStart.m_73601_();
      BlockBox observedBox =
          observation.boundingBox().orElseThrow();
      // The envelope is recomputed and must equal the one observe recorded, so a start whose
      // pieces moved since observe yields nothing. A null list throws inside exactPieceEnvelope
      // and is caught below.
      BoundingBox exactEnvelope = exactPieceEnvelope(pieces);
      if (pieces == null
          || pieces.size() != observation.pieceCount()
          || startBox == null
          || !toProfileBox(exactEnvelope).equals(observedBox)
          || !contains(startBox, exactEnvelope)) {
        return PlacementEvidence.empty();
      }
      // The footprint is the size of the recorded envelope, not the size of the start box.
      Footprint registryFootprint =
          new Footprint(
              observedBox.width(), observedBox.height(), observedBox.depth());
      java.util.ArrayList<PiecePlacementSnapshot> snapshots =
          new java.util.ArrayList<>(pieces.size());
      java.util.ArrayList<String> normalizedTokens =
          new java.util.ArrayList<>(pieces.size());
      StructurePlacementTransform transform = null;
      boolean consistent = true;
      for (StructurePiece piece : pieces) {
        if (piece == null) {
          return PlacementEvidence.empty();
        }
        BoundingBox pieceBox = piece.m_73547_();
        Rotation rotation = piece.m_6830_();
        // A pool element piece with a rotation but no mirror counts as unmirrored; any other
        // missing mirror leads to empty evidence.
        Mirror mirror = capturedMirror(piece, rotation);
        if (pieceBox == null
            || rotation == null
            || mirror == null
            || !contains(startBox, pieceBox)
            || !contains(exactEnvelope, pieceBox)) {
          return PlacementEvidence.empty();
        }
        StructurePlacementTransform candidate = toPlacementTransform(rotation, mirror);
        // The first piece fixes the transform. A differing later piece only clears the flag, so
        // every piece is still validated and snapshotted before the result is refused.
        if (transform == null) {
          transform = candidate;
        } else if (!transform.equals(candidate)) {
          consistent = false;
        }
        String boxToken = boxToken(pieceBox);
        snapshots.add(new PiecePlacementSnapshot(piece, boxToken, candidate));
        normalizedTokens.add(relativeBoxToken(pieceBox, exactEnvelope));
      }
      // Rebuilds observe's normalized root from the current boxes; a different root means the
      // geometry changed between observe and this pass.
      normalizedTokens.sort(Comparator.naturalOrder());
      CanonicalSha256 normalizedRoot =
          new CanonicalSha256(
                  "dtc-road-network:foreign-structure-normalized-piece-geometry:v1")
              .put(normalizedTokens.size());
      normalizedTokens.forEach(normalizedRoot::put);
      if (!normalizedRoot.finish().equals(observation.normalizedPieceGeometryRootSha256())) {
        return PlacementEvidence.empty();
      }
      // Re-read after the first traversal so a changed piece list or start box
      // yields no placement evidence.
      List<StructurePiece> secondPieces = structureStart.m_73602_();
      if (secondPieces == null
          || secondPieces.size() != snapshots.size()
          || !sameBox(startBox, structureStart.m_73601_())
          || !sameBox(exactEnvelope, exactPieceEnvelope(secondPieces))) {
        return PlacementEvidence.empty();
      }
      // Each position must hold the very same piece object, with the same absolute box token and
      // the same transform as in the first traversal.
      for (int index = 0; index < snapshots.size(); index++) {
        PiecePlacementSnapshot expected = snapshots.get(index);
        StructurePiece current = secondPieces.get(index);
        Rotation currentRotation = current.m_6830_();
        Mirror currentMirror = capturedMirror(current, currentRotation);
        if (current != expected.piece()
            || !expected.boxToken().equals(boxToken(current.m_73547_()))
            || !expected.transform().equals(toPlacementTransform(currentRotation, currentMirror))) {
          return PlacementEvidence.empty();
        }
      }
      // Mixed transforms are refused only after the stability checks have passed.
      if (!consistent || transform == null) {
        return PlacementEvidence.empty();
      }
      if (!transform.reusableTemplateSupported()) {
        // The transform is kept, but no reusable geometry root is produced.
        return new PlacementEvidence(java.util.Optional.of(transform), java.util.Optional.empty());
      }
      // Each envelope-relative box is passed through the transform's canonicalizeRelativeBox with
      // the envelope footprint, and the result is tokenized in the usual colon format.
      java.util.ArrayList<String> blockLocalTokens =
          new java.util.ArrayList<>(snapshots.size());
      for (PiecePlacementSnapshot snapshot : snapshots) {
        BoundingBox pieceBox = snapshot.piece().m_73547_();
        BlockBox relativeBox =
            new BlockBox(
                Math.subtractExact(pieceBox.m_162395_(), exactEnvelope.m_162395_()),
                Math.subtractExact(pieceBox.m_162396_(), exactEnvelope.m_162396_()),
                Math.subtractExact(pieceBox.m_162398_(), exactEnvelope.m_162398_()),
                Math.subtractExact(pieceBox.m_162399_(), exactEnvelope.m_162395_()),
                Math.subtractExact(pieceBox.m_162400_(), exactEnvelope.m_162396_()),
                Math.subtractExact(pieceBox.m_162401_(), exactEnvelope.m_162398_()));
        blockLocalTokens.add(
            blockBoxToken(transform.canonicalizeRelativeBox(relativeBox, registryFootprint)));
      }
      blockLocalTokens.sort(Comparator.naturalOrder());
      // Uses the same domain label as the normalized root, but its tokens come from the
      // canonicalized boxes.
      CanonicalSha256 blockLocalRoot =
          new CanonicalSha256(
                  "dtc-road-network:foreign-structure-normalized-piece-geometry:v1")
              .put(blockLocalTokens.size());
      blockLocalTokens.forEach(blockLocalRoot::put);
      return new PlacementEvidence(
          java.util.Optional.of(transform), java.util.Optional.of(blockLocalRoot.finish()));
    } catch (RuntimeException exception) {
      return PlacementEvidence.empty();
    }
  }

  /**
   * Maps the four game rotations and three game mirrors one to one. A null argument throws
   * NullPointerException, which the caller's catch turns into empty evidence.
   */
  private static StructurePlacementTransform toPlacementTransform(
      Rotation rotation, Mirror mirror) {
    StructurePlacementTransform.QuarterTurn quarterTurn =
        switch (Objects.requireNonNull(rotation, "rotation")) {
          case NONE -> StructurePlacementTransform.QuarterTurn.NONE;
          case CLOCKWISE_90 -> StructurePlacementTransform.QuarterTurn.CLOCKWISE_90;
          case CLOCKWISE_180 -> StructurePlacementTransform.QuarterTurn.CLOCKWISE_180;
          case COUNTERCLOCKWISE_90 ->
              StructurePlacementTransform.QuarterTurn.COUNTERCLOCKWISE_90;
        };
    StructurePlacementTransform.Mirror placementMirror =
        switch (Objects.requireNonNull(mirror, "mirror")) {
          case NONE -> StructurePlacementTransform.Mirror.NONE;
          case LEFT_RIGHT -> StructurePlacementTransform.Mirror.LEFT_RIGHT;
          case FRONT_BACK -> StructurePlacementTransform.Mirror.FRONT_BACK;
        };
    return new StructurePlacementTransform(quarterTurn, placementMirror);
  }

  /**
   * Returns the piece's mirror. A pool element piece that has a rotation but no
   * mirror is treated as unmirrored; any other missing mirror stays null.
   */
  private static Mirror capturedMirror(StructurePiece piece, Rotation rotation) {
    Mirror mirror = piece.m_163587_();
    if (mirror == null && rotation != null && piece instanceof PoolElementStructurePiece) {
      return Mirror.NONE;
    }
    return mirror;
  }

  /**
   * Computes the same envelope as observe. It throws IllegalArgumentException for an empty or null
   * list and for a null piece or a null box.
   */
  private static BoundingBox exactPieceEnvelope(List<StructurePiece> pieces) {
    if (pieces == null || pieces.isEmpty()) {
      throw new IllegalArgumentException("EMPTY_STRUCTURE_PIECES");
    }
    int minimumX = Integer.MAX_VALUE;
    int minimumY = Integer.MAX_VALUE;
    int minimumZ = Integer.MAX_VALUE;
    int maximumX = Integer.MIN_VALUE;
    int maximumY = Integer.MIN_VALUE;
    int maximumZ = Integer.MIN_VALUE;
    for (StructurePiece piece : pieces) {
      if (piece == null || piece.m_73547_() == null) {
        throw new IllegalArgumentException("INVALID_STRUCTURE_PIECE_BOX");
      }
      BoundingBox box = piece.m_73547_();
      minimumX = Math.min(minimumX, box.m_162395_());
      minimumY = Math.min(minimumY, box.m_162396_());
      minimumZ = Math.min(minimumZ, box.m_162398_());
      maximumX = Math.max(maximumX, box.m_162399_());
      maximumY = Math.max(maximumY, box.m_162400_());
      maximumZ = Math.max(maximumZ, box.m_162401_());
    }
    return new BoundingBox(minimumX, minimumY, minimumZ, maximumX, maximumY, maximumZ);
  }

  /**
   * Same colon format as boxToken, applied to a profile BlockBox.
   */
  private static String blockBoxToken(BlockBox box) {
    return box.minX()
        + ":"
        + box.minY()
        + ":"
        + box.minZ()
        + ":"
        + box.maxX()
        + ":"
        + box.maxY()
        + ":"
        + box.maxZ();
  }

  /**
   * What the first traversal saw for one piece, kept for comparison with the second read.
   */
  private record PiecePlacementSnapshot(
      StructurePiece piece, String boxToken, StructurePlacementTransform transform) {}

  /**
   * Both parts empty means no evidence. A transform without a root means the transform was
   * consistent but does not support reusable templates.
   */
  private record PlacementEvidence(
      java.util.Optional<StructurePlacementTransform> transform,
      java.util.Optional<String> canonicalNormalizedPieceGeometryRootSha256) {
    private static PlacementEvidence empty() {
      return new PlacementEvidence(java.util.Optional.empty(), java.util.Optional.empty());
    }
  }

  /** Root of an empty piece list. */
  private static String emptyPieceRoot() {
    return new CanonicalSha256("dtc-road-network:foreign-structure-piece-geometry:v1")
        .put(0L)
        .finish();
  }

  /**
   * Root of an empty normalized piece list, under the normalized domain label.
   */
  private static String emptyNormalizedPieceRoot() {
    return new CanonicalSha256("dtc-road-network:foreign-structure-normalized-piece-geometry:v1")
        .put(0L)
        .finish();
  }

  /**
   * Replaces an id that fails the bounded check with a fixed placeholder, so observations never
   * carry blank, oversized or control-character strings.
   */
  private static String boundedRuntimeId(String value) {
    if (!isBoundedRuntimeId(value)) {
      return "b7_roads:invalid_runtime_identifier";
    }
    return value;
  }

  /**
   * Length is counted in UTF-16 chars, up to 2048, while control characters are checked per code
   * point.
   */
  private static boolean isBoundedRuntimeId(String value) {
    return value != null
        && !value.isBlank()
        && value.length() <= 2048
        && value.codePoints().noneMatch(Character::isISOControl);
  }

  /**
   * An id is canonical when ResourceId parses it and prints it back unchanged. A parse failure
   * reported as IllegalArgumentException counts as not canonical.
   */
  private static boolean isCanonicalRuntimeId(String value) {
    try {
      return ResourceId.of(value).toString().equals(value);
    } catch (IllegalArgumentException exception) {
      return false;
    }
  }

  /**
   * Implements both IssueProof interfaces so a single instance can be handed to both issue
   * factories. The private constructor leaves ISSUE_PROOF as its only instance.
   */
  static final class AdapterIssueProof
      implements VerifiedForeignStructureStart.IssueProof,
          CapturedForeignStructureStart.IssueProof {
    private AdapterIssueProof() {}
  }
}
