/*
 * Reloads the field-loot policy from one required JSON resource. m_5944_ reads the resource and
 * parses it into a Document. The base class passes that Document to m_5787_, which installs it
 * through PhaseFiveLootPolicyCatalog.replace and logs the entry count and generation.
 */
package de.quavero.settlements.runtime.loot;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/** Loads the Phase-5 field-loot policy resource into the policy catalog. */
public final class PhaseFiveLootPolicyReloadListener
        extends SimplePreparableReloadListener<PhaseFiveLootPolicyCatalog.Document> {
    public static final ResourceLocation LISTENER_ID = DtcSettlements.id("phase_five_loot_policy");
    public static final ResourceLocation RESOURCE = DtcSettlements.id("loot/phase_five_loot_policy.json");
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected PhaseFiveLootPolicyCatalog.Document m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        // A missing resource throws here, before the try block, so it is reported with its own
        // message and is not wrapped.
        Resource resource = manager.m_213713_(RESOURCE)
                .orElseThrow(() -> new JsonParseException("Missing required Phase-5 loot policy " + RESOURCE));
        try (Reader reader = resource.m_215508_()) {
            StringBuilder json = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) >= 0) json.append(buffer, 0, read);
            return DtcJson.fromJson(json.toString(), PhaseFiveLootPolicyCatalog.Document.class);
        } catch (IOException | RuntimeException error) {
            throw new JsonParseException("Cannot load Phase-5 loot policy", error);
        }
    }

    @Override
    protected void m_5787_(PhaseFiveLootPolicyCatalog.Document prepared,
                           ResourceManager manager,
                           ProfilerFiller profiler) {
        // A validation failure in replace propagates out of this reload step, and the catalog
        // keeps its previous snapshot.
        PhaseFiveLootPolicyCatalog.Snapshot snapshot = PhaseFiveLootPolicyCatalog.get().replace(prepared);
        LOGGER.info("Loaded {} Phase-5 field-loot policies, generation={}",
                snapshot.byBlockId().size(), snapshot.generation());
    }
}
