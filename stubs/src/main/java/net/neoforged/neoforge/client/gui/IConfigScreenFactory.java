package net.neoforged.neoforge.client.gui;

/** Stand-in for net.neoforged.neoforge.client.gui.IConfigScreenFactory, the host's class of that name: only what the mod calls. */
public class IConfigScreenFactory {
}
