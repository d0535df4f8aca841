package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Stand-in for NeoForge's RegisterEvent: posted on the mod bus once per registry; entries registered
 * for that registry are created now and, when the host passes the registry, added to it.
 */
public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry() {
        return (Registry<T>) registry;
    }

    /** Creates and registers the value when this event is for that registry; returns it, or null for another registry. */
    public <T> T register(ResourceKey<? extends Registry<T>> key, Identifier id, Supplier<T> value) {
        if (!key.equals(registryKey)) return null;
        T v = value.get();
        if (registry != null) Registry.register(this.<T>getRegistry(), id, v);
        return v;
    }
}
