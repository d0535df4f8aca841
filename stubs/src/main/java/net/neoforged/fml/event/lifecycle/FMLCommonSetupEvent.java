package net.neoforged.fml.event.lifecycle;

/** Stand-in for NeoForge's FMLCommonSetupEvent: the mod-bus event after registration, on both sides. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
