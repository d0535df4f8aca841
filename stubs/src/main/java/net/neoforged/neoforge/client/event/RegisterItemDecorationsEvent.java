package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.IItemDecorator;

/** Stand-in for NeoForge's RegisterItemDecorationsEvent: keeps the decorators of each item. */
public class RegisterItemDecorationsEvent extends Event implements IModBusEvent {
    public final Map<Item, List<IItemDecorator>> decorators = new HashMap<>();

    public void register(Item item, IItemDecorator decorator) { decorators.computeIfAbsent(item, i -> new ArrayList<>()).add(decorator); }
}
