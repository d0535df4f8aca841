package net.minecraft.network.codec;

/** Stand-in for net.minecraft.network.codec.ByteBufCodecs, the host's class of that name: only what the mod calls. */
public class ByteBufCodecs {
}
