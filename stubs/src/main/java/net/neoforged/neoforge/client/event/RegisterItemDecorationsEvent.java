package net.neoforged.neoforge.client.event;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.IItemDecorator;
import net.neoforged.neoforge.client.ItemDecoratorHandler;

/** Stand-in for NeoForge's RegisterItemDecorationsEvent: item decorators go to the ItemDecoratorHandler, which runs them on item slots. */
public class RegisterItemDecorationsEvent extends Event implements IModBusEvent {
    public void register(Item item, IItemDecorator decorator) { ItemDecoratorHandler.register(item, decorator); }
}
