package net.neoforged.neoforge.client;

/** Stand-in for net.neoforged.neoforge.client.IItemDecorator, the host's class of that name: only what the mod calls. */
public interface IItemDecorator {
}
