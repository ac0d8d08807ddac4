/*
 * Persists one CapitalPlan through the server's saved-data storage and reads it back straight from
 * its file under the data directory. storeAndFlush writes only when no file exists yet, setting
 * the plan in storage and then saving synchronously. load reads the file with bounded checks and
 * returns it only if it equals the plan currently held in storage. Every file read first confirms
 * that each directory from the data root down is missing or a real, non-symlinked directory and
 * that the file is regular and at most 16 KiB.
 */
package com.ixnovik.cities.capital.persistence;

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

public final class SavedDataCapitalPlanStorage implements CapitalPlanStorage {
	/**
	 * 16 × 1024 = 16384 bytes, used both as the largest accepted file size and as the NBT read
	 * budget.
	 */
	static final long PLAN_NBT_LIMIT_BYTES = 16L * 1024L;

	private final MinecraftServer server;
	private final Path dataRoot;
	private final Path path;

	public SavedDataCapitalPlanStorage(MinecraftServer server) {
		this.server = Objects.requireNonNull(server, "server");
		// Both paths are made absolute and normalized once, so later prefix checks compare like
		// with like.
		this.dataRoot = Port211.dataPath(server).toAbsolutePath().normalize();
		this.path = planPath(server).toAbsolutePath().normalize();
	}

	/**
	 * The file sits two levels below the data path: a directory and a ".dat" file name taken from
	 * the two parts of CapitalPlan.ID; inferredDataRoot relies on this depth.
	 */
	static Path planPath(MinecraftServer server) {
		return Port211.dataPath(server)
				.resolve(CapitalPlan.ID.m_135827_())
				.resolve(CapitalPlan.ID.m_135815_() + ".dat");
	}

	/**
	 * Uses the path's grandparent as the data root, which matches the layout planPath produces.
	 */
	static PathState inspect(Path path) {
		return inspect(inferredDataRoot(path), path);
	}

	/**
	 * MISSING only when nothing, not even a dangling link, exists at the path; any oversized,
	 * non-regular or unreadable entry, or an unsafe parent chain, gives INVALID.
	 */
	static PathState inspect(Path dataRoot, Path path) {
		try {
			if (!hasSafeParentChain(dataRoot, path)) return PathState.INVALID;
			if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return PathState.MISSING;
			BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			if (attributes.isRegularFile() && attributes.size() <= PLAN_NBT_LIMIT_BYTES) return PathState.REGULAR_FILE;
			return PathState.INVALID;
		} catch (IOException | RuntimeException exception) {
			return PathState.INVALID;
		}
	}

	@Override
	public PathState inspectPath() {
		return inspect(this.dataRoot, this.path);
	}

	@Override
	public Optional<CapitalPlan> load() {
		// Empty if the file is absent, invalid or unparsable.
		Optional<CapitalPlan> persisted = readBack();
		if (persisted.isEmpty()) return Optional.empty();
		// When storage holds no plan, the equals check in the filter fails and load returns empty.
		CapitalPlan repository = CapitalPlan.TYPE.getIfPresent(SrvPort.storage(this.server));
		return persisted.filter(candidate -> candidate.equals(repository));
	}

	@Override
	public void storeAndFlush(CapitalPlan plan) {
		Objects.requireNonNull(plan, "plan");
		// Refuses to write over or beside any existing entry: a file already present, or an
		// invalid path, throws before storage is touched.
		if (inspectPath() != PathState.MISSING) {
			throw new CapitalPlanBindingException("Capital plan path changed before initial persistence: " + this.path);
		}
		// The plan is set in storage before the save, so the synchronous save includes it; a
		// failed save is rethrown as a binding exception.
		SrvPort.set(SrvPort.storage(this.server), CapitalPlan.TYPE, plan);
		try {
			SrvPort.saveAndJoin(SrvPort.storage(this.server));
		} catch (RuntimeException exception) {
			throw new CapitalPlanBindingException("Could not synchronously save capital plan", exception);
		}
	}

