package com.fensaro.awakened.core;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityEvent;

/**
 * Prone flight: a player held in the spin-attack pose while flying, with a lowered eye height.
 */
@EventBusSubscriber(modid = "awakened")
public final class ProneFlight {

    /**
     * A real riptide spin uses this same pose, which is why the client check in holds() excludes
     * auto spin attacks.
     */
    public static final Pose POSE = Pose.SPIN_ATTACK;

    /** The prone player's eye height in blocks, before scaling. */
    public static final float EYE_HEIGHT = 0.55f;

    /** Server side: players currently held prone. The client uses its own pose instead. */
    private static final Set<UUID> SERVER = ConcurrentHashMap.newKeySet();

    private ProneFlight() {
    }

    /** Records that a player has entered or left the held pose. Server only. */
    public static void set(ServerPlayer player, boolean prone) {
        if (prone)
            SERVER.add(player.getUUID());
        else
            SERVER.remove(player.getUUID());
    }

    /**
     * True while this player flies prone. The client reads the player's pose (excluding a real
     * riptide spin); the server reads the recorded set.
     */
    public static boolean holds(Player p) {
        // The client never fills SERVER, so it has to infer the held pose from the player's own
        // pose.
        if (p.level().isClientSide())
            return p.getPose() == POSE && !p.isAutoSpinAttack();
        return SERVER.contains(p.getUUID());
    }

    @SubscribeEvent
    public static void onEntitySize(EntityEvent.Size event) {
        // Only the eye height changes; the pose's other dimensions stay.
        if (event.getPose() == POSE
                && event.getEntity() instanceof Player p
                && holds(p))
            event.setNewSize(event.getNewSize().withEyeHeight(EYE_HEIGHT * p.getScale()));
    }
}
