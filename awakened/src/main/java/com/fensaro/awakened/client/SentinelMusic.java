package com.fensaro.awakened.client;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.content.entity.sentinel.SentinelEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.Music;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.SelectMusicEvent;

/**
 * Plays the Sentinel battle track while a living Sentinel that is in combat is within range of the
 * player, through {@link SelectMusicEvent}.
 */
public final class SentinelMusic {
    /** 48 blocks, squared. */
    private static final double RANGE_SQ = 48.0 * 48.0;

    /**
     * Created lazily by battleMusic(), never before the first music selection that needs it.
     */
    private static Music battleMusic;

    private SentinelMusic() {
    }

    /** One shared instance, created on first use. */
    private static Music battleMusic() {
        if (battleMusic == null) {
            // No delay before it starts, and it replaces whatever is currently playing.
            battleMusic = new Music(AwakenedSounds.SENTINEL_BATTLE, 0, 0, true);
        }
        return battleMusic;
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(SentinelMusic::onSelectMusic);
    }

    private static void onSelectMusic(SelectMusicEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        // The first qualifying Sentinel wins. If none qualifies, the event's music is left as
        // chosen.
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof SentinelEntity sentinel
                    && sentinel.isAlive() && sentinel.isInCombat()
                    && sentinel.distanceToSqr(mc.player) <= RANGE_SQ) {
                event.overrideMusic(battleMusic());
                return;
            }
        }
    }
}
