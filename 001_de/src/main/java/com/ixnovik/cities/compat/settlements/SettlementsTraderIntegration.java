/*
 * Connects a city's capital layout to an optional trader bridge entirely through reflection, so
 * this class never links to the bridge or plugin classes directly. Every public bind overload
 * funnels into one private bind. That method checks the plugin's enabled flag, picks the bridge
 * method that matches which arguments are non-null, and stores the returned session for that
 * server. It also registers a tick listener the first time a bind succeeds. Afterwards each stored
 * session gets "tick" at the end of every server tick and "close" on clear. All entry points and
 * the listener synchronize on the class, because they share SESSIONS and listenerRegistered.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityRegionalSource;
import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/** Server-thread adapter for the supported Settlements trader API. */
public final class SettlementsTraderIntegration {
    /**
     * Named by string and loaded reflectively, so a missing class shows up as a
     * ClassNotFoundException in bind, which is treated as nothing to bind.
     */
    private static final String BRIDGE =
            "com.ixnovik.cities.compat.settlements.CitiesNativeTraderProvider";
    /**
     * Its static no-argument enabled method must return Boolean.TRUE; false, null or any other
     * value makes bind return without touching the bridge.
     */
    private static final String PLUGIN =
            "com.ixnovik.cities.compat.settlements.DtcSettlementsTraderMixinPlugin";
    /**
     * Keyed by identity, so a server has at most one stored session; a repeated bind for the same
     * server replaces the stored entry through put.
     */
    private static final Map<MinecraftServer, Object> SESSIONS = new IdentityHashMap<>();
    /**
     * Set once and never reset, so clear leaves the listener in place; the listener then finds no
     * session and does nothing.
     */
    private static boolean listenerRegistered;

    private SettlementsTraderIntegration() {
    }

    /** Binds the capital layout to the Settlements trader provider. */
    public static synchronized void bind(MinecraftServer server, CapitalSettlementLayout layout,
                                         CatalogSnapshot assets) {
        // Null slices and a null regional source make the private bind choose the bridge's
        // three-argument bind.
        bind(server, layout, assets, null, null);
    }

    /** Binds the capital layout together with its V4 building slices. */
    public static synchronized void bindV4(MinecraftServer server, CapitalSettlementLayout layout,
                                           CatalogSnapshot assets,
                                           Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices) {
        // Map.copyOf hands the bridge an immutable copy and throws NullPointerException on null
        // keys or values. The null regional source selects the four-argument bindV4.
        bind(server, layout, assets, Map.copyOf(Objects.requireNonNull(slices, "V4 building slices")),
                null);
    }

    /** Binds the capital layout with V4 building slices and a regional mission source. */
    public static synchronized void bindV4(MinecraftServer server, CapitalSettlementLayout layout,
                                           CatalogSnapshot assets,
                                           Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices,
                                           DtcV4AdditionalCityRegionalSource regionalSource) {
        // With both slices and a regional source non-null, the selection reaches the five-argument
        // bindV4.
        bind(server, layout, assets, Map.copyOf(Objects.requireNonNull(slices, "V4 building slices")),
                Objects.requireNonNull(regionalSource, "regional mission source"));
    }

    /** Binds the capital layout with V5 building slices, a regional mission source and building placements. */
    public static synchronized void bindV5(MinecraftServer server, CapitalSettlementLayout layout,
                                           CatalogSnapshot assets,
                                           Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices,
                                           DtcV4AdditionalCityRegionalSource regionalSource,
                                           Map<String, List<CityBuildingPlacement>> placements) {
        // Non-null placements select the bridge's bindV5, whatever the other arguments are.
        bind(server, layout, assets, Map.copyOf(Objects.requireNonNull(slices, "V5 building slices")),
                Objects.requireNonNull(regionalSource, "regional mission source"),
                Map.copyOf(Objects.requireNonNull(placements, "V5 placements")));
    }

    private static void bind(MinecraftServer server, CapitalSettlementLayout layout, CatalogSnapshot assets,
                             Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices,
                             DtcV4AdditionalCityRegionalSource regionalSource) {
        // Passing null placements lets the bridge choice fall through to the slice and
        // regional-source checks.
        bind(server, layout, assets, slices, regionalSource, null);
    }

