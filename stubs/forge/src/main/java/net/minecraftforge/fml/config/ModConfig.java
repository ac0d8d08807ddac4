// Stand-in for net.minecraftforge.fml.config.ModConfig (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml.config;

public class ModConfig {
    public static class Type {
    }
}
