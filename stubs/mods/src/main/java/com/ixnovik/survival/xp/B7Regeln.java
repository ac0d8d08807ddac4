// Stand-in for com.ixnovik.survival.xp.B7Regeln (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.xp;

public class B7Regeln {
    public static class Art {
    }
    public static class Regel {
    }
}
