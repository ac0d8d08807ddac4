// Stand-in for com.mojang.serialization.DataResult (outside code that cannot be had here); members as the pack calls them.
package com.mojang.serialization;

public class DataResult<T0> {
    public static class PartialResult {
    }
}
