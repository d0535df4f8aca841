package com.fensaro.awakened.content.pocket;

import com.fensaro.awakened.core.Fx;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The other way out of the Rift Dimension: falling off its plane.
 *
 * <p>A player who drops far enough below the rift's entry point is sent home.
 */
public final class RiftFall {

    /** Fall this far under the entry point and you're gone. */
    private static final int FALL_OUT_Y = RiftSpace.ENTRY.getY() - 48;

    private RiftFall() {
    }

    public static void register(IEventBus bus) {
        bus.addListener(RiftFall::onServerTick);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel rift = RiftSpace.riftLevel(event.getServer());
        if (rift == null) {
            return;
        }
        // Copy: sending a player home removes them from the level's list.
        for (ServerPlayer player : List.copyOf(rift.players())) {
            // Strictly below entry Y minus 48. For example, an entry at Y 64 sends players home
            // below Y 16.
            if (player.getY() < FALL_OUT_Y) {
                fallOut(player);
            }
        }
    }

    private static void fallOut(ServerPlayer player) {
        // Effects play at the rift position before the player leaves, whether or not the return
        // succeeds.
        Fx.burst(player.level(), ParticleTypes.REVERSE_PORTAL, player.getEyePosition(), 30, 0.5, 0.3);
        Fx.sound(player.level(), player.position(), SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.3f, 1.2f);
        // The message is shown only when returnHome reports that the player was moved.
        if (RiftSpace.returnHome(player)) {
            player.displayClientMessage(Component.translatable("awakened.pocket.fell_out"), false);
        }
    }
}
