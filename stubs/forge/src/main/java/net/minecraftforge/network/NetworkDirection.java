// Stand-in for net.minecraftforge.network.NetworkDirection (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

/** Which way a message travels, and in which phase of the connection. */
public enum NetworkDirection {
    PLAY_TO_SERVER(LogicalSide.CLIENT, LogicalSide.SERVER),
    PLAY_TO_CLIENT(LogicalSide.SERVER, LogicalSide.CLIENT),
    LOGIN_TO_SERVER(LogicalSide.CLIENT, LogicalSide.SERVER),
    LOGIN_TO_CLIENT(LogicalSide.SERVER, LogicalSide.CLIENT);

    /**
     * Only the two logical sides are kept here; Forge's enum also gives the reply direction, which
     * this stub lacks.
     */
    private final LogicalSide originationSide;
    private final LogicalSide receptionSide;

    NetworkDirection(LogicalSide originationSide, LogicalSide receptionSide) {
        this.originationSide = originationSide;
        this.receptionSide = receptionSide;
    }

    public LogicalSide getOriginationSide() {
        return originationSide;
    }

    public LogicalSide getReceptionSide() {
        return receptionSide;
    }
}
