package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.core.BlockCracks;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.LoopSound;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Sounds and floor cracks for a gravity well: the opening, the flight loops,
 * the swap to a new well and the close.
 */
final class GravityWellFx {
    private static final String HUM = "graviton_well_hum";
    private static final String RUSH = "graviton_well_rush";

    /**
     * Serials are taken modulo this, so crack-set keys cycle and a well 64 serials later reuses
     * the same key as an earlier one.
     */
    private static final int CRACK_SETS = 64;
    private static final double CRACK_R0 = 0.8;
    private static final double CRACK_R1 = 2.4;
    private static final int CRACK_GROW = 24;
    private static final int CRACK_EVERY = 3;
    private static final int CRACK_FADE = 14;

    private static final double RUSH_FROM = 0.35;
    private static final double RUSH_FULL = 2.2;

    /**
     * The well being voiced: its target, chain count, serial, drawn planet
     * and planet centre.
     */
    record Well(GravityWellMotion.Target target, int chain, int serial, int planet, Vec3 center) {
        /** The block state of the drawn planet's kind, used for its sounds. */
        BlockState material() {
            return GravityWellPlanet.kind(planet).material();
        }

        /** Where the mouth sits on the struck face — {@link GravityWellVisual#throat}. */
        Vec3 throat() {
            return GravityWellVisual.throat(target.point(), target.face());
        }

        boolean onFloor() {
            return target.surface() && target.face() == Direction.UP;
        }
    }

    private GravityWellFx() {
    }

    /** The well opening. */
    static void open(ServerLevel level, ServerPlayer player, Well well) {
        // Pitch rises 0.04 per chained well, capped at four: chain 2 gives 1.08, and chain 10
        // gives 1.16.
        Fx.sound(level, well.center(), AwakenedSounds.WELL_OPEN.get(), SoundSource.PLAYERS, 0.8f,
                1f + 0.04f * Math.min(well.chain(), 4));
        // Place sound of the planet's material.
        Fx.sound(level, well.center(), well.material().getSoundType().getPlaceSound(), SoundSource.PLAYERS, 0.9f, 0.7f);
        // Age 0 gives the smallest disc, with radius 0.8 and centre value 4.
        if (well.onFloor()) cracks(level, player, well, 0);
    }

    /** One tick of flight: the hum loop, the rush loop and the growing floor cracks. */
    static void tick(ServerLevel level, ServerPlayer player, Well well, int age, double speed) {
        // Hum volume ramps from silent to full over the first 8 ticks; at age 4 the pull is 0.5
        // and the volume 0.4.
        float pull = Mth.clamp(age / 8f, 0f, 1f);
        // The key includes the player id so each caster has its own positional hum; stopAt must
        // use the same key.
        LoopSound.keepAt(level, HUM + player.getId(), well.center(),
                AwakenedSounds.WELL_HUM.get(), SoundSource.PLAYERS, 0.8f * pull, 0.9f + 0.05f * Math.min(well.chain(), 4));

        // The rush loop follows the caster and scales with flight speed.
        float rush = (float) Mth.clamp((speed - RUSH_FROM) / (RUSH_FULL - RUSH_FROM), 0, 1);
        // At speed 0.35 or below the rush is silent, and at 2.2 it is full; speed 1.275 gives 0.5,
        // which is volume 0.375 and pitch 1.0.
        LoopSound.keep(player, RUSH, AwakenedSounds.WELL_RUSH.get(), SoundSource.PLAYERS, 0.75f * rush, 0.75f + 0.5f * rush);

        if (!well.onFloor()) return;
        // Cracks are refreshed only every third tick, and only for floor wells.
        if (age % CRACK_EVERY == 0) cracks(level, player, well, age);
    }

    /** The old well ending because a new one replaced it. */
    static void swap(ServerLevel level, ServerPlayer player, Well old) {
        Fx.sound(level, old.center(), AwakenedSounds.WELL_SNAP.get(), SoundSource.PLAYERS, 1f, 1f);
        breakSound(level, old, 1f, 0.8f);
        // Only the hum stops here; the rush loop keeps playing.
        LoopSound.stopAt(level, HUM + player.getId());
        BlockCracks.release(owner(player, old), CRACK_FADE);
        if (old.onFloor()) GravitonGround.floorKick(level, old.target().point(), 6);
    }

    /** The well closing, either after the caster arrived or before. */
    static void close(ServerLevel level, ServerPlayer player, Well well, boolean arrived) {
        // Runs first, so the loops stop and the cracks fade whether or not the caster arrived.
        drop(level, player, well);
        if (!arrived) {
            Fx.sound(level, well.center(), AwakenedSounds.WELL_SNAP.get(), SoundSource.PLAYERS, 0.9f, 1.1f);
            breakSound(level, well, 1f, 0.8f);
            return;
        }
        // Arrived: a softer snap, plus a landing kick if the feet are near the floor.
        Fx.sound(level, well.center(), AwakenedSounds.WELL_SNAP.get(), SoundSource.PLAYERS, 0.5f, 0.8f);
        breakSound(level, well, 0.7f, 0.6f);
        Vec3 feet = player.position();
        var floor = GravitonGround.floor(level, feet);
        // The landing kick and fall sound happen only when the feet are within 0.6 of the floor's
        // top.
        if (floor != null && feet.y - floor.topY() < 0.6) {
            GravitonGround.floorKick(level, feet, 12);
            Fx.sound(level, feet, floor.state().getSoundType().getFallSound(), SoundSource.PLAYERS, 0.8f, 0.8f);
        }
    }

    /** Stops the loops and releases the cracks, with no closing sounds. */
    static void drop(ServerLevel level, ServerPlayer player, Well well) {
        LoopSound.stopAt(level, HUM + player.getId());
        LoopSound.stop(player, RUSH);
        BlockCracks.release(owner(player, well), CRACK_FADE);
    }

    /** The break sound of the planet's material. */
    private static void breakSound(ServerLevel level, Well well, float volume, float pitch) {
        Fx.sound(level, well.center(), well.material().getSoundType().getBreakSound(), SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * The crack set for this well; serials cycle through a fixed number of
     * sets per player.
     */
    private static Object owner(ServerPlayer player, Well well) {
        return BlockCracks.owner(player, "gravity_well_" + Math.floorMod(well.serial(), CRACK_SETS));
    }

    private static void cracks(ServerLevel level, ServerPlayer player, Well well, int age) {
        // The disc grows over CRACK_GROW ticks; at age 12 the grow is 0.5, the radius 1.6 and the
        // centre value 4 + round(2.5) = 7.
        float grow = Mth.clamp(age / (float) CRACK_GROW, 0f, 1f);
        double radius = Mth.lerp(grow, CRACK_R0, CRACK_R1);
        int centre = 4 + Math.round(5f * grow);

        // Centred slightly below the target point, inside the floor block.
        Vec3 at = well.target().point().subtract(0, 0.3, 0);
        BlockCracks.disc(level, owner(player, well), at, radius, centre, 1, BlockCracks.Timing.STEADY);
    }
}
