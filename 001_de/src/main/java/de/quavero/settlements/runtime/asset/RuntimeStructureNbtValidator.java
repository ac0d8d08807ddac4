/*
 * Checks structure-template NBT before runtime use and decodes external templates. Each path
 * decodes the compressed bytes under a byte quota and runs them through
 * Catalog211Remap.convertStructure. It then hands the result to validateDecoded, which checks the
 * size against a StructureTemplateNbt summary, rejects forbidden or malformed palette entries,
 * bounds-checks every block entry and matches block entities to their blocks. Both public decode
 * methods then require every collected block and block-entity id to exist in the live registries.
 * Registry lookups go through RegistryView, so the package-private validate overload can run
 * against another registry.
 */
package de.quavero.settlements.runtime.asset;

import b7port.b7_world.B7Alt;

import com.ixnovik.cities.catalog.Catalog211Remap;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.common.nbt.StructureTemplateNbt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;

public final class RuntimeStructureNbtValidator {
    /**
     * validateDecoded rejects palette names that exactly match this set, along with any id whose
     * namespace contains "studio".
     */
    private static final Set<String> FORBIDDEN_BLOCKS = Set.of(
            "minecraft:command_block", "minecraft:chain_command_block",
            "minecraft:repeating_command_block", "minecraft:structure_block",
            "minecraft:jigsaw");
    /**
     * Upper limit for the NBT accounter: 100 × 1024 × 1024 = 104,857,600. The validate overloads
     * reject a caller quota below 1 or above this.
     */
    private static final long EXTERNAL_NBT_QUOTA = 100L * 1024L * 1024L;
    /**
     * decodeCitiesExternal treats a bed block-entity tag as coordinate-only when all of its keys
     * fall within this set, and may then strip it.
     */
    private static final Set<String> BED_COORDINATE_KEYS = Set.of("id", "x", "y", "z");

    /**
     * Registry queries used by validateDecoded and validateProperties. The default is the
     * Minecraft-backed view below, and package callers may pass another one.
     */
    interface RegistryView {
        boolean registeredBlock(String id);
        PropertyStatus propertyStatus(String blockId, String name, String value);
        boolean registeredBlockEntity(String id);
        boolean blockEntitySupports(String blockEntityId, String blockId);
    }

    /**
     * Holder class, so the Minecraft view is created only on the first access to INSTANCE,
     * following JVM class-initialisation rules.
     */
    private static final class MinecraftRegistryHolder {
        private static final RegistryView INSTANCE = new MinecraftRegistryView();
    }

    private static final class MinecraftRegistryView implements RegistryView {
        @Override public boolean registeredBlock(String id) { return block(id) != null; }
        /**
         * An unresolvable block and a null property lookup both report UNKNOWN_PROPERTY. Otherwise
         * an empty result from the value lookup means INVALID_VALUE.
         */
        @Override public PropertyStatus propertyStatus(String blockId, String name, String value) {
            Block block = block(blockId); if (block == null) return PropertyStatus.UNKNOWN_PROPERTY;
            Property<?> property = block.m_49965_().m_61081_(name);
            if (property == null) return PropertyStatus.UNKNOWN_PROPERTY;
            return property.m_6215_(value).isPresent() ? PropertyStatus.VALID : PropertyStatus.INVALID_VALUE;
        }
        @Override public boolean registeredBlockEntity(String id) {
            // An id that yields a null location counts as unregistered and does not throw.
            ResourceLocation location = ResourceLocation.m_135820_(id);
            return location != null && BuiltInRegistries.f_257049_.m_6612_(location).isPresent();
        }
        @Override public boolean blockEntitySupports(String blockEntityId, String blockId) {
            ResourceLocation location = ResourceLocation.m_135820_(blockEntityId);
            BlockEntityType<?> type = location == null ? null
                    : BuiltInRegistries.f_257049_.m_6612_(location).orElse(null);
            Block block = block(blockId);
            // Returns false when either the block-entity type or the block cannot be resolved, so
            // unresolved ids never count as compatible.
            return type != null && block != null && type.m_155262_(block.m_49966_());
        }
        private static Block block(String id) {
            ResourceLocation location = ResourceLocation.m_135820_(id);
            // Shared resolver: a null location or an id absent from the block registry gives null.
            return location == null ? null : BuiltInRegistries.f_256975_.m_6612_(location).orElse(null);
        }
    }
    private RuntimeStructureNbtValidator() {}

