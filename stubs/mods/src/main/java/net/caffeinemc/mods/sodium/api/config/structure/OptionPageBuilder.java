// Stand-in for net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder (outside code that cannot be had here); members as the pack calls them.
package net.caffeinemc.mods.sodium.api.config.structure;

public class OptionPageBuilder {
}
