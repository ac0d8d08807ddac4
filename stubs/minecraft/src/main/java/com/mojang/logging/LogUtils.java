// Stand-in for com.mojang.logging.LogUtils (outside code that cannot be had here); members as the pack calls them.
package com.mojang.logging;

public class LogUtils {
}