	@Override
	public Optional<CapitalPlan> readBack() {
		return readBounded(this.dataRoot, this.path);
	}

	/** Reads the plan file, inferring the data root from the path. */
	static Optional<CapitalPlan> readBounded(Path path) {
		return readBounded(inferredDataRoot(path), path);
	}

	/** Reads the plan file only if every directory from the data root down is a real directory. */
	static Optional<CapitalPlan> readBounded(Path dataRoot, Path path) {
		if (inspect(dataRoot, path) != PathState.REGULAR_FILE) return Optional.empty();
		try {
			// Attributes are captured before and after the read so that a file swapped or changed
			// during reading is rejected.
			BasicFileAttributes before = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			if (!before.isRegularFile() || before.size() > PLAN_NBT_LIMIT_BYTES) return Optional.empty();
			CompoundTag root;
			try (InputStream input = Files.newInputStream(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
				// The accounter uses the same byte limit as the file size check.
				root = Port211.readCompressed(input, new NbtAccounter(PLAN_NBT_LIMIT_BYTES));
			}
			BasicFileAttributes after = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			// The parent chain is checked again after reading, which rejects a directory replaced
			// by a link mid-read.
			if (!sameFile(before, after) || !hasSafeParentChain(dataRoot, path)) return Optional.empty();
			// The plan sits under a "data" child of the file's root compound; any decode error is
			// dropped and only the result is kept.
			Tag data = root.m_128423_("data");
			if (data == null) return Optional.empty();
			return CapitalPlan.CODEC.parse(NbtOps.f_128958_, data).result();
		} catch (IOException | RuntimeException exception) {
			return Optional.empty();
		}
	}

	/**
	 * Size, creation time, modification time and file key must all match; file keys may be null
	 * where the platform lacks them, and two nulls count as equal.
	 */
	private static boolean sameFile(BasicFileAttributes first, BasicFileAttributes second) {
		if (!first.isRegularFile() || !second.isRegularFile()) return false;
		if (first.size() != second.size()) return false;
		if (!first.creationTime().equals(second.creationTime())) return false;
		if (!first.lastModifiedTime().equals(second.lastModifiedTime())) return false;
		Object firstKey = first.fileKey();
		Object secondKey = second.fileKey();
		return Objects.equals(firstKey, secondKey);
	}

	private static Path inferredDataRoot(Path path) {
		Path normalized = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
		Path parent = normalized.getParent();
		if (parent == null) throw new IllegalArgumentException("Capital plan path has no bounded data-root parent");
		Path ownerDirectory = parent.getParent();
		if (ownerDirectory == null) throw new IllegalArgumentException("Capital plan path has no bounded data-root parent");
		return ownerDirectory;
	}

	/**
	 * Example: root /w/data and path /w/data/ns/plan.dat check /w/data and then /w/data/ns. The
	 * path must lie strictly below the root, and missing directories pass so that a fresh world
	 * reports MISSING rather than INVALID.
	 */
	private static boolean hasSafeParentChain(Path dataRoot, Path path) {
		try {
			Path root = Objects.requireNonNull(dataRoot, "dataRoot").toAbsolutePath().normalize();
			Path normalized = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
			Path parent = normalized.getParent();
			if (parent == null || !normalized.startsWith(root) || root.equals(normalized)) return false;

			Path current = root;
			if (!isMissingOrRealDirectory(current)) return false;
			for (Path segment : root.relativize(parent)) {
				current = current.resolve(segment);
				if (!isMissingOrRealDirectory(current)) return false;
			}
			return true;
		} catch (IOException | RuntimeException exception) {
			return false;
		}
	}

	/**
	 * Attributes are read without following links, so a link to a directory is not reported as a
	 * directory and fails this check.
	 */
	private static boolean isMissingOrRealDirectory(Path path) throws IOException {
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return true;
		BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
		return attributes.isDirectory() && !attributes.isSymbolicLink();
	}
}
