/*
 * Loads the required loot object profile JSON on each resource reload, checks it against the
 * blocks and mods that are actually installed, and only then swaps it into the shared
 * LootObjectProfileCatalog. The first overridden step reads and parses the single RESOURCE file,
 * and the reload framework hands the resulting Document to the second step, which verifies and
 * installs it. Every failure along the way, from a missing file to a registry mismatch, is raised
 * as JsonParseException. Tracked namespaces whose mod is not loaded only produce a warning.
 */
package de.quavero.settlements.runtime.loot;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.compat.RegistryCompatibilityContract;
import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

public final class LootObjectProfileReloadListener extends SimplePreparableReloadListener<LootObjectProfileCatalog.Document> {

    public static final ResourceLocation LISTENER_ID = DtcSettlements.id("loot_object_profiles");
    /**
     * Only this one location is read; no directory of profile files is scanned.
     */
    public static final ResourceLocation RESOURCE =
            DtcSettlements.id("loot/object_profiles.json");

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Looks up the resource and deserializes it with DtcJson; SimplePreparableReloadListener
     * passes the returned Document into m_5787_. A missing resource throws at once, and read
     * errors or any RuntimeException from parsing are wrapped, so the reload only ever sees
     * JsonParseException.
     */
    @Override
    protected LootObjectProfileCatalog.Document m_5944_(
            ResourceManager resourceManager,
            ProfilerFiller profilerFiller
    ) {
        var resource = resourceManager.m_213713_(RESOURCE)
                .orElseThrow(() -> new JsonParseException(
                        "Missing required DTC loot object profiles " + RESOURCE));
        // Try-with-resources closes the reader even when reading or parsing fails.
        try (Reader reader = resource.m_215508_()) {
            return DtcJson.fromJson(
                    readerToString(reader),
                    LootObjectProfileCatalog.Document.class
            );
        } catch (IOException | RuntimeException exception) {
            throw new JsonParseException("Cannot load DTC loot object profiles", exception);
        }
    }

    /**
     * Verification runs before replace, so an incompatible document throws before replace is
     * called and the catalog keeps whatever it held before.
     */
    @Override
    protected void m_5787_(
            LootObjectProfileCatalog.Document document,
            ResourceManager resourceManager,
            ProfilerFiller profilerFiller
    ) {
        verifyLoadedRegistryContract(document);
        LootObjectProfileCatalog.Snapshot snapshot =
                LootObjectProfileCatalog.get().replace(document);
        LOGGER.info(
                "Loaded dynamically compatible DTC object profiles: {} exact objects, {} vehicle pairs, {} unclassified, {} excluded, generation={}",
                snapshot.objects().size(),
                snapshot.vehicleGroups().size(),
                snapshot.unclassifiedIds().size(),
                snapshot.excludedIds().size(),
                snapshot.generation()
        );
    }

    /**
     * Builds one requirement per object and two per vehicle group, so 3 objects and 2 groups give
     * 7 requirements. Null lists in the document count as empty.
     */
    private static void verifyLoadedRegistryContract(
            LootObjectProfileCatalog.Document document
    ) {
        List<RegistryCompatibilityContract.Requirement> requirements = new ArrayList<>();
        for (LootObjectProfileCatalog.ObjectProfile object : safe(document.objects())) {
            requirements.add(new RegistryCompatibilityContract.Requirement(
                    object.registryId(),
                    expectation(object.blockEntityRule())
            ));
        }
        // Both blocks of a vehicle pair are required to have no block entity, whatever rule the
        // objects use.
        for (LootObjectProfileCatalog.VehicleGroup group : safe(document.vehicleGroups())) {
            requirements.add(new RegistryCompatibilityContract.Requirement(
                    group.primaryRegistryId(),
                    RegistryCompatibilityContract.BlockEntityExpectation.REQUIRE_ABSENT
            ));
            requirements.add(new RegistryCompatibilityContract.Requirement(
                    group.secondaryRegistryId(),
                    RegistryCompatibilityContract.BlockEntityExpectation.REQUIRE_ABSENT
            ));
        }
        RegistryCompatibilityContract.Verification verification;
        try {
            // The two callbacks let verify ask whether a mod is loaded and what is installed under
            // a block id.
            verification = RegistryCompatibilityContract.verify(
                    safe(document.trackedNamespaces()),
                    requirements,
                    ModList.get()::isLoaded,
                    LootObjectProfileReloadListener::inspectBlock
            );
        } catch (RuntimeException exception) {
            throw new JsonParseException(
                    "Invalid DTC dynamic registry contract",
                    exception
            );
        }

        if (!verification.compatible()) {
            throw new JsonParseException(
                    "Loaded mod registry is incompatible with the DTC object contract: "
                            + verification.incompatibilityMessage()
            );
        }

        // Failure has already been ruled out here, so this loop only reports: unloaded namespaces
        // are skipped with a warning, and loaded ones are logged with their version.
        verification.namespaces().values().forEach(namespace -> {
            if (!namespace.loaded()) {
                LOGGER.warn(
                        "Optional DTC object namespace is not loaded and will remain unusable: {}",
                        namespace.namespace()
                );
                return;
            }
            // Falls back to "unknown" when no mod container matches the namespace.
            String version = ModList.get()
                    .getModContainerById(namespace.namespace())
                    .map(mod -> mod.getModInfo().getVersion().toString())
                    .orElse("unknown");
            LOGGER.info(
                    "Accepted dynamically compatible mod version: {} version={} requiredBlocks={}",
                    namespace.namespace(),
                    version,
                    namespace.requiredBlockCount()
            );
        });
    }

    /**
     * Reports whether the id exists in the block registry and, if so, whether the block implements
     * EntityBlock. Ids that are not found map to InstalledBlock.missing().
     */
    private static RegistryCompatibilityContract.InstalledBlock inspectBlock(String id) {
        return BuiltInRegistries.f_256975_.m_6612_(ResourceLocation.parse(id))
                .map(block -> new RegistryCompatibilityContract.InstalledBlock(
                        true,
                        block instanceof EntityBlock
                ))
                .orElseGet(RegistryCompatibilityContract.InstalledBlock::missing);
    }

    /**
     * Maps each BlockEntityRule constant to the same-named expectation. The switch expression has
     * no default, so a new BlockEntityRule constant stops this from compiling until it is handled
     * here.
     */
    private static RegistryCompatibilityContract.BlockEntityExpectation expectation(
            LootObjectProfileCatalog.BlockEntityRule rule
    ) {
        return switch (rule) {
            case REQUIRE_ABSENT ->
                    RegistryCompatibilityContract.BlockEntityExpectation.REQUIRE_ABSENT;
            case REQUIRE_PRESENT_NATIVE ->
                    RegistryCompatibilityContract.BlockEntityExpectation.REQUIRE_PRESENT_NATIVE;
        };
    }

    /**
     * Turns a null list into an immutable empty list and returns any other list unchanged.
     */
    private static <T> List<T> safe(List<T> values) {
        return values == null ? List.of() : values;
    }

    /**
     * Reads the reader in 8192-char chunks until read returns -1 at end of stream.
     */
    private static String readerToString(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        int count;
        while ((count = reader.read(buffer)) >= 0) {
            text.append(buffer, 0, count);
        }
        return text.toString();
    }
}
