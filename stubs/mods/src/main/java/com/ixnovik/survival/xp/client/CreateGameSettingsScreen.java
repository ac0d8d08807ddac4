// Stand-in for com.ixnovik.survival.xp.client.CreateGameSettingsScreen (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.xp.client;

public class CreateGameSettingsScreen {
}
