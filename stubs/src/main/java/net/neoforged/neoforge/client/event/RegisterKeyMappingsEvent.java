package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Stand-in for NeoForge's RegisterKeyMappingsEvent: keeps the key mappings registered (categories are accepted and dropped). */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    public final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) { mappings.add(mapping); }
    public void registerCategory(KeyMapping.Category category) {}
}
