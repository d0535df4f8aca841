package net.neoforged.neoforge.network.handling;

/** Stand-in for net.neoforged.neoforge.network.handling.IPayloadContext, the host's class of that name: only what the mod calls. */
public class IPayloadContext {
}
