package net.neoforged.neoforge.network.registration;

/** Stand-in for net.neoforged.neoforge.network.registration.PayloadRegistrar, the host's class of that name: only what the mod calls. */
public class PayloadRegistrar {
}
