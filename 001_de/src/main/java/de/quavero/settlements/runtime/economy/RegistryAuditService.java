/*
 * Checks, once the server has started, whether the trader catalog pinned for the level from
 * server.m_129783_() names registered items, and logs the result. serverStarted reads the runtime
 * catalog bundle and tests the currency and each active entry through registered. It then logs an
 * error, a warning and a summary line; nothing is changed or disabled here.
 */
package de.quavero.settlements.runtime.economy;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * On server start, checks the pinned trader catalog against the item registry: the currency and
 * every active entry must name a registered item. Missing items are logged (they cannot be
 * stocked or sold).
 */
public final class RegistryAuditService {
    private static final Logger LOGGER = LogUtils.getLogger();

    public void serverStarted(MinecraftServer server) {
        DtcRuntimeCatalogBundle bundle = RuntimeCatalogContexts.get().require(server.m_129783_());
        TraderCatalog.Snapshot catalog = bundle.traderCatalog();
        // Computed even when trading is disabled, but only reported when tradingEnabled is true.
        boolean currency = registered(catalog.currencyId());
        List<String> missing = new ArrayList<>();
        for (TraderCatalogEntry entry : catalog.entriesById().values()) {
            // Inactive entries are never reported, even when their item is unregistered.
            if (entry.active() && !registered(entry.item())) missing.add(entry.item());
        }
        if (catalog.tradingEnabled() && !currency) {
            LOGGER.error("Trader currency {} is not a registered item; trading stays unavailable", catalog.currencyId());
        }
        if (!missing.isEmpty()) {
            LOGGER.warn("{} active trader catalog items are not registered and cannot be traded: {}", missing.size(), missing);
        }
        LOGGER.info("Trader registry audit: catalog generation {}, {} entries, {} missing items",
                catalog.generation(), catalog.entriesById().size(), missing.size());
    }

    private static boolean registered(String itemId) {
        // A null id counts as unregistered; otherwise registered means the registry lookup
        // returned a present value.
        ResourceLocation id = itemId == null ? null : ResourceLocation.m_135820_(itemId);
        return id != null && BuiltInRegistries.f_257033_.m_6612_(id).isPresent();
    }
}
