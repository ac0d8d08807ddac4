package com.ixnovik.cities.catalog;

import java.util.Objects;

/** One bound catalog per server; the server is compared by identity. */
public final class WorldCatalogSession<S> {
    private S server;
    private WorldCatalogPinResolver.BoundCatalog bound;

    public synchronized WorldCatalogPinResolver.BoundCatalog bind(S server, WorldCatalogPinResolver.BoundCatalog bound) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(bound, "bound catalog");
        if (this.server != null) {
            throw new WorldCatalogBindingException("A world catalog is already bound to another server");
        }
        this.server = server;
        this.bound = bound;
        return bound;
    }

    public synchronized WorldCatalogPinResolver.BoundCatalog requireBound(S server) {
        if (server == null || this.server != server || this.bound == null) {
            throw new WorldCatalogBindingException("No world catalog is bound to this server");
        }
        return this.bound;
    }

    public synchronized boolean isBound(S server) {
        return server != null && this.server == server;
    }

    /** Ends the session of this server; a different or absent server leaves it as it is. */
    public synchronized void stopped(S server) {
        if (server != null && this.server == server) {
            this.server = null;
            this.bound = null;
        }
    }
}
