// Stand-in for the b7_power mod's main class (outside code that cannot be had here): runs its site planner over the
// capitals and the corridor network b7_roads binds to the server.
package de.ixvenia.b7power;

import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.ixnovik.roadnetwork.corridor.CorridorLifecycle;
import com.ixnovik.roadnetwork.corridor.CorridorNetwork;
import com.mojang.logging.LogUtils;

import de.ixvenia.b7power.site.SitePlanner;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/** b7_power: once the server has started, plans a power plant site for each capital off the road network. */
@Mod(B7Power.MODID)
public final class B7Power {
    public static final String MODID = "b7_power";
    private static final Logger LOGGER = LogUtils.getLogger();

    public B7Power() {
        MinecraftForge.EVENT_BUS.addListener(B7Power::onServerStarted);
    }

    /** b7_roads binds its network when the server is about to start; a world without one gets no sites. */
    private static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        Optional<CorridorNetwork> network = CorridorLifecycle.boundNetwork(server);
        Optional<RoadCorridorContracts.PlanningContext> context = network.isPresent()
                ? RoadCorridorContracts.planningContext(server) : Optional.empty();
        if (context.isEmpty()) {
            LOGGER.info("b7_power: no road corridor network on this server; no power plant sites planned");
            return;
        }
        List<RoadCorridorContracts.Capital> capitals = context.get().capitals();
        List<SitePlanner.Planned> sites = new SitePlanner(network.get(), context.get().terrain()).plan(capitals);
        for (SitePlanner.Planned site : sites) {
            LOGGER.info("b7_power: power plant site for {} off its {} exit: x {}..{} z {}..{}, floor {}",
                    site.cityId(), site.exitId(), site.minX(), site.maxX(), site.minZ(), site.maxZ(), site.floorY());
        }
        LOGGER.info("b7_power: {} of {} capitals got a power plant site", sites.size(), capitals.size());
    }
}
