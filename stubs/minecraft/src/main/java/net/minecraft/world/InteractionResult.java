// Stand-in for net.minecraft.world.InteractionResult (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    CONSUME_PARTIAL,
    PASS,
    FAIL;

    /** consumesAction */
    public boolean m_19077_() {
        return this == SUCCESS || this == CONSUME || this == CONSUME_PARTIAL;
    }

    public boolean consumesAction() {
        return m_19077_();
    }

    /** shouldSwing */
    public boolean m_19080_() {
        return this == SUCCESS;
    }
}
