// Stand-in for net.minecraft.util.FastColor (outside code that cannot be had here): packing and unpacking of 32-bit colours.
package net.minecraft.util;

public class FastColor {
    private FastColor() {
    }

    /** Colours packed as 0xAARRGGBB. */
    public static class ARGB32 {
        private ARGB32() {
        }

        public static int m_13655_(int color) {
            return color >>> 24;
        }

        public static int m_13665_(int color) {
            return color >> 16 & 0xFF;
        }

        public static int m_13667_(int color) {
            return color >> 8 & 0xFF;
        }

        public static int m_13669_(int color) {
            return color & 0xFF;
        }

        public static int m_13660_(int alpha, int red, int green, int blue) {
            return alpha << 24 | red << 16 | green << 8 | blue;
        }
    }
}
