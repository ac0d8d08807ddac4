/*
 * Lists every resource stack under the converter's prefix and copies the listing into a sorted
 * map, so files are visited in id order. It reads the last resource of each stack as bytes and
 * checks, in this order, the file count, the size of each file, the size of the batch and the
 * UTF-8 encoding. The first check that fails ends the whole capture with a failed Result that
 * names a code, and its counts and bytes cover only the files accepted before it. A success holds
 * every file with its id, pack name, text and byte size.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import com.ixnovik.roadnetwork.profile.StructureProfileResourceBatchLimits;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Reads the JSON resources under one prefix with bounds on their count and size. Of several packs
 * holding the same id, the top pack's file is read. Nothing is parsed here; the text must be
 * valid UTF-8.
 */
public final class BoundedJsonResourceCapture {
    private BoundedJsonResourceCapture() {
    }

    /** One captured file: its id (prefix and extension removed), the pack it came from and its text. */
    public record Resource(String id, String sourcePack, String text, long bytes) {
        public Resource {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(sourcePack, "sourcePack");
            Objects.requireNonNull(text, "text");
        }
    }

    /**
     * Accepted exactly when failureCode is empty; the resource list is copied, so later changes to
     * the caller's list do not reach the result.
     */
    public record Result(boolean accepted, int discoveredResources, int capturedResources, long capturedBytes,
                         String failureCode, String detail, List<Resource> resources) {
        public Result {
            Objects.requireNonNull(failureCode, "failureCode");
            Objects.requireNonNull(detail, "detail");
            resources = List.copyOf(resources);
            if (accepted != failureCode.isEmpty()) {
                throw new IllegalArgumentException("accepted capture has no failure code");
            }
        }

        /**
         * Failed results never carry resources, and their detail always goes through bounded().
         */
        static Result failed(int discovered, int captured, long bytes, String code, String detail) {
            return new Result(false, discovered, captured, bytes, code, bounded(detail), List.of());
        }
    }

    public static Result capture(ResourceManager manager, FileToIdConverter converter,
                                 StructureProfileResourceBatchLimits limits, String label) {
        Objects.requireNonNull(manager, "manager");
        Objects.requireNonNull(converter, "converter");
        Objects.requireNonNull(limits, "limits");
        Map<ResourceLocation, List<net.minecraft.server.packs.resources.Resource>> stacks;
        try {
            // A TreeMap orders the stacks by id, so files come out in the same order on every
            // reload, whatever order the listing returns.
            stacks = new TreeMap<>(converter.m_246760_(manager));
        } catch (RuntimeException failure) {
            return Result.failed(0, 0, 0L, "LISTING_FAILED", label + ": " + failure);
        }
        int discovered = stacks.size();
        // The count check runs before any file is opened, so an oversized listing costs no reads.
        if (discovered > limits.maxResources()) {
            return Result.failed(discovered, 0, 0L, "TOO_MANY_RESOURCES",
                    label + ": " + discovered + " > " + limits.maxResources());
        }
        List<Resource> captured = new ArrayList<>(discovered);
        long total = 0L;
        for (Map.Entry<ResourceLocation, List<net.minecraft.server.packs.resources.Resource>> entry : stacks.entrySet()) {
            List<net.minecraft.server.packs.resources.Resource> stack = entry.getValue();
            if (stack == null || stack.isEmpty()) {
                return Result.failed(discovered, captured.size(), total, "EMPTY_RESOURCE_STACK",
                        label + ": " + entry.getKey());
            }
            net.minecraft.server.packs.resources.Resource top = stack.get(stack.size() - 1);
            byte[] bytes;
            try (InputStream in = top.m_215507_()) {
                // Reads at most one byte past the per-file limit, capped below Integer.MAX_VALUE.
                // With a limit of 1000, up to 1001 bytes are read, and getting 1001 back is how an
                // oversized file is found without reading all of it.
                bytes = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 1L, limits.maxResourceBytes() + 1L));
            } catch (IOException | RuntimeException failure) {
                return Result.failed(discovered, captured.size(), total, "READ_FAILED",
                        label + ": " + entry.getKey() + ": " + failure.getMessage());
            }
            if (bytes.length > limits.maxResourceBytes()) {
                return Result.failed(discovered, captured.size(), total, "RESOURCE_TOO_LARGE",
                        label + ": " + entry.getKey());
            }
            // total is a long and is raised only after every check passes, so it counts accepted
            // files alone; a file that would push it past the batch limit fails the whole batch.
            if (total + bytes.length > limits.maxTotalBytes()) {
                return Result.failed(discovered, captured.size(), total, "BATCH_TOO_LARGE", label);
            }
            String text;
            try {
                // REPORT makes malformed or unmappable bytes throw instead of being replaced, so
                // bad input fails as INVALID_UTF8.
                text = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException malformed) {
                return Result.failed(discovered, captured.size(), total, "INVALID_UTF8",
                        label + ": " + entry.getKey());
            }
            total += bytes.length;
            // The stored id comes from passing the map key back through the converter.
            ResourceLocation id = converter.m_245273_(entry.getKey());
            captured.add(new Resource(id.toString(), top.m_215506_(), text, bytes.length));
        }
        return new Result(true, discovered, captured.size(), total, "", "", captured);
    }

    private static String bounded(String detail) {
        StringBuilder out = new StringBuilder();
        String value = detail == null ? "" : detail;
        // Takes at most 512 code points, turns each ISO control character into an underscore, and
        // treats a null detail as empty. The final char cut applies when supplementary code points
        // make the text longer than 512 chars.
        value.codePoints().limit(512L).forEach(c -> out.appendCodePoint(Character.isISOControl(c) ? '_' : c));
        return out.length() > 512 ? out.substring(0, 512) : out.toString();
    }
}
