package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.BlockCracks;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Shockwaves;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The body effects of Mass Control: the crack disc standing under a heavy player's feet,
 * the motes and floor dust around a light player, the beat played when the tier shifts,
 * and the landing and thump effects. State is kept per player and dropped through
 * {@link #forget}, so a crack lease never outlives the stand that drew it.
 */
final class MassControlFx {
    private MassControlFx() {
    }

    /**
     * Each effect gets its own crack owner per player, so clearing one (the stand on a tier drop,
     * say) leaves the others, such as a fading trail, untouched.
     */
    private static Object standOwner(ServerPlayer player) {
        return BlockCracks.owner(player, "mass_stand");
    }

    private static Object trailOwner(ServerPlayer player) {
        return BlockCracks.owner(player, "mass_trail");
    }

    private static Object beatOwner(ServerPlayer player) {
        return BlockCracks.owner(player, "mass_beat");
    }

    private static Object landOwner(ServerPlayer player) {
        return BlockCracks.owner(player, "mass_land");
    }

    /**
     * Drops a player's state and the stand, trail and beat cracks they own. The landing
     * cracks are left to fade on their own.
     */
    static void forget(ServerPlayer player) {
        STATE.remove(player.getUUID());
        BlockCracks.clear(standOwner(player));
        BlockCracks.clear(trailOwner(player));
        BlockCracks.clear(beatOwner(player));
    }

    /**
     * The per-tick body effects: the shift beat, then the heavy or light effects for the
     * current tier.
     */
    static void body(ServerLevel level, ServerPlayer player, int tier) {
        // Made on demand because body can run before any shift. A fresh State starts with beatAge
        // at BEAT_TICKS, so no ring plays until changed is called.
        State st = STATE.computeIfAbsent(player.getUUID(), k -> new State());
        // The ring ticks before the visibility and tier checks, so a shift ring plays out its full
        // run on every tier, including 0.
        tickBeat(level, player, st);
        // An invisible or spectating player shows nothing, and their stand crack is dropped
        // at once rather than left to run out its lease.
        if (player.isInvisible() || player.isSpectator()) {
            dropStanding(level, player, st);
            return;
        }
        if (tier > 0) {
            heavy(level, player, st, tier);
            return;
        }
        dropStanding(level, player, st);
        if (tier < 0) {
            // light takes the magnitude, 1..3, never a negative tier.
            light(level, player, -tier);
        }
    }

    private static void dropStanding(ServerLevel level, ServerPlayer player, State st) {
        // This keys on st.floor. Once it is null (in the air, or after a shift), the clear is
        // skipped and any stand crack left behind runs out its lease.
        if (st.floor != null) {
            BlockCracks.clear(standOwner(player));
            st.floor = null;
        }
    }

    // The heavy half: the stand crack under the feet, the tier-3 trail, and block chips
    // kicked up while moving.
    private static void heavy(ServerLevel level, ServerPlayer player, State st, int n) {
        double x = player.getX(), y = player.getY(), z = player.getZ();
        // The stand crack: a lease refreshed every CRACK_REFRESH ticks, redrawn and trimmed
        // to the new disc whenever the floor block under the player changes.
        if (player.onGround()) {
            // Half a block down finds the block the feet rest on.
            BlockPos floor = BlockCracks.floorTop(level, x, y - 0.5, z);
            // Objects.equals allows null on either side, so going from no floor to a floor (first
            // tick, landing, after a shift) counts as a move.
            boolean moved = !Objects.equals(floor, st.floor);
            // On tier 3 each step leaves the old floor block cracked, holding and then fading.
            if (moved && st.floor != null && n == 3) {
                // The trail marks the block just left, st.floor, not the new one.
                BlockCracks.crack(level, trailOwner(player), st.floor,
                        TRAIL_STAGE, BlockCracks.Timing.holdThenFade(TRAIL_HOLD, TRAIL_FADE));
            }
            if (floor == null) {
                if (moved) {
                    BlockCracks.clear(standOwner(player));
                }
            } else if (moved || player.tickCount % CRACK_REFRESH == 0) {
                // STAND_* are indexed by n, so heavy needs n in 1..3. A higher tier would index
                // past the arrays.
                List<BlockPos> now = BlockCracks.disc(level, standOwner(player), player.position(),
                        STAND_RADIUS[n], STAND_CENTRE[n], STAND_EDGE[n], BlockCracks.Timing.lease(CRACK_LEASE));
                if (moved) {
                    // This drops the old disc's blocks that the new disc no longer covers. A plain
                    // refresh keeps the same blocks and needs no trim.
                    BlockCracks.clearExcept(standOwner(player), now);
                }
            }
            st.floor = floor;
        } else {
            // In the air there is nothing to crack and no ground to kick up.
            st.floor = null;
            return;
        }
        // Chips are sent only every BODY_PERIOD (4) ticks.
        if (player.tickCount % BODY_PERIOD != 0 || !player.onGround()) {
            return;
        }
        // xo and zo are last tick's position. 0.001 is a squared distance, about 0.03 blocks moved
        // per tick.
        double dx = x - player.xo, dz = z - player.zo;
        if (dx * dx + dz * dz <= 0.001) {
            return; // standing still kicks up nothing
        }
        // Block chips from the floor under a moving heavy player, more with each tier.
        Fx.Floor floor = Fx.floorUnder(level, x, y - 0.2, z, 2);
        if (floor != null) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor.state()),
                    x, floor.topY() + 0.05, z, n, 0.25, 0.02, 0.25, 0.02);
        }
    }

    // The light half: floor dust and chips close to the ground, pale motes around the body,
    // and a ring under the feet when floating high at tier 3.
    private static void light(ServerLevel level, ServerPlayer player, int n) {
        double x = player.getX(), y = player.getY(), z = player.getZ();
        // Only a floor within LIGHT_FLOOR_REACH below counts as near.
        Fx.Floor floor = Fx.floorUnder(level, x, y - 0.05, z, (int) Math.ceil(LIGHT_FLOOR_REACH) + 1);
        boolean nearFloor = floor != null && y - floor.topY() <= LIGHT_FLOOR_REACH;
        // At tier 3 away from the floor, a faint ring pulses under the feet.
        if (n == 3 && !nearFloor && player.tickCount % FLOAT_RING_PERIOD == 0) {
            Vfx.effect(VfxEntity.Kind.RING, new Vec3(x, y + 0.02, z))
                    .scale(0.5)
                    .color(0xFFE2C4)
                    .lifetime(6)
                    .intensity(0.45f)
                    .spawn(level);
        }
        if (player.tickCount % BODY_PERIOD != 0) {
            return;
        }
        // Near the floor, dust rises from it.
        if (nearFloor) {
            // 2n puffs: 2, 4 or 6 per burst.
            floorDust(level, floor, x, z, 2 * n, 0.4, 0.03);
            // On the ground from tier 2, block chips come loose too.
            if (n >= 2 && player.onGround()) {
                // n - 1 chips: 1 at tier 2, 2 at tier 3.
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor.state()),
                        x, floor.topY() + 0.05, z, n - 1, 0.3, 0.0, 0.3, 0.0);
            }
        }
        // n + 1 motes (2 to 4), on a ring 0.6 to 0.8 out and 0.2 to 1.1 above the feet.
        for (int i = 0; i < n + 1; i++) {
            double a = level.random.nextDouble() * Math.PI * 2.0;
            double r = 0.6 + level.random.nextDouble() * 0.2;
            double my = y + 0.2 + level.random.nextDouble() * 0.9;
            // Sent per viewer so the owner's own view stays clear unless showOwnBody is set.
            exceptOwner(level, player, PALE_MOTE, x + Math.cos(a) * r, my, z + Math.sin(a) * r,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    // The pale mote drifting around a light player's body.
    private static final DustParticleOptions PALE_MOTE = Fx.dust(0xFFE2C4, 0.8f);

    // How far the floor's own colour is lifted toward white for the floor dust, so dark
    // blocks still show.
    private static final float FLOOR_DUST_LIFT = 0.25f;

    /**
     * Dust in the floor block's map colour, lifted toward white, rising from the floor's top.
     * A block without a map colour falls back to grey.
     */
    private static void floorDust(ServerLevel level, Fx.Floor floor, double x, double z,
                                  int count, double spread, double rise) {
        // Half a block under the top is the floor block itself, where its map colour is read.
        BlockPos pos = BlockPos.containing(x, floor.topY() - 0.5, z);
        int rgb = floorColor(level, floor.state(), pos);
        DustParticleOptions dust = Fx.dust(rgb, 1.0f);
        for (int i = 0; i < count; i++) {
            double px = x + (level.random.nextDouble() * 2.0 - 1.0) * spread;
            double pz = z + (level.random.nextDouble() * 2.0 - 1.0) * spread;
            // With a count of 0, the offsets act as a direction and the last value as speed, so
            // each puff rises straight up at 0.7 to 1.3 times rise.
            level.sendParticles(dust, px, floor.topY() + 0.06, pz, 0, 0.0, 1.0, 0.0,
                    rise * (0.7 + level.random.nextDouble() * 0.6));
        }
    }

    private static int floorColor(ServerLevel level, BlockState state, BlockPos pos) {
        int c = state.getMapColor(level, pos).col;
        // A col of 0 falls back to mid grey.
        if (c == 0) {
            c = 0x808080;
        }
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // Each channel moves a quarter of the way to 255. Grey 0x80 (128) gains round(127 * 0.25)
        // = 32 and becomes 0xA0. A channel never passes 255.
        r += Math.round((255 - r) * FLOOR_DUST_LIFT);
        g += Math.round((255 - g) * FLOOR_DUST_LIFT);
        b += Math.round((255 - b) * FLOOR_DUST_LIFT);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * The beat of a tier shift. Heavier cracks the floor under the feet, throws block chips
     * and plays the heavier sound (with a short shake at tier 3); lighter clears the cracks,
     * raises floor dust when near the ground and plays the lighter sound; a return to tier 0
     * clears the cracks and plays the reset sound. The pitch follows the new tier.
     */
    static void changed(ServerLevel level, ServerPlayer player, int from, int to) {
        State st = STATE.computeIfAbsent(player.getUUID(), k -> new State());
        // A shift to 0 is a reset whatever its direction. from == to also gives 0 and plays as a
        // reset.
        st.beatKind = to == 0 ? 0 : Integer.signum(to - from);
        // An age of 0 restarts the shift ring on the next body tick.
        st.beatAge = 0;
        Vec3 pos = player.position();
        Fx.Floor floor = Fx.floorUnder(level, pos.x, pos.y - 0.2, pos.z, 2);
        float pitch = ladderPitch(to);
        // Forget the old stand so the next body tick redraws it for the new tier.
        st.floor = null;
        if (st.beatKind > 0) {
            // A brief, stronger crack under the feet on the shift itself.
            BlockPos under = BlockCracks.floorTop(level, pos.x, pos.y - 0.5, pos.z);
            if (under != null && player.onGround() && to > 0) {
                // The beat crack is three stages over the stand centre, capped at 9: tier 1 gives
                // 6, tier 2 gives 7, tier 3 gives 9. The to > 0 test keeps the STAND_CENTRE index
                // in 1..3.
                BlockCracks.crack(level, beatOwner(player), under, Math.min(9, STAND_CENTRE[to] + 3), BlockCracks.Timing.lease(BEAT_CRACK_TICKS));
            }
            if (floor != null && player.onGround()) {
                BlockParticleOption chip = new BlockParticleOption(ParticleTypes.BLOCK, floor.state());
                // Six chips 60° apart, each jittered by up to 0.5 rad. With a count of 0, each
                // flies outward along (cos a, 0.1, sin a) at 0.25.
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI / 3.0 + level.random.nextDouble() * 0.5;
                    level.sendParticles(chip, pos.x + Math.cos(a) * 0.3, floor.topY() + 0.05, pos.z + Math.sin(a) * 0.3, 0, Math.cos(a), 0.1, Math.sin(a), 0.25);
                }
                // The floor block's own place sound, pitched below the beat.
                play(level, pos, floor.state().getSoundType().getPlaceSound(), 0.5f, pitch * 0.8f);
            }
            play(level, pos, AwakenedSounds.MASS_HEAVIER.get(), 0.7f, pitch);
            if (to == 3) {
                // A short shake for the player reaching the heaviest tier.
                Fx.shakeFor(player, player.getEyePosition(), 4.0, 0.03f, 2, 4);
            }
        } else if (st.beatKind < 0) {
            // Lighter and reset drop the stand and beat cracks at once. A tier-3 trail is left to
            // fade.
            BlockCracks.clear(standOwner(player));
            BlockCracks.clear(beatOwner(player));
            if (floor != null && pos.y - floor.topY() <= LIGHT_FLOOR_REACH) {
                floorDust(level, floor, pos.x, pos.z, 8, 0.45, 0.06);
            }
            play(level, pos, AwakenedSounds.MASS_LIGHTER.get(), 0.7f, pitch);
        } else {
            BlockCracks.clear(standOwner(player));
            BlockCracks.clear(beatOwner(player));
            play(level, pos, AwakenedSounds.MASS_RESET.get(), 0.7f, pitch);
        }
    }

    // Three semitones per tier: lower as the player gets heavier, higher as they get lighter.
    private static float ladderPitch(int tier) {
        // Tier 3 gives 2^-0.75 ≈ 0.59, tier 0 gives 1.0 and tier -3 gives 2^0.75 ≈ 1.68.
        return (float) Math.pow(2.0, -tier * 3.0 / 12.0);
    }

    private static void play(ServerLevel level, Vec3 pos, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, pos.x, pos.y, pos.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    // The shift ring over BEAT_TICKS ticks: an orange ring shrinking at the feet for heavier,
    // a pale ring rising and widening for lighter, a single pale ring for a reset.
    private static void tickBeat(ServerLevel level, ServerPlayer player, State st) {
        // Stays idle until changed sets beatAge back to 0.
        if (st.beatAge >= BEAT_TICKS) {
            return;
        }
        int i = st.beatAge++;
        // i runs 0..5, so t steps 0, 0.2 … 1.0. The heavy ring shrinks from 1.4 to 0.4. The light
        // ring widens from 0.4 to 1.3 while rising from 0.05 to 0.5.
        float t = i / (float) (BEAT_TICKS - 1);
        Vec3 feet = player.position();
        if (st.beatKind > 0) {
            ring(level, feet.add(0.0, 0.05, 0.0), 1.4 - 1.0 * t, 0xFF8A3D, BEAT_RING_LIFE, 1.0f);
        } else if (st.beatKind < 0) {
            ring(level, feet.add(0.0, 0.05 + 0.45 * t, 0.0), 0.4 + 0.9 * t, 0xFFE2C4, BEAT_RING_LIFE, 0.9f);
        } else if (i == 0) {
            // A reset spawns only one ring, on the first tick, and it lasts BEAT_CRACK_TICKS.
            ring(level, feet.add(0.0, 0.05, 0.0), 0.8, 0xFFE2C4, BEAT_CRACK_TICKS, 0.55f);
        }
    }

    private static void ring(ServerLevel level, Vec3 at, double radius, int rgb, int life, float intensity) {
        Vfx.effect(VfxEntity.Kind.HALO, at).scale(radius).color(rgb).lifetime(life).intensity(intensity).spawn(level);
    }

    /**
     * The heavy landing: a crack disc around the feet that holds and then fades, a silent
     * ground shockwave out to {@code radius}, blocks heaving around the rim, the landing and
     * floor break sounds, and camera shake for onlookers and the player.
     */
    static void landing(ServerLevel level, ServerPlayer player, double radius) {
        Vec3 feet = player.position();
        // forget never clears the landing owner, so this disc always runs its 6-tick hold and
        // 36-tick fade.
        BlockCracks.disc(level, landOwner(player), feet, 2.5, 8, 4, BlockCracks.Timing.holdThenFade(6, 36));
        // The wave is silenced and stripped of ring and shake because the sounds and shakes below
        // supply them.
        Fx.groundShockwave(level, feet, 0.5, radius, 6,
                Shockwaves.Style.DEFAULT.silent().noGlowRing().noShake());
        // Five heaved blocks spread around the landing at random angles and distances,
        // alternating between two variants.
        for (int i = 0; i < 5; i++) {
            // Five slots 72° apart, each jittered up to 0.8 rad, at 0.9 to 1.8 blocks out. i % 2
            // alternates the last argument between 0 and 1.
            double a = i * Math.PI * 2.0 / 5.0 + level.random.nextDouble() * 0.8;
            double r = 0.9 + level.random.nextDouble() * 0.9;
            double px = feet.x + Math.cos(a) * r, pz = feet.z + Math.sin(a) * r;
            Fx.Floor f = Fx.floorUnder(level, px, feet.y - 0.2, pz, 2);
            if (f != null) {
                Vfx.blockHeave(level, new Vec3(px, f.topY(), pz), f.state(),
                        0.3, 0.3, 0.3, 14, level.random.nextFloat() * 360f, 0.3, 12f, i % 2);
            }
        }
        Fx.Floor floor = Fx.floorUnder(level, feet.x, feet.y - 0.2, feet.z, 2);
        Fx.sound(level, feet, AwakenedSounds.MASS_LAND.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        if (floor != null) {
            play(level, feet, floor.state().getSoundType().getBreakSound(),
                    0.6f, 0.55f);
        }
        // Shakes everyone within 8 blocks of the feet.
        Fx.shake(level, feet, 8.0, 0.08f, 3, 6);
        // The landing player's own screen shakes as well.
        Fx.shakeFor(player, player.getEyePosition(), 4.0, 0.05f, 2, 6);
    }

    /**
     * A lighter landing: the floor block's fall sound under a quiet, higher landing sound.
     */
    static void thump(ServerLevel level, ServerPlayer player) {
        Vec3 feet = player.position();
        Fx.Floor floor = Fx.floorUnder(level, feet.x, feet.y - 0.2, feet.z, 2);
        if (floor != null) {
            play(level, feet, floor.state().getSoundType().getFallSound(), 0.8f, 0.7f);
        }
        Fx.sound(level, feet, AwakenedSounds.MASS_LAND.get(), SoundSource.PLAYERS, 0.35f, 1.25f);
    }

    // Sends a particle to every player within 32 blocks, skipping the owner unless
    // showOwnBody is set.
    private static void exceptOwner(ServerLevel level, ServerPlayer owner, ParticleOptions p,
                                    double x, double y, double z, int count,
                                    double dx, double dy, double dz, double speed) {
        for (ServerPlayer viewer : level.players()) {
            // && binds tighter than ||: a viewer is skipped if it is the owner with showOwnBody
            // off, or if it is more than 32 blocks away (1024 squared).
            if (viewer == owner && !showOwnBody || viewer.distanceToSqr(x, y, z) > 32 * 32) {
                continue;
            }
            level.sendParticles(viewer, p, false, false, x, y, z, count, dx, dy, dz, speed);
        }
    }

    /**
     * volatile so a change made on another thread is seen by the server tick.
     */
    static volatile boolean showOwnBody;

    // Cadence of the moving-heavy block chips and the light motes and dust.
    private static final int BODY_PERIOD = 4;
    // The stand crack's refresh cadence and its lease, which outlasts the cadence.
    private static final int CRACK_REFRESH = 8;
    private static final int CRACK_LEASE = 14;
    // The stand crack per tier (index 1..3): centre stage, edge stage and disc radius.
    private static final int[] STAND_CENTRE = {-1, 3, 4, 6};
    private static final int[] STAND_EDGE = {-1, 1, 2, 3};
    private static final double[] STAND_RADIUS = {0.0, 0.6, 1.0, 1.5};
    // The tier-3 trail: the crack left on each floor block stepped off.
    private static final int TRAIL_STAGE = 4;
    private static final int TRAIL_HOLD = 6;
    private static final int TRAIL_FADE = 24;

    // How close a floor below a light player must be to count as near.
    private static final double LIGHT_FLOOR_REACH = 1.5;
    // The cadence of the ring under a high-floating tier-3 player.
    private static final int FLOAT_RING_PERIOD = 10;

    // How many ticks the shift ring plays.
    private static final int BEAT_TICKS = 6;
    private static final int BEAT_RING_LIFE = 4;
    private static final int BEAT_CRACK_TICKS = 8;

    private static final class State {
        BlockPos floor;
        // The shift beat: direction (+heavier, -lighter, 0 reset) and its age against BEAT_TICKS.
        int beatKind;
        int beatAge = BEAT_TICKS;
    }

    /**
     * Keyed by UUID and cleared through forget.
     */
    private static final Map<UUID, State> STATE = new ConcurrentHashMap<>();
}
