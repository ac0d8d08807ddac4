package de.quavero.settlements.runtime.worldgen.v3.network;

/** Supplies the surface Y used for gateway stubs at a block column. */
interface GatewayStubSurfaceAuthority {
    /**
     * Surface Y for the block column at x and z, returned as a long.
     */
    long gatewayStubSurfaceY(int x, int z);
}
