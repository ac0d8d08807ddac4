// Stand-in for net.minecraft.server.packs.repository.RepositorySource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    /** loadPacks */
    void m_7686_(Consumer<Pack> consumer);
}
