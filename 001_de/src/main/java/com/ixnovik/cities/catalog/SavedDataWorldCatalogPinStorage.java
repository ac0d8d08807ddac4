/*
 * Persists one catalog pin through server saved-data storage, but reads it back straight from its
 * own file under Port211.dataPath. The path is fixed at construction. inspectPath sorts that file
 * into absent, small regular file, or anything else, and storeAndFlush refuses to run unless it is
 * still absent. load accepts a pin only when the bytes on disk decode to the same value the live
 * storage holds.
 */
package com.ixnovik.cities.catalog;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

/**
 * Port 211 saved-data storage for the singular catalog pin. Reads back the
 * pin file with a size bound and without following links.
 */
final class SavedDataWorldCatalogPinStorage implements WorldCatalogPinStorage {
   /**
    * 64 KiB. It is used both as the largest file size inspect accepts and as the NBT read budget,
    * so a 65,537-byte file is rejected before any parsing.
    */
   private static final long PIN_NBT_LIMIT_BYTES = 64L * 1024L;

   private final MinecraftServer server;
   private final Path path;

   SavedDataWorldCatalogPinStorage(MinecraftServer server) {
      this.server = Objects.requireNonNull(server, "server");
      this.path = pinPath(server);
   }

   static Path pinPath(MinecraftServer server) {
      return Port211.dataPath(server)
            .resolve(WorldCatalogPin.ID.m_135827_())
            .resolve(WorldCatalogPin.ID.m_135815_() + ".dat");
   }

   static PathState inspect(Path path) {
      // With NOFOLLOW_LINKS a symbolic link counts as present but not as a regular file, so any
      // link at the path yields INVALID and is never followed.
      if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
         return PathState.MISSING;
      }
      if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
         return PathState.INVALID;
      }
      try {
         return Files.size(path) <= PIN_NBT_LIMIT_BYTES
               ? PathState.REGULAR_FILE
               : PathState.INVALID;
      } catch (IOException exception) {
         return PathState.INVALID;
      }
   }

   @Override
   public PathState inspectPath() {
      return inspect(this.path);
   }

   @Override
   public Optional<WorldCatalogPin> load() {
      // The disk copy is checked first; a missing or undecodable file ends the check without
      // consulting live storage.
      Optional<WorldCatalogPin> pin = this.readBack();
      if (pin.isEmpty()) {
         return Optional.empty();
      }
      WorldCatalogPin stored = WorldCatalogPin.TYPE.getIfPresent(SrvPort.storage(this.server));
      // When storage holds no pin, stored is null and equals fails, so the result is empty; only a
      // field-for-field match is returned.
      return pin.filter(value -> value.equals(stored));
   }

   @Override
   public void storeAndFlush(WorldCatalogPin pin) {
      // Only the first persistence is allowed: an existing file, link or directory at the path
      // aborts before storage is touched.
      if (this.inspectPath() != PathState.MISSING) {
         throw new WorldCatalogBindingException("World catalog pin path changed before initial persistence: " + this.path);
      }
      SrvPort.set(SrvPort.storage(this.server), WorldCatalogPin.TYPE, pin);
      try {
         SrvPort.saveAndJoin(SrvPort.storage(this.server));
      } catch (RuntimeException exception) {
         // Any runtime failure from the save is rethrown as a binding exception carrying it as
         // cause, so callers handle one exception type.
         throw new WorldCatalogBindingException("Could not synchronously save world catalog pin", exception);
      }
   }

   @Override
   public Optional<WorldCatalogPin> readBack() {
      return readBounded(this.path);
   }

   static Optional<WorldCatalogPin> readBounded(Path path) {
      if (inspect(path) != PathState.REGULAR_FILE) {
         return Optional.empty();
      }
      try {
         // Attributes taken before and after decoding detect a file swapped or rewritten during
         // the read; any such change yields nothing.
         BasicFileAttributes before = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
         CompoundTag root;
         try (InputStream stream = Files.newInputStream(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            root = Port211.readCompressed(stream, new NbtAccounter(PIN_NBT_LIMIT_BYTES));
         }
         BasicFileAttributes after = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
         if (!sameFile(before, after)) {
            return Optional.empty();
         }
         // The pin is nested under a "data" tag of the root compound; without it there is nothing
         // to decode.
         Tag data = root.m_128423_("data");
         if (data == null) {
            return Optional.empty();
         }
         // Codec errors become an empty Optional through result(), just as caught I/O and runtime
         // errors do, so callers never get a partial pin.
         return WorldCatalogPin.CODEC.parse(NbtOps.f_128958_, data).result();
      } catch (IOException | RuntimeException exception) {
         return Optional.empty();
      }
   }

   private static boolean sameFile(BasicFileAttributes before, BasicFileAttributes after) {
      return before.isRegularFile()
            && after.isRegularFile()
            && before.size() == after.size()
            && before.lastModifiedTime().equals(after.lastModifiedTime())
            && Objects.equals(before.fileKey(), after.fileKey());
   }
}
