package net.neoforged.fml.event.lifecycle;

/** Stand-in for NeoForge's FMLClientSetupEvent: the mod-bus setup event of the client side. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
