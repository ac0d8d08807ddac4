// Stand-in for com.mojang.brigadier.ResultConsumer (outside code that cannot be had here): told of each command run and its result.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface ResultConsumer<S> {
    void onCommandComplete(CommandContext<S> context, boolean success, int result);
}
