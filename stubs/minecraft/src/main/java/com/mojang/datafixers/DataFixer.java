// Stand-in for com.mojang.datafixers.DataFixer (outside code that cannot be had here); members as the pack calls them.
package com.mojang.datafixers;

public class DataFixer {
}
