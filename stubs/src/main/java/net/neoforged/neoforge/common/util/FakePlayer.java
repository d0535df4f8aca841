package net.neoforged.neoforge.common.util;

/** Stand-in for net.neoforged.neoforge.common.util.FakePlayer, the host's class of that name: only what the mod calls. */
public class FakePlayer {
}
