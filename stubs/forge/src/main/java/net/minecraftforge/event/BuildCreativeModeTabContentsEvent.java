// Stand-in for net.minecraftforge.event.BuildCreativeModeTabContentsEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Posted on the mod bus when a creative tab's contents are built; listeners add stacks to the tab. */
public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent, CreativeModeTab.Output {
    /** One added stack and where it shows. */
    public record Entry(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
    }

    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<Entry> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    /** The stacks added so far, in order. */
    public List<Entry> getEntries() {
        return List.copyOf(entries);
    }

    /** Adds a stack shown where the visibility says. */
    @Override
    public void m_246267_(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        // Appends every stack, duplicates included, whereas Forge keys the entries by item and
        // tag, so adding an equal stack again does not create a second entry.
        entries.add(new Entry(stack, visibility));
    }

    /** Adds one of the supplied item (a registry object), shown in the tab and in search. */
    public void accept(Supplier<? extends ItemLike> item) {
        m_246326_(item.get());
    }

    public void accept(Supplier<? extends ItemLike> item, CreativeModeTab.TabVisibility visibility) {
        m_246267_(new ItemStack(item.get()), visibility);
    }
}
