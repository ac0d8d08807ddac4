package de.quavero.settlements.runtime.client;

import net.minecraft.network.chat.Component;

/**
 * Single canonical market money presentation.
 */
final class TraderCurrencyFormat {
    private TraderCurrencyFormat() {
    }

    /** A cash quantity. */
    static Component amount(int dollars) {
        return Component.m_237110_("gui.b7_settlements.currency.amount", dollars);
    }

    /** A localized per-item value. */
    static Component value(int dollars) {
        return Component.m_237110_("gui.b7_settlements.currency.value", dollars);
    }

    /**
     * Plain text of amount(), for callers that need a String rather than a component.
     */
    static String text(int dollars) {
        return amount(dollars).getString();
    }
}
