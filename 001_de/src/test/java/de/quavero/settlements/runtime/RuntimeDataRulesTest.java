/*
 * Checks the rules each settlements reload listener applies to its data files by overriding or
 * adding files on top of the mod's own data. One test goes through a full server start with the
 * file in the world's datapacks folder, so the real startup reload and load generation see it. The
 * others call reload, which builds a temporary pack over the mod pack and runs a single listener
 * to completion on the calling thread. modFile supplies the mod's real file, so each test changes
 * one field at a time. A rejected file surfaces as a CompletionException, whose whole cause chain
 * message() flattens for the assertions.
 */
package de.quavero.settlements.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.OnHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetReloadListener;
import de.quavero.settlements.runtime.economy.TraderCatalog;
import de.quavero.settlements.runtime.economy.TraderCatalogReloadListener;
import de.quavero.settlements.runtime.loot.DeterministicLootGenerator;
import de.quavero.settlements.runtime.loot.LootClass;
import de.quavero.settlements.runtime.loot.LootDataCatalog;
import de.quavero.settlements.runtime.loot.LootDataReloadListener;
import de.quavero.settlements.runtime.loot.LootDataSnapshot;
import de.quavero.settlements.runtime.loot.LootObjectProfileReloadListener;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.host.Host;
import net.minecraftforge.resource.ResourcePackLoader;
import org.junit.jupiter.api.Test;

/**
 * The rules the settlements' reload listeners hold their data files to. A data pack on top of the mod's own data
 * overrides or adds a file; the listener runs over both as a data reload does. A declaration error fails the
 * reload; a broken structure payload only blocks materialization, and the load generation then gets no epoch.
 */
class RuntimeDataRulesTest {
    /**
     * The canonical ID b7_settlements:haus2 comes from this file's path, which the ID-mismatch
     * test relies on by placing the same text under another name.
     */
    private static final String HOUSE = "data/b7_settlements/building/haus2.json";

    @Test
    void aContentHashThatDoesNotMatchBlocksMaterializationAndTheEpoch() {
        OnHost.run(getClass(), "aContentHashThatDoesNotMatchBlocksMaterializationAndTheEpochOnHost");
    }

