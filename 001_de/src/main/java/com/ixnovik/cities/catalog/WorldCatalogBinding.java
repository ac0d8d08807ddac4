/*
 * Binds a catalog to each Minecraft server as it is about to start and keeps that binding in a
 * per-server session until it stops. serverAboutToStart builds a pin storage for the server, asks
 * the resolver to bind the generations, records the result in the session and returns it through
 * B7Altwelt.bound. requireBound later reads that session, and serverStopped ends it.
 */
package com.ixnovik.cities.catalog;

import com.ixnovik.cities.city.v5.runtime.B7Altwelt;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;

/** Minecraft edge around the catalog-resolution policy. */
public final class WorldCatalogBinding {
   private final WorldCatalogPinResolver resolver;
   private final WorldCatalogSession<MinecraftServer> sessions = new WorldCatalogSession<>();

   public WorldCatalogBinding() {
      this(new WorldCatalogPinResolver());
   }

   WorldCatalogBinding(WorldCatalogPinResolver resolver) {
      this.resolver = Objects.requireNonNull(resolver, "resolver");
   }

   public WorldCatalogPinResolver.BoundCatalog serverAboutToStart(
         MinecraftServer server,
         CatalogGenerationSet generations
   ) {
      Objects.requireNonNull(server, "server");
      // This negated value is the only server state the resolver receives besides the storage.
      boolean freshDataPack = !server.m_129910_().m_5996_().m_6535_();
      WorldCatalogPinResolver.BoundCatalog bound = this.resolver.bind(
            Objects.requireNonNull(generations, "generations"),
            new SavedDataWorldCatalogPinStorage(server),
            freshDataPack
      );
      return B7Altwelt.bound(this.sessions.bind(server, bound));
   }

   public WorldCatalogPinResolver.BoundCatalog requireBound(MinecraftServer server) {
      return this.sessions.requireBound(server);
   }

   public void serverStopped(MinecraftServer server) {
      this.sessions.stopped(server);
   }
}
