package com.ixnovik.cities.compat.lostcities;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixnovik.cities.city.terrace.execution.TerraceRoots;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePayloadPlan;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import mcjty.lostcities.worldgen.lost.regassets.PaletteRE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Resolves the palette of one projected native floor into one entry per source character, the
 * same way the Lost Cities driver resolves the characters of a part: a blank is hard air, any
 * other character takes the block of the part's palette (the last palette entry naming it wins),
 * and a character without a known block is left unwritten. A palette entry whose {@code info}
 * marks it as a torch is a light source that Lost Cities re-places after the flush (LIGHT_UPDATE);
 * a {@code loot} or {@code mob} info names the block entity the driver writes with it. A point-of-interest
 * block is flushed as a dirt placeholder that its post-todo replaces (POI_RESTORE).
 */
public final class DtcNativePaletteResolver {
    /**
     * Part of every resolved-floor root, so changing it changes every root.
     */
    public static final String SCHEMA = "dtc-cities:native-palette-resolution:v1";

    private DtcNativePaletteResolver() {
    }

    /** The Lost Cities post-todo a native cell needs once the flushed chunk exists. */
    public enum Helper {
        /** Plain cell; nothing runs after the flush. */
        NONE,
        /** The flush writes a dirt placeholder; the post-todo restores the POI block (flags 260). */
        POI_RESTORE,
        /** The flush writes the light source; the post-todo writes air, then the source again (flags 2). */
        LIGHT_UPDATE
    }

