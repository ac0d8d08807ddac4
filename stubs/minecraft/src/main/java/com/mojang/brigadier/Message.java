// Stand-in for com.mojang.brigadier.Message (outside code that cannot be had here): a text shown to a command user.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
