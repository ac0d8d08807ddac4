// Stand-in for net.minecraft.locale.Language (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.locale;

public class Language {
}
