// Stand-in for net.minecraft.server.packs.repository.PackRepository (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.packs.PackResources;

/** The packs the sources offer, and the ordered selection of them. */
public class PackRepository {
    private final Set<RepositorySource> sources;
    private Map<String, Pack> available = Map.of();
    private List<Pack> selected = List.of();

    public PackRepository(RepositorySource... sources) {
        this.sources = new LinkedHashSet<>(List.of(sources));
    }

    /** Adds a source (as the loader does for mods' packs). */
    public void addPackFinder(RepositorySource source) {
        sources.add(source);
    }

    /** reload: asks every source again, keeps the selection where the packs still exist */
    public void m_10506_() {
        List<String> wasSelected = selected.stream().map(Pack::m_10446_).toList();
        // Packs are kept in the order the sources report them, where the game's PackRepository
        // gathers them into a map sorted by id.
        Map<String, Pack> found = new LinkedHashMap<>();
        for (RepositorySource source : sources) {
            source.m_7686_(pack -> found.put(pack.m_10446_(), pack));
        }
        this.available = found;
        m_10509_(wasSelected);
    }

    /** setSelected: the named packs that exist, plus every required one, in the given order */
    public void m_10509_(Collection<String> ids) {
        Set<Pack> chosen = new LinkedHashSet<>();
        for (String id : ids) {
            Pack pack = available.get(id);
            if (pack != null) {
                chosen.add(pack);
            }
        }
        for (Pack pack : available.values()) {
            if (pack.m_10449_() && !chosen.contains(pack)) {
                // A required pack goes straight to the very bottom or the very top here, while the
                // game's Pack.Position.insert also keeps it clear of packs with a fixed position.
                if (pack.m_10451_() == Pack.Position.BOTTOM) {
                    List<Pack> ordered = new ArrayList<>();
                    ordered.add(pack);
                    ordered.addAll(chosen);
                    chosen = new LinkedHashSet<>(ordered);
                } else {
                    chosen.add(pack);
                }
            }
        }
        this.selected = List.copyOf(chosen);
    }

    /** getAvailableIds */
    public Collection<String> m_10514_() {
        return available.keySet();
    }

    public Collection<String> getAvailableIds() {
        return m_10514_();
    }


    /** getSelectedIds */
    public Collection<String> m_10523_() {
        return selected.stream().map(Pack::m_10446_).toList();
    }




    /** openAllSelected */
    public List<PackResources> m_10525_() {
        return selected.stream().map(Pack::m_247366_).toList();
    }
}
