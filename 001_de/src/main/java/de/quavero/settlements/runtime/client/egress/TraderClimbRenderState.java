package de.quavero.settlements.runtime.client.egress;

/** Render-state flag marking a trader as climbing. */
public interface TraderClimbRenderState {
    /**
     * One boolean flag per render state, read and written through this getter and setter pair.
     */
    boolean dtc$isTraderClimbing();
    void dtc$setTraderClimbing(boolean traderClimbing);
}
