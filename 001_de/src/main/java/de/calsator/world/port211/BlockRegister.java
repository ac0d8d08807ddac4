/*
 * Wraps a Forge `DeferredRegister` for blocks bound to one namespace. Each `register` overload
 * only hands a supplier to the delegate, so no block is built until Forge's registry event runs
 * it. `register(IEventBus)` must be called for those suppliers to run at all. `getEntries` and
 * `forge` expose the delegate's entries and the delegate itself.
 */
package de.calsator.world.port211;

import java.util.Collection;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class BlockRegister {
    private final DeferredRegister<Block> delegate;
    private final String namespace;

    private BlockRegister(final String namespace) {
        this.delegate = DeferredRegister.create(ForgeRegistries.BLOCKS, namespace);
        this.namespace = namespace;
    }

    public static BlockRegister create(final String namespace) {
        return new BlockRegister(namespace);
    }

    public <B extends Block> RegistryObject<B> register(final String block, final Supplier<? extends B> supplier) {
        return this.delegate.register(block, supplier);
    }

    /**
     * The key is built now from this register's namespace and the given name, while `factory` runs
     * later with that same key.
     */
    public <B extends Block> RegistryObject<B> register(final String block, final Function<ResourceLocation, ? extends B> factory) {
        final ResourceLocation key = new ResourceLocation(this.namespace, block);
        return this.delegate.register(block, () -> factory.apply(key));
    }

    public <B extends Block> RegistryObject<B> registerBlock(final String block, final Function<BlockBehaviour.Properties, ? extends B> factory, final BlockBehaviour.Properties properties) {
        // The same `properties` object is captured and passed to the factory when the supplier
        // runs, so changing it before then changes the block.
        return this.delegate.register(block, () -> factory.apply(properties));
    }

    public RegistryObject<Block> registerSimpleBlock(final String block, final BlockBehaviour.Properties properties) {
        return this.registerBlock(block, Block::new, properties);
    }

    /**
     * Attaches the delegate to the given bus; entries added after this may not be registered.
     */
    public void register(final IEventBus bus) {
        this.delegate.register(bus);
    }

    public Collection<RegistryObject<Block>> getEntries() {
        return this.delegate.getEntries();
    }

    public String getNamespace() {
        return this.namespace;
    }

    public DeferredRegister<Block> forge() {
        return this.delegate;
    }
}
