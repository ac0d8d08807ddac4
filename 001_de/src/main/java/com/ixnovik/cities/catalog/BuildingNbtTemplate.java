/*
 * Keeps one template's payload together with its digest and authored size. Construction fails
 * unless the payload hashes to the given digest and the size has three positive axes. The byte
 * array is cloned on the way in and out, so the bytes checked in the constructor are the ones
 * every caller sees. Equality compares all fields including the bytes, while the hash uses only
 * the cheaper fields, which keeps equal objects hashing alike.
 */
package com.ixnovik.cities.catalog;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * One catalog template: its id, the resource it was read from, the digest of its compressed bytes
 * and those bytes. The payload is copied in and out, so the validated bytes cannot change.
 */
public final class BuildingNbtTemplate {
    private final ResourceLocation id;
    private final ResourceLocation resource;
    private final CatalogAssetType type;
    private final String sha256;
    private final byte[] compressedPayload;
    private final List<Integer> size;

    /** size is the template's authored [x, y, z] extent, each at least 1. */
    public BuildingNbtTemplate(ResourceLocation id, ResourceLocation resource, CatalogAssetType type,
                               String sha256, byte[] compressedPayload, List<Integer> size) {
        this.id = Objects.requireNonNull(id, "id");
        this.resource = Objects.requireNonNull(resource, "resource");
        this.type = Objects.requireNonNull(type, "type");
        this.sha256 = Objects.requireNonNull(sha256, "sha256");
        // A non-template type fails with IllegalArgumentException; the size and digest problems
        // below fail with CatalogLoadException instead.
        if (!type.isTemplate()) {
            throw new IllegalArgumentException("Not a template asset type: " + type);
        }
        // Cloned before hashing, so the digest is checked on the held copy; a null payload throws
        // NullPointerException here.
        this.compressedPayload = compressedPayload.clone();
        this.size = List.copyOf(size);
        // For example, [16, 0, 16] or a two-element list is rejected.
        if (this.size.size() != 3 || this.size.stream().anyMatch(axis -> axis < 1)) {
            throw new CatalogLoadException("Template size must be three positive axes: " + id);
        }
        // Exact string comparison, so the given digest must be spelled exactly as
        // CatalogSignatures.sha256 returns it.
        if (!CatalogSignatures.sha256(this.compressedPayload).equals(sha256)) {
            throw new CatalogLoadException("Template payload does not match its digest: " + id);
        }
    }

    public ResourceLocation id() {
        return id;
    }

    public ResourceLocation resource() {
        return resource;
    }

    public CatalogAssetType type() {
        return type;
    }

    public String sha256() {
        return sha256;
    }

    public byte[] compressedPayload() {
        return compressedPayload.clone();
    }

    /** The authored [x, y, z] extent. */
    public List<Integer> size() {
        return size;
    }

    /**
     * Gives the length without the copy that compressedPayload() makes.
     */
    public int compressedSize() {
        return compressedPayload.length;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BuildingNbtTemplate that
                && id.equals(that.id) && resource.equals(that.resource) && type == that.type
                && sha256.equals(that.sha256) && size.equals(that.size) && Arrays.equals(compressedPayload, that.compressedPayload);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, resource, type, sha256);
    }

    @Override
    public String toString() {
        return "BuildingNbtTemplate[" + id + " <- " + resource + ", sha256=" + sha256 + "]";
    }
}
