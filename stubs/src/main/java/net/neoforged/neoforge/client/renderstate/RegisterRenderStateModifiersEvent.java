package net.neoforged.neoforge.client.renderstate;

/** Stand-in for net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent, the host's class of that name: only what the mod calls. */
public class RegisterRenderStateModifiersEvent {
}
