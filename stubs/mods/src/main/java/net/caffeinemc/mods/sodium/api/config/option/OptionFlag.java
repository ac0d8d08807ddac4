// Stand-in for net.caffeinemc.mods.sodium.api.config.option.OptionFlag (outside code that cannot be had here); members as the pack calls them.
package net.caffeinemc.mods.sodium.api.config.option;

/** What applying a changed option needs. */
public enum OptionFlag { REQUIRES_RENDERER_RELOAD, REQUIRES_RENDERER_UPDATE, REQUIRES_ASSET_RELOAD, REQUIRES_GAME_RESTART }
