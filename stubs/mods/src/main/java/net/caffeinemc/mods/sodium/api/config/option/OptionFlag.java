// Stand-in for net.caffeinemc.mods.sodium.api.config.option.OptionFlag (outside code that cannot be had here); members as the pack calls them.
package net.caffeinemc.mods.sodium.api.config.option;

public class OptionFlag {
}
