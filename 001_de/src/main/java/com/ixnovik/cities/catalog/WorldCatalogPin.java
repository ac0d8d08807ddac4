/*
 * Holds a world's catalog pin as saved data and converts it to and from a four-key NBT compound.
 * The constructor enforces every value rule, and decode builds pins through it, so a pin read from
 * NBT has passed the same checks as one made from a generation descriptor. The saved type's
 * default factory throws, so the saved-data type cannot produce a default pin.
 */
package com.ixnovik.cities.catalog;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;

import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Saved-data record pinning this world's catalog target: catalog ID, revision
 * and root digest, nothing else.
 */
public final class WorldCatalogPin extends Port211.CodecSavedData {
   public static final String SCHEMA = "dtc-cities-world-catalog-pin-v1";
   public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("b7_cities", "catalog_pin");
   private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
   /**
    * decode requires the compound's keys to equal this set exactly, so one missing or one extra
    * key rejects the whole pin.
    */
   private static final Set<String> FIELDS = Set.of("schema", "catalog_id", "revision", "root_sha256");
   /**
    * flatXmap lets both directions report failure through DataResult; here only decode can fail.
    */
   static final Codec<WorldCatalogPin> CODEC = CompoundTag.f_128325_.flatXmap(WorldCatalogPin::decode, WorldCatalogPin::encode);
   public static final Port211.SavedType<WorldCatalogPin> TYPE = new Port211.SavedType<>(
         ID,
         () -> {
            throw new WorldCatalogBindingException("World catalog pins may only be created from a validated current generation");
         },
         CODEC
   );

   private final String catalogId;
   private final int revision;
   private final String rootSha256;

   public WorldCatalogPin(String catalogId, int revision, String rootSha256) {
      this.catalogId = Objects.requireNonNull(catalogId, "catalogId");
      this.rootSha256 = Objects.requireNonNull(rootSha256, "rootSha256");
      // Only this literal ID is accepted; any other value, even a well-formed resource ID, is
      // rejected.
      if (!"b7_cities:catalog".equals(catalogId)) {
         throw new IllegalArgumentException("Unsupported world catalog ID: " + catalogId);
      }
      if (revision < 1) {
         throw new IllegalArgumentException("World catalog revision must be positive");
      }
      if (!SHA256.matcher(rootSha256).matches()) {
         throw new IllegalArgumentException("World catalog root must be a lowercase SHA-256 digest");
      }
      this.revision = revision;
   }

   public static WorldCatalogPin from(CatalogGenerationDescriptor descriptor) {
      Objects.requireNonNull(descriptor, "descriptor");
      return new WorldCatalogPin(descriptor.catalogId(), descriptor.revision(), descriptor.rootSha256());
   }

   public String catalogId() {
      return this.catalogId;
   }

   public int revision() {
      return this.revision;
   }

   public String rootSha256() {
      return this.rootSha256;
   }

   public boolean exactlyMatches(CatalogGenerationDescriptor descriptor) {
      return this.catalogId.equals(descriptor.catalogId())
            && this.revision == descriptor.revision()
            && this.rootSha256.equals(descriptor.rootSha256());
   }

   private static DataResult<WorldCatalogPin> decode(CompoundTag root) {
      if (!root.m_128431_().equals(FIELDS)) {
         return DataResult.error(() -> "World catalog pin fields differ; expected=" + FIELDS + ", actual=" + root.m_128431_());
      }
      // Exact tag classes are required, so a revision stored as a long or byte tag is rejected
      // instead of being converted.
      if (!(root.m_128423_("schema") instanceof StringTag)
            || !(root.m_128423_("catalog_id") instanceof StringTag)
            || !(root.m_128423_("revision") instanceof IntTag)
            || !(root.m_128423_("root_sha256") instanceof StringTag)) {
         return DataResult.error(() -> "World catalog pin fields do not use the exact String/String/Int/String NBT types");
      }
      String schema = Port211.getString(root, "schema").orElse("");
      String catalogId = Port211.getString(root, "catalog_id").orElse("");
      int revision = Port211.getInt(root, "revision").orElse(0);
      String rootSha256 = Port211.getString(root, "root_sha256").orElse("");
      // The schema is checked but not kept; encode always writes the current SCHEMA back.
      if (!SCHEMA.equals(schema)) {
         return DataResult.error(() -> "Unsupported world catalog pin schema: " + schema);
      }
      try {
         // Value rules are left to the constructor, and its message becomes the DataResult error,
         // so a stored revision of 0 fails with "World catalog revision must be positive".
         WorldCatalogPin pin = new WorldCatalogPin(catalogId, revision, rootSha256);
         return DataResult.success(pin);
      } catch (IllegalArgumentException exception) {
         return DataResult.error(exception::getMessage);
      }
   }

   private static DataResult<CompoundTag> encode(WorldCatalogPin pin) {
      // Writes the schema and the three fields under the same keys decode expects, so encoding
      // then decoding a valid pin yields an equal pin.
      CompoundTag root = new CompoundTag();
      root.m_128359_("schema", SCHEMA);
      root.m_128359_("catalog_id", pin.catalogId);
      root.m_128405_("revision", pin.revision);
      root.m_128359_("root_sha256", pin.rootSha256);
      return DataResult.success(root);
   }

   @Override
   public boolean equals(Object other) {
      // Equality and hashing use the three fields; the storage's load relies on this to compare
      // the disk copy with the stored one.
      return other instanceof WorldCatalogPin that
            && this.catalogId.equals(that.catalogId)
            && this.revision == that.revision
            && this.rootSha256.equals(that.rootSha256);
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.catalogId, this.revision, this.rootSha256);
   }

   @Override
   public String toString() {
      // Renders as ID@revision/digest, for example b7_cities:catalog@3 followed by a slash and the
      // 64-digit digest.
      return this.catalogId + "@" + this.revision + "/" + this.rootSha256;
   }
}
