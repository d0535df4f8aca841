package net.neoforged.neoforge.client.event;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.IItemDecorator;

/** Stand-in for NeoForge's RegisterItemDecorationsEvent: item decorators are accepted and dropped (the host draws no item slots). */
public class RegisterItemDecorationsEvent extends Event implements IModBusEvent {
    public void register(Item item, IItemDecorator decorator) {}
}
