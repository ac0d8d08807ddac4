// Stand-in for com.mojang.serialization.JsonOps (outside code that cannot be had here); members as the pack calls them.
package com.mojang.serialization;

public class JsonOps {
}
