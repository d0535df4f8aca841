/*
 * Entries are created and bound only when the host posts a RegisterEvent for their registry, in
 * the order they were added.
 */
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

/**
 * Stand-in for NeoForge's DeferredRegister: collects entries of one registry; register(modBus) listens
 * for that registry's RegisterEvent, which creates and binds them.
 */
public class DeferredRegister<T> {
    /** The registries of every DeferredRegister registered to a bus, in order; the host posts their RegisterEvents. */
    public static final Set<ResourceKey<? extends Registry<?>>> KEYS = new LinkedHashSet<>();
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<Entry<T, ?>> entries = new ArrayList<>();

    private record Entry<T, I extends T>(DeferredHolder<T, I> holder, Supplier<? extends I> factory) {
        void create(RegisterEvent event, ResourceKey<? extends Registry<T>> key) {
            I value = factory.get();
            if (event.register(key, holder.getId(), () -> value) != null) holder.bind(value);
        }
    }

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry.key(), namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public static DataComponents createDataComponents(ResourceKey<? extends Registry<DataComponentType<?>>> key, String namespace) {
        return new DataComponents(key, namespace);
    }

    public String getNamespace() {
        return namespace;
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        // There is no check for a repeated name here, where NeoForge throws on one.
        return add(DeferredHolder.create(registryKey, Identifier.fromNamespaceAndPath(namespace, name)), supplier);
    }

    protected <I extends T, H extends DeferredHolder<T, I>> H add(H holder, Supplier<? extends I> factory) {
        entries.add(new Entry<>(holder, factory));
        return holder;
    }

    /**
     * A second call adds a second listener, so each factory runs once per call, where NeoForge
     * throws instead.
     */
    public void register(IEventBus modBus) {
        KEYS.add(registryKey);
        modBus.addListener(RegisterEvent.class, event -> {
            if (event.getRegistryKey().equals(registryKey)) entries.forEach(e -> e.create(event, registryKey));
        });
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        /** The item is made from fresh properties carrying its id. */
        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> factory) {
            ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(getNamespace(), name));
            return add(new DeferredItem<>(key), () -> factory.apply(new Item.Properties().setId(key)));
        }
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        public <B extends Block> DeferredBlock<B> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends B> factory) {
            ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(getNamespace(), name));
            // The block properties get no id here, unlike NeoForge, which sets the block's key on
            // them.
            return add(new DeferredBlock<>(key), () -> factory.apply(BlockBehaviour.Properties.of()));
        }
    }

    public static class DataComponents extends DeferredRegister<DataComponentType<?>> {
        protected DataComponents(ResourceKey<? extends Registry<DataComponentType<?>>> key, String namespace) {
            super(key, namespace);
        }

        public <D> DeferredHolder<DataComponentType<?>, DataComponentType<D>> registerComponentType(String name, UnaryOperator<DataComponentType.Builder<D>> builder) {
            return register(name, () -> builder.apply(DataComponentType.builder()).build());
        }
    }
}
