/*
 * Answers provider questions through the mod loader's ModList: whether a mod is loaded, its
 * version string, and a SHA-256 of the file that owns it. The hash is only computed for a regular,
 * non-link file from 1 byte to 16 MiB. That file is read in full, and the hash is returned as
 * lowercase hex. Every failure comes out as an unchecked IllegalStateException.
 */
package com.ixnovik.cities.biome;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.minecraftforge.fml.ModList;

/**
 * Looks up the biome provider through the mod loader and hashes its artifact.
 */
public final class NeoForgeBiomeProviderProbe implements BiomeProviderProbe {
    /**
     * The private constructor leaves this as the only instance.
     */
    public static final NeoForgeBiomeProviderProbe INSTANCE = new NeoForgeBiomeProviderProbe();
    /**
     * 16 × 1024 × 1024 = 16,777,216 bytes, an inclusive upper bound.
     */
    private static final long MAX_PROVIDER_ARTIFACT_BYTES = 16L * 1024L * 1024L;

    private NeoForgeBiomeProviderProbe() {
    }

    @Override
    public boolean isLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public String version(String modId) {
        // Returns null rather than throwing when no container has this ID.
        return ModList.get().getModContainerById(modId)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse(null);
    }

    @Override
    public String artifactSha256(String modId) {
        Path artifact = ModList.get().getModContainerById(modId)
                .map(container -> container.getModInfo().getOwningFile().getFile().getFilePath())
                .orElseThrow(() -> new IllegalStateException("Loaded biome provider has no owning mod artifact"));
        try {
            // NOFOLLOW_LINKS makes a symbolic link fail here even when it points at a regular
            // file.
            if (!Files.isRegularFile(artifact, LinkOption.NOFOLLOW_LINKS)) {
                throw new IllegalStateException("Biome provider artifact is not a no-follow regular file: " + artifact);
            }
            long size = Files.size(artifact);
            // Empty files fail too. A file of exactly 16,777,216 bytes passes, and one byte more
            // fails.
            if (size <= 0L || size > MAX_PROVIDER_ARTIFACT_BYTES) {
                throw new IllegalStateException(
                        "Biome provider artifact size is outside the bounded contract: " + size);
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new DigestInputStream(Files.newInputStream(artifact), digest)) {
                byte[] buffer = new byte[8192];
                while (input.read(buffer) != -1) {
                    // Drain the stream so the digest is calculated from the exact on-disk bytes.
                }
            }
            // SHA-256 yields 32 bytes, and HexFormat.of() uses lowercase digits, so the result is
            // always 64 characters from 0-9 and a-f.
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException e) {
            // Checked exceptions are wrapped so that callers only ever see IllegalStateException.
            throw new IllegalStateException("Cannot hash the biome provider artifact", e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }
}
