package net.neoforged.neoforge.client;

/** Stand-in for net.neoforged.neoforge.client.ClientHooks, the host's class of that name: only what the mod calls. */
public class ClientHooks {
}
