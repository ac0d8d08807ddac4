// Stand-in for com.mojang.datafixers.util.Unit (outside code that cannot be had here): the single "no value" value.
package com.mojang.datafixers.util;

public enum Unit {
    INSTANCE;

    @Override
    public String toString() {
        return "Unit";
    }
}
