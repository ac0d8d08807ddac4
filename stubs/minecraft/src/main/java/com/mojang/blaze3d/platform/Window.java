// Stand-in for com.mojang.blaze3d.platform.Window (outside code that cannot be had here); members as the pack calls them.
package com.mojang.blaze3d.platform;

public class Window {
}