    /**
     * Validates with the full quota and the Minecraft registry and rejects unregistered ids. It
     * then decodes and converts the bytes a second time for the returned tag; the copy decoded
     * during validation is not kept. The fixed resource id only labels error messages. Empty
     * templates fail here, unlike in decodeCitiesExternal.
     */
    public static CompoundTag decodeExternal(byte[] bytes) throws IOException {
        StructureTemplateNbt.Summary summary = StructureTemplateNbt.inspect(bytes);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "b7_settlements", "external_mission_reset");
        requireRegisteredExternalIds(validate(bytes, id,
                MinecraftRegistryHolder.INSTANCE, summary, EXTERNAL_NBT_QUOTA));
        CompoundTag raw = Port211.readCompressed(new ByteArrayInputStream(bytes),
                B7Alt.nbtAccounter(EXTERNAL_NBT_QUOTA));
        return Catalog211Remap.convertStructure(raw);
    }

    /**
     * Package-level entry using the Minecraft registry. The summary is derived from the same
     * bytes, and the quota is the maximum.
     */
    static Dimensions validate(byte[] bytes, ResourceLocation id) throws IOException {
        return validate(bytes, id, MinecraftRegistryHolder.INSTANCE);
    }

    static Dimensions validate(byte[] bytes, ResourceLocation id, RegistryView reg)
            throws IOException {
        return validate(bytes, id, reg, StructureTemplateNbt.inspect(bytes),
                EXTERNAL_NBT_QUOTA);
    }

    /**
     * Lets a caller supply a precomputed summary and a smaller quota, still checked against the
     * Minecraft registry.
     */
    static Dimensions validate(byte[] bytes, ResourceLocation id,
                               StructureTemplateNbt.Summary summary,
                               long quota) throws IOException {
        return validate(bytes, id, MinecraftRegistryHolder.INSTANCE, summary, quota);
    }

    private static Dimensions validate(byte[] bytes, ResourceLocation id,
                                       RegistryView reg,
                                       StructureTemplateNbt.Summary summary,
                                       long quota) throws IOException {
        Objects.requireNonNull(reg, "registry");
        Objects.requireNonNull(summary, "summary");
        // The quota must lie in 1..104,857,600; for example, 0 or 200 MiB throws before any
        // decoding.
        if (quota < 1 || quota > EXTERNAL_NBT_QUOTA) {
            throw new IllegalArgumentException("NBT quota outside runtime safety bounds");
        }
        CompoundTag raw = Port211.readCompressed(new ByteArrayInputStream(bytes),
                B7Alt.nbtAccounter(quota));
        // allowEmptyTemplate is false, so an empty palette or block list always fails through
        // these overloads.
        return validateDecoded(Catalog211Remap.convertStructure(raw), id, reg, summary, false);
    }

    /**
     * Every Properties value must be a string tag, whether or not the block is registered. Names
     * and values are checked against the registry only when validateValues is true. A palette
     * entry without Properties passes.
     */
    private static void validateProperties(ResourceLocation id, int index,
                                           CompoundTag palette,
                                           String blockId,
                                           boolean validateValues,
                                           RegistryView reg)
            throws IOException {
        Optional<CompoundTag> properties = Port211.getCompound(palette, "Properties");
        if (properties.isEmpty()) return;
        for (String name : properties.get().m_128431_()) {
            String value = Port211.getString(properties.get(), name).orElseThrow(() ->
                    new IOException(id + " property " + name
                            + " must be a string at palette index " + index));
            // Unregistered blocks skip the registry checks here; the decode methods later reject
            // them through requireRegisteredExternalIds.
            if (!validateValues) continue;
            PropertyStatus status = reg.propertyStatus(blockId, name, value);
            if (status == PropertyStatus.UNKNOWN_PROPERTY) {
                throw new IOException(id + " has unknown property " + name
                        + " for palette block " + blockId + " at index " + index);
            }
            if (status == PropertyStatus.INVALID_VALUE) {
                throw new IOException(id + " has invalid value " + value + " for property " + name
                        + " at palette index " + index);
            }
        }
    }

    enum PropertyStatus { VALID, UNKNOWN_PROPERTY, INVALID_VALUE }
    /**
     * Half-open range check: with size 16, values 0 to 15 pass, while 16 and -1 fail.
     */
    private static boolean inside(int value, int size) { return value >= 0 && value < size; }
    static boolean registeredBlock(String id) {
        return MinecraftRegistryHolder.INSTANCE.registeredBlock(id);
    }

    static boolean registeredBlockEntity(String id) {
        return MinecraftRegistryHolder.INSTANCE.registeredBlockEntity(id);
    }

    /**
     * Takes the summary from inspectCitiesPart with the given range and total size, and decodes
     * under the maximum quota. Unlike decodeExternal, it repairs the tag in place before
     * validation, dropping bed NBT and rewriting block-entity coordinates, and returns that same
     * tag.
     */
    public static CompoundTag decodeCitiesExternal(byte[] bytes, int start, int end,
                                                   int totalSize) throws IOException {
        StructureTemplateNbt.Summary summary =
                StructureTemplateNbt.inspectCitiesPart(bytes, start, end, totalSize);
        CompoundTag decoded = Catalog211Remap.convertStructure(Port211.readCompressed(
                new ByteArrayInputStream(bytes), B7Alt.nbtAccounter(EXTERNAL_NBT_QUOTA)));
        // When no bed block entity is registered, coordinate-only bed NBT on a
        // plain bed block is dropped instead of being rejected.
        ListTag palette = B7Alt.getListOrEmpty(decoded, "palette");
        ListTag blocks = B7Alt.getListOrEmpty(decoded, "blocks");
        // True when a minecraft:bed block-entity type exists; bed NBT is then kept and validated
        // like any other block entity.
        boolean explicitBedPolicy = registeredBlockEntity("minecraft:bed");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.m_128728_(i);
            Optional<CompoundTag> nbtOpt = B7Alt.getCompoundOpt(block, "nbt");
            if (nbtOpt.isEmpty()) continue;
            CompoundTag nbt = nbtOpt.get();
            if (!explicitBedPolicy && "minecraft:bed".equals(B7Alt.getStringOr(nbt, "id", ""))
                    && nbt.m_128431_().stream().allMatch(BED_COORDINATE_KEYS::contains)) {
                // The palette entry is found through the block's state index, and only ids in the
                // minecraft namespace are resolved.
                ResourceLocation blockId = ResourceLocation.m_135820_(B7Alt.getStringOr(
                        palette.m_128728_(B7Alt.getIntOr(block, "state", -1)), "Name", ""));
                Block bedBlock = blockId != null
                        && "minecraft".equals(blockId.m_135827_())
                        ? BuiltInRegistries.f_256975_.m_6612_(blockId).orElse(null)
                        : null;
                // Only a plain bed block loses its NBT. The continue skips the coordinate rewrite
                // because the tag is gone.
                if (bedBlock instanceof BedBlock && !(bedBlock instanceof EntityBlock)) {
                    B7Alt.remove(block, "nbt");
                    continue;
                }
            }
            // Block entity coordinates are rewritten from the entry's position;
            // a missing position yields -1.
            if (nbt.m_128441_("x")) {
                ListTag pos = B7Alt.getListOrEmpty(block, "pos");
                nbt.m_128405_("x", B7Alt.getIntOr(pos, 0, -1));
                nbt.m_128405_("y", B7Alt.getIntOr(pos, 1, -1));
                nbt.m_128405_("z", B7Alt.getIntOr(pos, 2, -1));
            }
        }
        // Empty palette and block lists are allowed only on this path, because allowEmptyTemplate
        // comes from the lists read above. Bed stripping removes only nbt, not entries, so it
        // never changes that emptiness.
        requireRegisteredExternalIds(validateDecoded(decoded,
                ResourceLocation.fromNamespaceAndPath("b7_settlements",
                        "external_mission_reset"), MinecraftRegistryHolder.INSTANCE,
                summary, palette.isEmpty() && blocks.isEmpty()));
        return decoded;
    }

    /**
     * Checks against the Minecraft registry whichever view validated the tag. The first missing id
     * throws, and a result with empty id sets passes.
     */
    private static void requireRegisteredExternalIds(Dimensions dims) throws IOException {
        for (String blockId : dims.paletteBlockIds()) {
            if (!RuntimeStructureNbtValidator.registeredBlock(blockId)) {
                throw new IOException("Missing external template block: " + blockId);
            }
        }
        for (String blockEntityId : dims.blockEntityTypeIds()) {
            if (!RuntimeStructureNbtValidator.registeredBlockEntity(blockEntityId)) {
                throw new IOException("Missing external template block entity: " + blockEntityId);
            }
        }
    }

    private static Dimensions validateDecoded(CompoundTag tag, ResourceLocation id,
                                              RegistryView reg,
                                              StructureTemplateNbt.Summary summary,
                                              boolean allowEmptyTemplate)
            throws IOException {
        // The size must be a three-element list of positive ints. A missing element defaults to 0,
        // so it fails, as does a list such as [16, 0, 16].
        ListTag size = B7Alt.getListOrEmpty(tag, "size");
        if (size.size() != 3 || B7Alt.getIntOr(size, 0, 0) <= 0
                || B7Alt.getIntOr(size, 1, 0) <= 0
                || B7Alt.getIntOr(size, 2, 0) <= 0) {
            throw new IOException(id + " has an invalid structure size");
        }
        int width = B7Alt.getIntOr(size, 0, 0);
        int height = B7Alt.getIntOr(size, 1, 0);
        int depth = B7Alt.getIntOr(size, 2, 0);
        // The decoded size must equal the summary's; for example, decoded 16×8×16 against a
        // summary of 16×8×15 throws.
        if (width != summary.dimensions().width()
                || height != summary.dimensions().height()
                || depth != summary.dimensions().depth()) {
            throw new IOException(id + " summary and decoded dimensions disagree");
        }
        ListTag palette = B7Alt.getListOrEmpty(tag, "palette");
        ListTag blocks = B7Alt.getListOrEmpty(tag, "blocks");
        // Only the cities path passes true. With both lists empty the result carries no ids, so
        // requireRegisteredExternalIds has nothing to check.
        if (allowEmptyTemplate && palette.isEmpty() && blocks.isEmpty()) {
            return new Dimensions(width, height, depth, Set.of(), Set.of());
        }
        if (palette.isEmpty() || blocks.isEmpty()) {
            throw new IOException(id + " must have a non-empty palette and block list");
        }
        // paletteIds deduplicates ids for the result, while paletteNames and paletteRegistered
        // keep one slot per palette index so a block's state can index them.
        Set<String> paletteIds = new LinkedHashSet<>();
        List<String> paletteNames = new ArrayList<>(palette.size());
        List<Boolean> paletteRegistered = new ArrayList<>(palette.size());
        for (int i = 0; i < palette.size(); i++) {
            CompoundTag entry = palette.m_128728_(i);
            String blockId = B7Alt.getStringOr(entry, "Name", "");
            ResourceLocation blockLocation = ResourceLocation.m_135820_(blockId);
            if (blockLocation == null) {
                throw new IOException(id + " has invalid palette block ID " + blockId);
            }
            if (blockLocation.m_135827_().contains("studio")
                    || FORBIDDEN_BLOCKS.contains(blockId)) {
                throw new IOException(id + " contains forbidden runtime block " + blockId);
            }
            paletteIds.add(blockId);
            paletteNames.add(blockId);
            boolean registeredBlock = reg.registeredBlock(blockId);
            paletteRegistered.add(registeredBlock);
            validateProperties(id, i, entry, blockId, registeredBlock, reg);
        }
        Set<String> blockEntityIds = new LinkedHashSet<>();
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag entry = blocks.m_128728_(i);
            int state = B7Alt.getIntOr(entry, "state", -1);
            ListTag pos = B7Alt.getListOrEmpty(entry, "pos");
            // The state must index the palette, and the position must lie within the declared
            // size. A missing state or coordinate defaults to -1 and fails; with width 16, x = 16
            // also throws.
            if (state < 0 || state >= palette.size() || pos.size() != 3
                    || !inside(B7Alt.getIntOr(pos, 0, -1), width)
                    || !inside(B7Alt.getIntOr(pos, 1, -1), height)
                    || !inside(B7Alt.getIntOr(pos, 2, -1), depth)) {
                throw new IOException(id + " has invalid block entry " + i);
            }
            Optional<CompoundTag> nbtOpt = B7Alt.getCompoundOpt(entry, "nbt");
            if (nbtOpt.isPresent()) {
                // A block-entity tag must name a parseable id. The id is collected even if
                // unregistered, which leaves that rejection to the decode methods.
                Optional<String> iso = B7Alt.getStringOpt(nbtOpt.get(), "id");
                if (iso.isEmpty()) {
                    throw new IOException(id + " has invalid block entity ID at block "
                            + i);
                }
                String blockEntityId = iso.get();
                if (ResourceLocation.m_135820_(blockEntityId) == null) {
                    throw new IOException(id + " has invalid block entity ID "
                            + blockEntityId);
                }
                blockEntityIds.add(blockEntityId);
                // Compatibility is checked only when both the block-entity type and the palette
                // block are registered; unknown ids cannot be judged by the registry.
                if (reg.registeredBlockEntity(blockEntityId)
                        && paletteRegistered.get(state) && !reg.blockEntitySupports(
                                blockEntityId, paletteNames.get(state))) {
                    throw new IOException(id + " places block entity " + blockEntityId
                            + " on incompatible block " + paletteNames.get(state)
                            + " at block " + i);
                }
            }
        }
        // Set.copyOf hands the caller unmodifiable sets.
        return new Dimensions(width, height, depth,
                Set.copyOf(paletteIds), Set.copyOf(blockEntityIds));
    }

    /**
     * Holds the size plus the distinct palette block ids and block-entity ids found, which
     * requireRegisteredExternalIds reads.
     */
    record Dimensions(int width, int height, int depth, Set<String> paletteBlockIds,
                      Set<String> blockEntityTypeIds) {}
}
