/*
 * Wraps a Forge `DeferredRegister` for items bound to one namespace, with overloads that fill in
 * default `Item.Properties` or build `Item` and `BlockItem` instances. Overloads without
 * properties create a fresh `Item.Properties` per call, so no two items share one. Every item is
 * built lazily inside a supplier. Nothing registers until `register(IEventBus)` is called.
 */
package de.calsator.world.port211;

import java.util.Collection;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ItemRegister {
    private final DeferredRegister<Item> delegate;
    private final String namespace;

    private ItemRegister(final String namespace) {
        this.delegate = DeferredRegister.create(ForgeRegistries.ITEMS, namespace);
        this.namespace = namespace;
    }

    public static ItemRegister create(final String namespace) {
        return new ItemRegister(namespace);
    }

    /**
     * The `block` parameter is the item's registry name within this register's namespace.
     */
    public <I extends Item> RegistryObject<I> register(final String block, final Supplier<? extends I> supplier) {
        return this.delegate.register(block, supplier);
    }

    public <I extends Item> RegistryObject<I> registerItem(final String block, final Function<Item.Properties, ? extends I> factory, final Item.Properties properties) {
        // `properties` is captured by reference and read only when Forge runs the supplier.
        return this.delegate.register(block, () -> factory.apply(properties));
    }

    public <I extends Item> RegistryObject<I> registerItem(final String block, final Function<Item.Properties, ? extends I> factory) {
        return this.registerItem(block, factory, new Item.Properties());
    }

    public RegistryObject<Item> registerSimpleItem(final String item, final Item.Properties properties) {
        return this.registerItem(item, Item::new, properties);
    }

    public RegistryObject<Item> registerSimpleItem(final String item) {
        return this.registerSimpleItem(item, new Item.Properties());
    }

    public RegistryObject<BlockItem> registerSimpleBlockItem(final String item, final Supplier<? extends Block> block, final Item.Properties properties) {
        // `block.get()` runs only inside the item's supplier, so the block must already be
        // resolvable by the time items are built.
        return this.delegate.register(item, () -> new BlockItem(block.get(), properties));
    }

    public RegistryObject<BlockItem> registerSimpleBlockItem(final String item, final Supplier<? extends Block> block) {
        return this.registerSimpleBlockItem(item, block, new Item.Properties());
    }

    public RegistryObject<BlockItem> registerSimpleBlockItem(final RegistryObject<? extends Block> block, final Item.Properties properties) {
        // Takes the item name from the block's id through `m_135815_`, but registers it in this
        // register's namespace, not the block's.
        return this.registerSimpleBlockItem(block.getId().m_135815_(), block, properties);
    }

    public RegistryObject<BlockItem> registerSimpleBlockItem(final RegistryObject<? extends Block> block) {
        return this.registerSimpleBlockItem(block, new Item.Properties());
    }

    /**
     * Without this call none of the suppliers above run.
     */
    public void register(final IEventBus bus) {
        this.delegate.register(bus);
    }

    public Collection<RegistryObject<Item>> getEntries() {
        return this.delegate.getEntries();
    }

    public String getNamespace() {
        return this.namespace;
    }

    public DeferredRegister<Item> forge() {
        return this.delegate;
    }
}
