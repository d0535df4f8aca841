package com.fensaro.awakened.content.command;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * Trace lines about rule writes, passed to an installed sink; dropped when none is installed.
 */
public final class CommandTrace
{
    /**
     * The field is volatile so that a sink installed on one thread is seen by the others.
     */
    @Nullable
    private static volatile Sink sink;

    private CommandTrace () {}

    /** Installs the sink that receives trace lines. */
    public static void install (Sink next) { sink = next; }

    public static void say (ServerPlayer player, String line)
    {
        // The sink is read once into a local, so a concurrent install cannot swap it between the
        // null check and the call.
        Sink s = sink;
        if (s != null && player != null) s.say(player, line);
    }

    /** Names a slot counting from one. */
    public static String slot (int index) { return "slot " + (index + 1); }

    /** Lets the sink drop what it keeps for one player. */
    static void forget (UUID playerId) { Sink s = sink; if (s != null) s.forget(playerId); }

    /**
     * Without a sink the forget calls do nothing.
     */
    static void forgetAll () { Sink s = sink; if (s != null) s.forgetAll(); }

    public interface Sink
    {
        void say (ServerPlayer player, String line);

        /** Drops what the sink keeps for one player. */
        void forget (UUID playerId);

        /** Drops everything the sink keeps. */
        void forgetAll ();
    }
}