    private static void bind(MinecraftServer server, CapitalSettlementLayout layout, CatalogSnapshot assets,
                             Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices,
                             DtcV4AdditionalCityRegionalSource regionalSource,
                             Map<String, List<CityBuildingPlacement>> placements) {
        // Rejects the call, with an error naming the server thread, before any reflection runs or
        // SESSIONS changes.
        if (!server.m_18695_()) {
            throw new IllegalStateException("Trader binding requires server thread");
        }
        ClassLoader loader = SettlementsTraderIntegration.class.getClassLoader();
        try {
            // initialize=false only loads the class, without running its static initializer,
            // before enabled is called reflectively.
            Class<?> plugin = Class.forName(PLUGIN, false, loader);
            if (!Boolean.TRUE.equals(plugin.getMethod("enabled").invoke(null))) {
                return;
            }
            // Reached only when the plugin reports itself enabled, so a disabled plugin never
            // causes the bridge to be loaded.
            Class<?> bridge = Class.forName(BRIDGE, false, loader);
            // The order is: placements non-null gives bindV5, else null slices gives bind, else a
            // null regional source gives the four-argument bindV4, else the five-argument one. For
            // example, bindV4 with both slices and a source passes the first two tests and ends at
            // the five-argument bindV4. getMethod matches erased parameter types, so the generic
            // maps are looked up as Map.class.
            Object session = placements != null
                    ? bridge.getMethod("bindV5", MinecraftServer.class,
                            CapitalSettlementLayout.class, CatalogSnapshot.class,
                            Map.class, DtcV4AdditionalCityRegionalSource.class,
                            Map.class).invoke(null, server, layout,
                                    assets, slices, regionalSource, placements)
                    : slices == null
                    ? bridge.getMethod("bind", MinecraftServer.class, CapitalSettlementLayout.class,
                            CatalogSnapshot.class).invoke(null, server, layout, assets)
                    : regionalSource == null
                    ? bridge.getMethod("bindV4", MinecraftServer.class,
                            CapitalSettlementLayout.class, CatalogSnapshot.class,
                            Map.class).invoke(null, server, layout, assets, slices)
                    : bridge.getMethod("bindV4", MinecraftServer.class,
                            CapitalSettlementLayout.class, CatalogSnapshot.class,
                            Map.class, DtcV4AdditionalCityRegionalSource.class)
                            .invoke(null, server, layout, assets, slices, regionalSource);
            // Reached only after the bridge call returned; a null session is stored as well, and
            // tick and clear both skip it.
            SESSIONS.put(server, session);
            if (!listenerRegistered) {
                MinecraftForge.EVENT_BUS.addListener(SettlementsTraderIntegration::tick);
                listenerRegistered = true;
            }
        } catch (ClassNotFoundException intentionalNoop) {
            // Optional integration classes are absent; there is nothing to bind.
        } catch (ReflectiveOperationException exception) {
            // An unbound provider that refuses the persisted binding is disabled instead of replaced.
            if (mayDisableUnboundProvider(exception, SESSIONS.containsKey(server),
                    slices != null)) {
                // The exception means put was not reached, so containsKey still reflects an
                // earlier bind for this server. A non-null slice map marks V4 or V5 bindings,
                // which are never disabled this way.
                LogUtils.getLogger().error("DTC_CITIES_TRADER_PROVIDER_DISABLED: Persisted "
                        + "gameplay binding refused; no replacement NPC, progression or pin "
                        + "migration. The independently validated city remains available.",
                        exception);
                // Returning here leaves no new session and, on a first bind, registers no
                // listener.
                return;
            }
            // Every other reflective failure surfaces, including an unavailable provider on a
            // rebind or a slice-based bind.
            throw propagate("Could not bind the supported Settlements trader API", exception);
        }
    }

    /** Only a first, non-V4 binding whose provider reported itself unavailable may be disabled. */
    static boolean mayDisableUnboundProvider(ReflectiveOperationException exception,
                                             boolean previouslyBound) {
        // The two-argument form always treats the binding as non-V4.
        return mayDisableUnboundProvider(exception, previouslyBound, false);
    }

    static boolean mayDisableUnboundProvider(ReflectiveOperationException exception,
                                             boolean previouslyBound,
                                             boolean v4Binding) {
        // All three conditions must hold: a non-V4 binding, no earlier session, and an
        // InvocationTargetException whose cause is TraderProviderUnavailableException. A
        // NoSuchMethodException, for example, yields false and is propagated.
        return !v4Binding && !previouslyBound
                && exception instanceof InvocationTargetException cause
                && cause.getCause() instanceof TraderProviderUnavailableException;
    }

    /** Closes and removes the trader session of the given server. */
    public static synchronized void clear(MinecraftServer server) {
        // The session is removed before close runs, so a close that throws still leaves the server
        // unbound.
        Object session = SESSIONS.remove(server);
        if (session != null) {
            invoke(session, "close");
        }
    }

    private static synchronized void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase passes, so a session ticks once per server tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Object session = SESSIONS.get(event.getServer());
        if (session != null) {
            invoke(session, "tick");
        }
    }

    private static void invoke(Object target, String method) {
        try {
            // Looks up a public no-argument method on the session's runtime class.
            target.getClass().getMethod(method).invoke(target);
        } catch (ReflectiveOperationException exception) {
            throw propagate("Settlements trader integration " + method + " failed", exception);
        }
    }

    private static RuntimeException propagate(String message,
                                             ReflectiveOperationException exception) {
        // Unwraps InvocationTargetException so the target's own exception is reported. Runtime
        // exceptions are returned unchanged, while checked causes and other reflective failures
        // are wrapped in IllegalStateException with the message.
        Throwable cause = exception instanceof InvocationTargetException invocation
                ? invocation.getCause()
                : exception;
        return cause instanceof RuntimeException runtime ? runtime : new IllegalStateException(message, cause);
    }
}
