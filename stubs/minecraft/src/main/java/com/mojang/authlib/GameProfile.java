// Stand-in for com.mojang.authlib.GameProfile (outside code that cannot be had here); members as the pack calls them.
package com.mojang.authlib;

public class GameProfile {
}
