package net.neoforged.neoforge.client.event;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Stand-in for NeoForge's AddClientReloadListenersEvent: reload listeners are accepted and dropped (the host reloads no resources). */
public class AddClientReloadListenersEvent extends Event implements IModBusEvent {
    public void addListener(Identifier id, ResourceManagerReloadListener listener) {}
}
