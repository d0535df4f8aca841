package net.neoforged.neoforge.event.entity.living;

/** Stand-in for net.neoforged.neoforge.event.entity.living.MobEffectEvent, the host's class of that name: only what the mod calls. */
public class MobEffectEvent {
}