    /** Resolve every character of the call's source floor through the given palette. */
    public static ResolvedFloor resolve(TerracedNativePayloadPlan.PartCall call, PaletteRE palette) {
        Objects.requireNonNull(call, "projected native floor");
        Objects.requireNonNull(palette, "native palette");
        // The same entries, in the same order, as the driver reads them; a later entry for a
        // character replaces an earlier one.
        Map<Character, BlockState> states = new TreeMap<>();
        for (String[] entry : palette.entries()) {
            if (entry[0].isEmpty()) continue;
            ResourceLocation id = ResourceLocation.m_135820_(entry[1]);
            if (id == null || !BuiltInRegistries.f_256975_.m_7804_(id)) continue;
            states.put(entry[0].charAt(0), BuiltInRegistries.f_256975_.m_7745_(id).m_49966_());
        }
        Map<Character, JsonObject> infos = new TreeMap<>();
        JsonObject json = palette.json();
        if (json.has("palette") && json.get("palette").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("palette")) {
                if (!element.isJsonObject()) continue;
                JsonObject entry = element.getAsJsonObject();
                if (!entry.has("char") || entry.get("char").getAsString().isEmpty()) continue;
                char character = entry.get("char").getAsString().charAt(0);
                if (entry.has("info") && entry.get("info").isJsonObject()) {
                    infos.put(character, entry.getAsJsonObject("info"));
                } else {
                    infos.remove(character);
                }
            }
        }
        Map<Character, ResolvedEntry> entries = new TreeMap<>();
        for (String row : call.sourceFloor().rows()) {
            for (int i = 0; i < row.length(); i++) {
                char character = row.charAt(i);
                if (entries.containsKey(character)) continue;
                entries.put(character, character == ' '
                        ? ResolvedEntry.hardAir(call.hardAirMode())
                        : ResolvedEntry.of(character, states.get(character), infos.get(character)));
            }
        }
        return new ResolvedFloor(call, String.valueOf(palette.getRegistryName() == null
                ? call.paletteId() : palette.getRegistryName()), entries);
    }

    /** One resolved palette character. */
    public static final class ResolvedEntry {
        private final char character;
        private final BlockState finalState;
        private final BlockState flushedState;
        private final Helper helper;
        private final boolean hardAir;
        private final CompoundTag blockEntityTemplate;

        private ResolvedEntry(char character, BlockState finalState, BlockState flushedState, Helper helper,
                boolean hardAir, CompoundTag blockEntityTemplate) {
            this.character = character;
            this.finalState = finalState;
            this.flushedState = flushedState;
            this.helper = helper;
            this.hardAir = hardAir;
            this.blockEntityTemplate = blockEntityTemplate;
        }

        /** A blank: air in AIR and WATERLEVEL mode (above the ground level), nothing in VOID mode. */
        private static ResolvedEntry hardAir(TerracedNativePayloadPlan.HardAirMode mode) {
            BlockState air = mode == TerracedNativePayloadPlan.HardAirMode.VOID ? null : Blocks.f_50016_.m_49966_();
            return new ResolvedEntry(' ', air, air, Helper.NONE, true, null);
        }

        private static ResolvedEntry of(char character, BlockState state, JsonObject info) {
            if (state == null) {
                // The driver skips a character its palette does not name.
                return new ResolvedEntry(character, null, null, Helper.NONE, false, null);
            }
            Helper helper = PoiTypes.m_218075_(state).isPresent() ? Helper.POI_RESTORE : Helper.NONE;
            CompoundTag template = null;
            if (info != null) {
                if (info.has("torch") && info.get("torch").isJsonPrimitive() && info.get("torch").getAsBoolean()) {
                    require(!state.m_60795_() && state.m_60791_() > 0,
                            "Native torch entry '" + character + "' is not a light source");
                    helper = Helper.LIGHT_UPDATE;
                }
                if (state.m_155947_()) {
                    template = new CompoundTag();
                    if (info.has("loot") && info.get("loot").isJsonPrimitive()) {
                        template.m_128359_("LootTable", info.get("loot").getAsString());
                    }
                    if (info.has("mob") && info.get("mob").isJsonPrimitive()) {
                        // A spawner's entity, in the block entity's SpawnData form.
                        CompoundTag entity = new CompoundTag();
                        entity.m_128359_("id", info.get("mob").getAsString());
                        CompoundTag spawnData = new CompoundTag();
                        spawnData.m_128365_("entity", entity);
                        template.m_128365_("SpawnData", spawnData);
                    }
                }
            }
            if (template == null && state.m_155947_()) {
                template = new CompoundTag();
            }
            return new ResolvedEntry(character, state, state, helper, false, template);
        }

        /** The state the cell holds once the chunk and its post-todos are complete; empty if unwritten. */
        public Optional<BlockState> finalState() { return Optional.ofNullable(finalState); }

        /** The state the driver's flush writes (the placeholder for a POI cell); empty if unwritten. */
        public Optional<BlockState> flushedState() {
            return helper == Helper.POI_RESTORE && finalState != null
                    ? Optional.of(Blocks.f_50493_.m_49966_()) : Optional.ofNullable(flushedState);
        }

        public Helper helper() { return helper; }

        /** True for a blank, whose write also depends on the hard-air mode and the ground level. */
        public boolean hardAir() { return hardAir; }

        public boolean writesBlockEntity() { return blockEntityTemplate != null; }

        /** The block entity the cell gets at this world position, with its coordinates. */
        public Optional<CompoundTag> expectedBlockEntityTag(BlockPos position) {
            Objects.requireNonNull(position, "native block entity position");
            if (blockEntityTemplate == null) return Optional.empty();
            CompoundTag tag = blockEntityTemplate.m_6426_();
            tag.m_128405_("x", position.m_123341_());
            tag.m_128405_("y", position.m_123342_());
            tag.m_128405_("z", position.m_123343_());
            return Optional.of(tag);
        }

        private void hash(TerraceRoots root) {
            root.number(character);
            root.text(finalState == null ? "" : finalState.toString());
            root.text(flushedState().map(Object::toString).orElse(""));
            root.text(helper.name());
            root.number(hardAir ? 1 : 0);
            root.text(blockEntityTemplate == null ? "" : blockEntityTemplate.toString());
        }
    }

    /** The resolved entries of every character used by one projected floor. */
    public static final class ResolvedFloor {
        private final TerracedNativePayloadPlan.PartCall call;
        private final String paletteId;
        private final Map<Character, ResolvedEntry> entries;
        private final String rootSha256;

        private ResolvedFloor(TerracedNativePayloadPlan.PartCall call, String paletteId,
                Map<Character, ResolvedEntry> entries) {
            this.call = call;
            this.paletteId = paletteId;
            this.entries = Collections.unmodifiableMap(new TreeMap<>(entries));
            TerraceRoots root = TerraceRoots.of(SCHEMA);
            root.text(call.payloadPlanRootSha256());
            root.number(call.chunk().x());
            root.number(call.chunk().z());
            root.number(call.floor());
            root.number(call.worldOffsetY());
            root.number(call.worldMaximumY());
            root.text(call.partId());
            root.text(call.paletteId());
            root.text(paletteId);
            root.text(call.hardAirMode().name());
            root.number(this.entries.size());
            for (ResolvedEntry entry : this.entries.values()) {
                entry.hash(root);
            }
            this.rootSha256 = root.finish();
        }

        public TerracedNativePayloadPlan.PartCall call() { return call; }

        /** Id of the palette the entries were read from. */
        public String paletteId() { return paletteId; }

        /** Entries by source character, for every character the source floor uses. */
        public Map<Character, ResolvedEntry> entries() { return entries; }

        /** The entry of a character, which the source floor must use. */
        public ResolvedEntry entry(char character) {
            ResolvedEntry entry = entries.get(character);
            require(entry != null, "Resolved native floor lacks source character '" + character + "'");
            return entry;
        }

        public String rootSha256() { return rootSha256; }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
