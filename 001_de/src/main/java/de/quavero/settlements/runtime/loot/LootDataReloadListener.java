/*
 * Reads two fixed JSON resources during a reload and parses them into Documents. It then hands
 * them to LootDataCatalog.replace, which validates them and publishes a new generation. m_5944_
 * produces the documents and m_5787_ receives them, following SimplePreparableReloadListener's two
 * phases. A missing resource, an unreadable stream or bad JSON each surface as JsonParseException,
 * so the apply phase never runs.
 */
package de.quavero.settlements.runtime.loot;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Loads the verified loot catalog and profile resources on reload and publishes a validated snapshot;
 * missing or malformed resources fail the reload.
 */
public final class LootDataReloadListener extends SimplePreparableReloadListener<LootDataParser.Documents> {
    public static final ResourceLocation LISTENER_ID = ResourceLocation.fromNamespaceAndPath(
            "b7_settlements", "verified_loot_data");
    public static final ResourceLocation CATALOG_RESOURCE = ResourceLocation.fromNamespaceAndPath(
            "b7_settlements", "loot_catalog/verified_loot_catalog.json");
    public static final ResourceLocation PROFILES_RESOURCE = ResourceLocation.fromNamespaceAndPath(
            "b7_settlements", "loot_profile/loot_class_profiles.json");

    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected LootDataParser.Documents m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
        // Both lookups run before any reader is opened, so a missing second resource fails before
        // the first is read.
        Resource catalog = required(resourceManager, CATALOG_RESOURCE);
        Resource profiles = required(resourceManager, PROFILES_RESOURCE);
        // try-with-resources closes both readers, including the first one when opening the second
        // throws.
        try (Reader catalogReader = catalog.m_215508_();
             Reader profilesReader = profiles.m_215508_()) {
            return LootDataParser.parse(catalogReader, profilesReader);
        } catch (IOException | RuntimeException exception) {
            throw new JsonParseException("Cannot load verified DTC loot resources", exception);
        }
    }

    @Override
    protected void m_5787_(LootDataParser.Documents documents, ResourceManager resourceManager, ProfilerFiller profiler) {
        // The registry view accepts an id string only when it parses as a resource location and is
        // present in the built-in registry f_257033_. A null parse result counts as absent.
        LootDataSnapshot snapshot = LootDataCatalog.get().replace(documents,
                id -> {
                    ResourceLocation parsed = ResourceLocation.m_135820_(id);
                    return parsed != null && BuiltInRegistries.f_257033_.m_6612_(parsed).isPresent();
                });
        LOGGER.info("Loaded verified DTC loot snapshot: {} active entries, {} profiles, currency={} (available={}), generation={}",
                snapshot.entriesById().size(),
                snapshot.profilesByClass().size(), snapshot.currencyRegistryId(), snapshot.currencyAvailable(),
                snapshot.generation());
    }

    private static Resource required(ResourceManager resourceManager, ResourceLocation location) {
        return resourceManager.m_213713_(location)
                .orElseThrow(() -> new JsonParseException("Missing required DTC loot resource " + location));
    }
}
