package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Stand-in for NeoForge's RegisterColorHandlersEvent: tint handler registration. */
public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public static class Item extends RegisterColorHandlersEvent {
    }
}
