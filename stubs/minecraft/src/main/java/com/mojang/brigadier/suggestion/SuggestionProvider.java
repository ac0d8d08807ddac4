// Stand-in for com.mojang.brigadier.suggestion.SuggestionProvider (outside code that cannot be had here); members as the pack calls them.
package com.mojang.brigadier.suggestion;

public class SuggestionProvider<T0> {
}
