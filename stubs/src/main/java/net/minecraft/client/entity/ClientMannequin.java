package net.minecraft.client.entity;

/** Stand-in for net.minecraft.client.entity.ClientMannequin, the host's class of that name: only what the mod calls. */
public class ClientMannequin {
}
