// Stand-in for com.mojang.serialization.codecs.RecordCodecBuilder (outside code that cannot be had here); members as the pack calls them.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
