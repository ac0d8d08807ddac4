// Stand-in for net.minecraftforge.client.settings.IKeyConflictContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.settings;

/** When a key binding is active, and which other contexts it clashes with. */
public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
