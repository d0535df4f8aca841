package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Stand-in for NeoForge's AddClientReloadListenersEvent: keeps the client resource reload listeners. */
public class AddClientReloadListenersEvent extends Event implements IModBusEvent {
    public final Map<Identifier, ResourceManagerReloadListener> listeners = new LinkedHashMap<>();

    public void addListener(Identifier id, ResourceManagerReloadListener listener) { listeners.put(id, listener); }
}
