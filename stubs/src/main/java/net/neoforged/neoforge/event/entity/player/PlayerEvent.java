package net.neoforged.neoforge.event.entity.player;

/** Stand-in for net.neoforged.neoforge.event.entity.player.PlayerEvent, the host's class of that name: only what the mod calls. */
public class PlayerEvent {
    public static class StartTracking {
    }
}