    static void aContentHashThatDoesNotMatchBlocksMaterializationAndTheEpochOnHost() throws IOException {
        // Starting from the mod's own file means only the declared content_hash differs from a
        // file that loads.
        JsonObject house = JsonParser.parseString(modFile(HOUSE)).getAsJsonObject();
        house.addProperty("content_hash", "0".repeat(64));
        // The override goes through the world's datapacks folder, so startup both reads it and
        // attempts the load generation.
        Server server = Server.start(null, Map.of(HOUSE, house.toString()));
        try {
            RuntimeAssetCatalog.Snapshot assets = RuntimeAssetCatalog.get().analysisSnapshot();
            // the definition stays readable, materialization is blocked with the reason
            assertTrue(assets.buildingDefinitions().containsKey("b7_settlements:haus2"));
            assertFalse(assets.materializationReady());
            // The blocking reason must name the asset and the field, not merely report that
            // materialization is not ready.
            assertTrue(assets.materializationReadiness().blockingReasons().stream()
                    .anyMatch(reason -> reason.startsWith("asset b7_settlements:haus2 content_hash mismatch")),
                    assets.materializationReadiness().blockingReasons().toString());
            // no candidate epoch is handed to the load generation: the legacy epoch is marked unavailable
            Object resources = server.server.game().getServerResources().f_206584_();
            DtcAnalysisEpochStore store = DtcAnalysisEpochStore.get();
            // With materialization blocked, no epoch is staged for the server's resources and no
            // candidate exists.
            assertTrue(store.stagedForPromotion(resources).isEmpty());
            assertTrue(store.state().candidate().isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    void anAssetWhoseIdIsNotItsFileFailsTheReload() {
        OnHost.run(getClass(), "anAssetWhoseIdIsNotItsFileFailsTheReloadOnHost");
    }

    static void anAssetWhoseIdIsNotItsFileFailsTheReloadOnHost() throws IOException {
        // The unchanged haus2 text is written at the haus3 path, so the ID it declares differs
        // from the ID derived from its file name.
        String copy = modFile(HOUSE);
        // join wraps the listener's failure in a CompletionException, so that is the type
        // asserted.
        CompletionException failure = assertThrows(CompletionException.class, () -> reload(
                new RuntimeAssetReloadListener(), Map.of("data/b7_settlements/building/haus3.json", copy)));
        assertTrue(message(failure).contains("declares b7_settlements:haus2 but canonical file ID is b7_settlements:haus3"),
                message(failure));
    }

    @Test
    void theSettlementConfigIsReadAndItsFixedSpacingHeld() {
        OnHost.run(getClass(), "theSettlementConfigIsReadAndItsFixedSpacingHeldOnHost");
    }

    static void theSettlementConfigIsReadAndItsFixedSpacingHeldOnHost() throws IOException {
        String path = "data/b7_settlements/settlement_config/runtime.json";
        JsonObject config = JsonParser.parseString(modFile(path)).getAsJsonObject();
        // A valid change first, to show that the pack's copy overrides the mod's file.
        config.addProperty("active_preset", "SPARSE");
        reload(new RuntimeAssetReloadListener(), Map.of(path, config.toString()));
        assertEquals("SPARSE", RuntimeAssetCatalog.get().analysisSnapshot().worldgenConfiguration().activePreset().name());

        // the base spacing is fixed to the 16 chunks of the structure set
        config.addProperty("base_placement_spacing_chunks", 12);
        CompletionException failure = assertThrows(CompletionException.class,
                () -> reload(new RuntimeAssetReloadListener(), Map.of(path, config.toString())));
        assertTrue(message(failure).contains("base placement spacing must match"), message(failure));
    }

    @Test
    void anObjectProfileMustMatchWhetherTheBlockHasABlockEntity() {
        OnHost.run(getClass(), "anObjectProfileMustMatchWhetherTheBlockHasABlockEntityOnHost");
    }

    static void anObjectProfileMustMatchWhetherTheBlockHasABlockEntityOnHost() throws IOException {
        String profiles = "data/b7_settlements/loot/object_profiles.json";
        JsonObject document = JsonParser.parseString(modFile(profiles)).getAsJsonObject();
        // the composter has no block entity; a profile that requires one does not fit the loaded registry
        document.getAsJsonArray("objects").forEach(object -> {
            // Entries are matched by registry_id, and only the composter's entry is changed.
            if (object.getAsJsonObject().get("registry_id").getAsString().equals("minecraft:composter")) {
                object.getAsJsonObject().addProperty("block_entity_rule", "REQUIRE_PRESENT_NATIVE");
            }
        });
        CompletionException failure = assertThrows(CompletionException.class,
                () -> reload(new LootObjectProfileReloadListener(), Map.of(profiles, document.toString())));
        assertTrue(message(failure).contains("minecraft:composter has no block entity"), message(failure));
        // the unchanged file loads
        reload(new LootObjectProfileReloadListener(), Map.of());
    }

    @Test
    void everyCrateOpeningStaysWithinItsBudgetAndYieldsAStack() {
        OnHost.run(getClass(), "everyCrateOpeningStaysWithinItsBudgetAndYieldsAStackOnHost");
    }

    static void everyCrateOpeningStaysWithinItsBudgetAndYieldsAStackOnHost() throws IOException {
        // An empty override reloads the mod's own loot data, so this test does not depend on what
        // earlier tests loaded into LootDataCatalog.
        reload(new LootDataReloadListener(), Map.of());
        LootDataSnapshot loot = LootDataCatalog.get().analysisSnapshot();
        DeterministicLootGenerator generator = new DeterministicLootGenerator();
        // the smallest mission reward leaves a budget of one: only the cheapest entries fit
        for (int reward : new int[] {0, 10, 40, 200}) {
            for (long seed = 0; seed < 64; seed++) {
                DeterministicLootGenerator.LootResult result =
                        generator.generate(loot, LootClass.WOODEN_CRATE, 1, seed, reward);
                assertFalse(result.stacks().isEmpty(), "reward " + reward + " seed " + seed);
                // Value spent is count times unit value summed over stacks; for example, stacks of
                // 3 and 2 at a unit value of 5 spend 25.
                int spent = result.stacks().stream().mapToInt(stack -> stack.count() * stack.unitReferenceValue()).sum();
                // Going over the budget is tolerated only for a single stack, so one stack worth 5
                // against a budget of 1 passes, while two stacks worth 6 in total fail.
                assertTrue(spent <= result.valueBudget() || result.stacks().size() == 1,
                        "reward " + reward + " seed " + seed + ": " + result);
            }
        }
        // the same seed opens the same crate
        assertEquals(generator.generate(loot, LootClass.WOODEN_CRATE, 1, 7L, 40),
                generator.generate(loot, LootClass.WOODEN_CRATE, 1, 7L, 40));
    }

    @Test
    void moneyInADeskWithAnItemCapStaysWithinTheCap() {
        OnHost.run(getClass(), "moneyInADeskWithAnItemCapStaysWithinTheCapOnHost");
    }

    static void moneyInADeskWithAnItemCapStaysWithinTheCapOnHost() throws IOException {
        String path = "data/b7_settlements/loot_profile/loot_class_profiles.json";
        // The mod's own class profiles are edited, so every profile except the desk stays as
        // shipped.
        JsonObject document = JsonParser.parseString(modFile(path)).getAsJsonObject();
        // the desk may hold money; a pack caps its items at four, as other profiles are capped
        document.getAsJsonArray("profiles").forEach(profile -> {
            // Only the desk's selectionRules gets the cap; the other profiles are left as they
            // are.
            if (profile.getAsJsonObject().get("id").getAsString().equals("desk")) {
                profile.getAsJsonObject().getAsJsonObject("selectionRules").addProperty("maxTotalItems", 4);
            }
        });
        reload(new LootDataReloadListener(), Map.of(path, document.toString()));
        try {
            LootDataSnapshot loot = LootDataCatalog.get().analysisSnapshot();
            DeterministicLootGenerator generator = new DeterministicLootGenerator();
            // a mission reward of 400 lets the money roll reach 20 units
            for (long seed = 0; seed < 64; seed++) {
                DeterministicLootGenerator.LootResult result = generator.generate(loot, LootClass.DESK, 1, seed, 400);
                // The cap counts items, not stacks: stacks of 3 and 2 make 5 and fail the cap of
                // 4.
                assertTrue(result.stacks().stream().mapToInt(stack -> stack.count()).sum() <= 4,
                        "seed " + seed + ": " + result);
            }
        } finally {
            // the mod's own profiles again for the tests after this one
            reload(new LootDataReloadListener(), Map.of());
        }
    }

    @Test
    void traderCatalogEntriesThatBreakARuleAreSkippedWithTheirReason() {
        OnHost.run(getClass(), "traderCatalogEntriesThatBreakARuleAreSkippedWithTheirReasonOnHost");
    }

    static void traderCatalogEntriesThatBreakARuleAreSkippedWithTheirReasonOnHost() throws IOException {
        // Five entries, each built to test one rule: the apple is valid, the paper's top tier is
        // 7, the coal is both guaranteed and rotating, the stick names b7_core for a minecraft
        // item, and the dollars are the declared currency.
        String extra = """
                {"schemaVersion": 1, "currency": "b7_core:dollars", "currencyExclusive": true, "currencyFallback": null,
                 "entries": [
                  %s, %s, %s, %s, %s
                 ]}
                """.formatted(
                entry("minecraft:apple", "minecraft", 1, 6, true, false, 1, 8),
                entry("minecraft:paper", "minecraft", 1, 7, true, false, 1, 8),
                entry("minecraft:coal", "minecraft", 1, 6, true, true, 1, 8),
                entry("minecraft:stick", "b7_core", 1, 6, false, true, 1, 8),
                entry("b7_core:dollars", "b7_core", 1, 6, true, false, 1, 8));
        // The extra file sits beside the mod's catalog, so the mod's own entries, bread among
        // them, load as well.
        reload(new TraderCatalogReloadListener(), Map.of("data/b7_settlements/trader_catalog/extra.json", extra));
        TraderCatalog.Snapshot catalog = TraderCatalog.get().analysisSnapshot();
        assertTrue(catalog.entriesById().containsKey("minecraft:apple"));
        assertTrue(catalog.entriesById().containsKey("minecraft:bread"));
        // Exact map equality: exactly these four are skipped, each with exactly this reason, and
        // the valid apple is not among them.
        assertEquals(Map.of(
                "minecraft:paper", "tiers outside 1..6",
                "minecraft:coal", "exactly one of guaranteed and rotating",
                "minecraft:stick", "mod id differs from namespace",
                "b7_core:dollars", "currency item"), catalog.skippedEntries());
        // The total counts the mod's own entries plus the apple, so editing the mod's catalog
        // changes this number.
        assertEquals(8, catalog.entriesById().size());
    }

    /**
     * Builds one catalog entry as JSON text; the display name repeats the item ID, and every other
     * field is fixed.
     */
    private static String entry(String item, String modId, int minTier, int maxTier, boolean guaranteed,
            boolean rotating, int minQuantity, int maxQuantity) {
        // The placeholders take the quantities before the two flags, which is not the order of the
        // parameters, so the formatted arguments follow the text rather than the signature.
        return """
                {"item": "%s", "modId": "%s", "displayName": "%s", "category": "food", "minTraderTier": %d,
                 "maxTraderTier": %d, "weight": 1, "buyBasePrice": 5, "sellMultiplier": 0.2, "minQuantity": %d,
                 "maxQuantity": %d, "guaranteed": %b, "rotating": %b, "rarity": "common", "specializations": ["general"],
                 "componentRules": {}, "active": true, "analysis": {"reviewed": true}, "sellPackageSize": null,
                 "sellPackagePrice": null}
                """.formatted(item, modId, item, minTier, maxTier, minQuantity, maxQuantity, guaranteed, rotating);
    }

    /** The mod's own copy of a data file. */
    private static String modFile(String path) throws IOException {
        // The mods must be loaded before the mod's pack can be found.
        loadMods();
        ResourceManager manager = new MultiPackResourceManager(PackType.SERVER_DATA, List.of(modPack()));
        // Strips the data/b7_settlements/ prefix, so building/haus2.json becomes the resource
        // path; a path without that prefix yields a wrong ID.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("b7_settlements",
                path.substring("data/b7_settlements/".length()));
        // orElseThrow fails if the mod pack has no such file; the stream is closed by the try
        // block.
        try (InputStream in = manager.m_213713_(id).orElseThrow().m_215507_()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the listener as a data reload does, over the mod's data and a pack holding the given files. */
    private static void reload(PreparableReloadListener listener, Map<String, String> files) throws IOException {
        loadMods();
        // Each call uses a new folder, so files from an earlier call never carry over.
        Path pack = Files.createTempDirectory("b7-settlements-pack");
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\": {\"pack_format\": 15, \"description\": \"test\"}}");
        for (Map.Entry<String, String> file : files.entrySet()) {
            Path target = pack.resolve(file.getKey());
            Files.createDirectories(target.getParent());
            Files.writeString(target, file.getValue());
        }
        // The test pack comes after the mod pack in the list, so its files take precedence over
        // the mod's files at the same path.
        List<PackResources> packs = List.of(modPack(), new PathPackResources("test", pack, false));
        ResourceManager manager = new MultiPackResourceManager(PackType.SERVER_DATA, packs);
        // Direct executors run the preparation and the apply step on this thread, and join
        // rethrows any failure as a CompletionException.
        SimpleReloadInstance.m_143930_(manager, List.of(listener), Runnable::run, Runnable::run).join();
    }

    /**
     * Fails with NoSuchElementException if the mod's pack is not present.
     */
    private static PackResources modPack() {
        return ResourcePackLoader.getPackFor("b7_settlements").orElseThrow();
    }

    private static void loadMods() throws IOException {
        // the mods write their config files into the game folder: a folder of the test, not the working directory
        if (System.getProperty("fml.gameDir") == null) {
            // Set only when absent, so a game folder set earlier in the same JVM is kept.
            System.setProperty("fml.gameDir", Files.createTempDirectory("b7-settlements-game").toString());
        }
        // The loader's output goes to a buffer that is never read, which keeps it out of the test
        // log.
        Host.loadMods(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
    }

    private static String message(Throwable failure) {
        StringBuilder text = new StringBuilder();
        // Walks the cause chain from the outer exception inward; a null message appears as the
        // text null, followed by the separator.
        for (Throwable t = failure; t != null; t = t.getCause()) {
            text.append(t.getMessage()).append(" / ");
        }
        return text.toString();
    }
}
