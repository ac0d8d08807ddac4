/*
 * Converts between item-on-block results and plain InteractionResult values, keeping SUCCESS,
 * CONSUME, CONSUME_PARTIAL and FAIL one to one.
 */
package de.calsator.world.port211;

import net.minecraft.world.InteractionResult;

/**
 * Result of using an item on a block (the newer API's {@code ItemInteractionResult}); see
 * {@link Port211#use}. The two PASS kinds tell whether the item-less block interaction runs next.
 */
public enum ItemInteractionResult {
    SUCCESS,
    CONSUME,
    CONSUME_PARTIAL,
    PASS_TO_DEFAULT_BLOCK_INTERACTION,
    SKIP_DEFAULT_BLOCK_INTERACTION,
    FAIL;

    public boolean consumesAction() {
        // Goes through result(), so both PASS kinds always give the same answer as PASS.
        return result().m_19077_();
    }

    /** The plain {@link InteractionResult}; both PASS kinds give {@link InteractionResult#PASS}. */
    public InteractionResult result() {
        return switch (this) {
            case SUCCESS -> InteractionResult.SUCCESS;
            case CONSUME -> InteractionResult.CONSUME;
            case CONSUME_PARTIAL -> InteractionResult.CONSUME_PARTIAL;
            case PASS_TO_DEFAULT_BLOCK_INTERACTION, SKIP_DEFAULT_BLOCK_INTERACTION -> InteractionResult.PASS;
            case FAIL -> InteractionResult.FAIL;
        };
    }

    /** The item result for a plain block-use result; PASS lets the default block interaction run. */
    public static ItemInteractionResult fromUse(InteractionResult result) {
        // Round trip: SKIP_DEFAULT_BLOCK_INTERACTION gives PASS through result(), and fromUse
        // turns that into PASS_TO_DEFAULT_BLOCK_INTERACTION. The switch has no default, so it
        // compiles only while it covers every InteractionResult constant.
        return switch (result) {
            case SUCCESS -> SUCCESS;
            case CONSUME -> CONSUME;
            case CONSUME_PARTIAL -> CONSUME_PARTIAL;
            case PASS -> PASS_TO_DEFAULT_BLOCK_INTERACTION;
            case FAIL -> FAIL;
        };
    }
}
