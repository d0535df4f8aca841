package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;

/** Stand-in for NeoForge's ModContainer: one loaded mod, its id and its mod event bus. */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }
}
