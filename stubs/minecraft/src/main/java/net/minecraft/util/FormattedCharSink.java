// Stand-in for net.minecraft.util.FormattedCharSink (outside code that cannot be had here): receives styled characters one code point at a time.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Takes one code point; false stops the walk. */
    boolean m_6411_(int position, Style style, int codePoint);
}
