package com.fensaro.awakened.content.earth;

import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Earth-element effects — block particles and sounds use the block of the given
 * {@link EarthMaterial}, so rocks and sand look and sound as themselves.
 */
public final class EarthFx {
    private EarthFx() {}

    /** A thrown rock leaving the caster's hand: a small burst and the place sound. */
    static void rockThrow(ServerLevel l, Vec3 hand, EarthMaterial mat) {
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, mat.state()), hand, 8, 0.25, 0.04);
        Fx.sound(l, hand, mat.state().getSoundType().getPlaceSound(), SoundSource.PLAYERS, 0.9f, 0.8f);
    }

    /** Direct hit: the rock erupts where it struck — chips + dust + the heavy break. */
    static void rockImpact(ServerLevel l, Vec3 p, EarthMaterial mat) {
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, mat.state()), p, 22, 0.55, 0.12);
        Fx.burst(l, ParticleTypes.POOF, p, 6, 0.4, 0.02);
        Fx.sound(l, p, mat.state().getSoundType().getBreakSound(), SoundSource.PLAYERS, 1.1f, 0.7f);
    }

    /** A stone spike stamps down at the impact point. */
    static void rockStamp(ServerLevel l, Vec3 at, EarthMaterial mat) {
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, mat.state()), at.add(0, 0.1, 0), 12, 0.4, 0.1);
        Fx.sound(l, at, mat.state().getSoundType().getPlaceSound(), SoundSource.PLAYERS, 0.9f, 0.7f);
    }

    /** A flung splinter leaving the blast. */
    static void rockFling(ServerLevel l, Vec3 at, EarthMaterial mat) {
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, mat.state()), at, 6, 0.2, 0.05);
        Fx.sound(l, at, mat.state().getSoundType().getHitSound(), SoundSource.PLAYERS, 1.0f, 0.9f);
    }

    /** Ground-slam impact, scaled by what you slammed onto. */
    static void materialImpact(ServerLevel l, Vec3 p, EarthMaterial mat) {
        // Switches on kind(), so borrowing materials use their category's branch: SOUL_SAND takes
        // the SAND branch but shows soul sand particles. GRAVEL and DIRT categories add nothing
        // here.
        switch (mat.kind()) {
            case STONE -> Fx.groundImpact(l, p, 2.5, true);
            case SAND -> {
                Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, mat.state()), p, 60, 1.4, 0.02);
                Fx.burst(l, ParticleTypes.POOF, p, 22, 1.2, 0.01);
            }
            default -> {}
        }
    }

    /** A hovering rock breaking up. */
    static void rockCrumble(ServerLevel l, Vec3 at, EarthMaterial mat) {
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, mat.state()), at, 16, 0.45, 0.08);
        Fx.burst(l, ParticleTypes.POOF, at, 5, 0.35, 0.02);
        Fx.sound(l, at, mat.state().getSoundType().getBreakSound(), SoundSource.PLAYERS, 0.9f, 0.6f);
    }

    // ---------------------------------------------------------------- Ground Pillar

    /** Upheaval erupting at the pillar's base as the column starts to rise. */
    static void upheave(ServerLevel l, Vec3 base, EarthMaterial mat) {
        // One particle option serves all three debris bursts, since the material does not change
        // within the call.
        BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, mat.state());
        Fx.burst(l, debris, base.add(0, 0.2, 0), 24, 0.6, 0.18);
        Fx.burst(l, debris, base.add(0, 1.2, 0), 10, 0.5, 0.12);
        Fx.burst(l, ParticleTypes.POOF, base, 8, 0.7, 0.02);
        Fx.sound(l, base, mat.state().getSoundType().getPlaceSound(), SoundSource.PLAYERS, 1.2f, 0.5f);
        Fx.sound(l, base, mat.state().getSoundType().getBreakSound(), SoundSource.PLAYERS, 1.0f, 0.6f);
        Fx.groundImpact(l, base, 2.0, false);
        Fx.shake(l, base, 14, 0.16f, 0, 8);
    }

    /** The rising column's top cracking open. */
    static void upheaveCrack(ServerLevel l, Vec3 top, EarthMaterial mat) {
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, mat.state()), top, 18, 0.5, 0.22);
        Fx.burst(l, ParticleTypes.POOF, top, 8, 0.6, 0.03);
        Fx.sound(l, top, mat.state().getSoundType().getBreakSound(), SoundSource.PLAYERS, 1.3f, 0.45f);
        Fx.shake(l, top, 16, 0.22f, 2, 10);
    }

    /** A column of debris particles filling the gap from base to {@code topY}, widening with height. */
    static void upheaveColumn(ServerLevel l, Vec3 base, double topY, EarthMaterial mat, int age) {
        // The height is floored at 1.0, so a top at or below the base still gives a short column.
        // The +0.5 reaches just past the top. For example, base.y 64 and topY 67 give a height of
        // 3.5 and eight bursts at y 0, 0.5 … 3.5.
        double height = Math.max(1.0, topY - base.y + 0.5);
        BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, mat.state());
        for (double y = 0; y <= height; y += 0.5) {
            // Spread grows by 0.03 per block of height: 0.18 at the base and 0.285 at y 3.5.
            double spread = 0.18 + y * 0.03;
            Fx.burst(l, debris, base.add(0, y, 0), 2, spread, 0.05);
        }
        Fx.burst(l, ParticleTypes.POOF, base.add(0, height, 0), 3, 0.3, 0.02);
        Fx.burst(l, ParticleTypes.POOF, base, 4, 0.5, 0.02);
    }

    // ------------------------------------------------------------------- Fault Line

    /** The foot-stomp's direct hit. */
    static void faultStomp(ServerLevel l, Vec3 at, EarthMaterial mat) {
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, mat.state()), at.add(0, 0.1, 0), 14, 0.7, 0.05);
        Fx.sound(l, at, mat.state().getSoundType().getBreakSound(), SoundSource.PLAYERS, 1.3f, 0.5f);
        Fx.groundImpact(l, at, 2.2, false);
        Fx.shake(l, at, 16, 0.16f, 0, 9);
    }

    /** The spike's direct hit — a single sharp stamp, smaller than {@link #faultStomp}. */
    static void faultSpike(ServerLevel l, Vec3 at, EarthMaterial mat) {
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, mat.state()), at, 6, 0.3, 0.14);
        Fx.sound(l, at, mat.state().getSoundType().getBreakSound(), SoundSource.PLAYERS, 0.8f, 0.7f);
        Fx.shake(l, at, 12, 0.08f, 0, 6);
    }

    /** The tear crawling along the ground between two points — a thin chain of dust
     *  spawned along the segment. */
    static void faultTear(ServerLevel l, Vec3 from, Vec3 to, EarthMaterial mat) {
        BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, mat.state());
        int steps = 4;
        // Starts at i = 1, so the from point is skipped and the to point is included (t = 0.25,
        // 0.5, 0.75, 1.0). Chained segments therefore never double up on a shared endpoint.
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            Vec3 p = from.add(to.subtract(from).scale(t)).add(0, 0.1, 0);
            Fx.burst(l, debris, p, 2, 0.18, 0.02);
            Fx.burst(l, ParticleTypes.POOF, p, 1, 0.2, 0.01);
        }
    }

    /** The wave's crown hit. */
    static void faultCrown(ServerLevel l, Vec3 c, EarthMaterial mat) {
        // The crown plays two break sounds at different volume and pitch around the ground impact,
        // giving a layered crash.
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, mat.state()), c.add(0, 0.4, 0), 46, 1.4, 0.26);
        Fx.burst(l, ParticleTypes.POOF, c.add(0, 0.3, 0), 16, 1.3, 0.04);
        Fx.sound(l, c, mat.state().getSoundType().getBreakSound(), SoundSource.PLAYERS, 1.5f, 0.4f);
        Fx.groundImpact(l, c, 3.0, true);
        Fx.sound(l, c, mat.state().getSoundType().getBreakSound(), SoundSource.PLAYERS, 1.2f, 0.6f);
        Fx.shake(l, c, 24, 0.35f, 4, 16);
    }

    // ----------------------------------------------------------------- Titan's Maul

    /** Forge: debris at the foe's feet and around the maul head as it forms. */
    static void maulForge(ServerLevel l, Vec3 foeFeet, Vec3 headCenter, EarthMaterial mat) {
        BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, mat.state());
        Fx.burst(l, debris, foeFeet.add(0, 0.1, 0), 24, 1.1, 0.05);
        Fx.burst(l, ParticleTypes.POOF, foeFeet, 10, 0.8, 0.02);
        Fx.burst(l, debris, headCenter, 32, 2.1, 0.04);
        Fx.burst(l, ParticleTypes.POOF, headCenter, 12, 1.7, 0.02);
        Fx.sound(l, headCenter, mat.state().getSoundType().getPlaceSound(), SoundSource.PLAYERS, 1.4f, 0.45f);
        Fx.sound(l, foeFeet, mat.state().getSoundType().getHitSound(), SoundSource.PLAYERS, 1.2f, 0.35f);
    }

    /**
     * A lighter form of maulTell, with fewer particles and no sound.
     */
    static void maulLoom(ServerLevel l, Vec3 headBottom, EarthMaterial mat) {
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, mat.state()), headBottom, 3, 1.5, 0.01);
        Fx.burst(l, ParticleTypes.POOF, headBottom.add(0, -0.2, 0), 2, 1.1, 0.0);
    }

    /** The telegraph while the head is still in the air. */
    static void maulTell(ServerLevel l, Vec3 headBottom, EarthMaterial mat) {
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, mat.state()), headBottom, 10, 1.6, 0.02);
        Fx.burst(l, ParticleTypes.POOF, headBottom.add(0, -0.2, 0), 5, 1.2, 0.0);
        Fx.sound(l, headBottom, mat.state().getSoundType().getHitSound(), SoundSource.PLAYERS, 1.1f, 0.3f);
    }

    /** Debris streaming below the head as it falls. */
    static void maulFall(ServerLevel l, Vec3 headBottom, EarthMaterial mat) {
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, mat.state()), headBottom, 4, 0.5, 0.06);
        Fx.burst(l, ParticleTypes.POOF, headBottom.add(0, 0.1, 0), 2, 0.4, 0.02);
    }

    /** A small dust wisp as the head settles. */
    static void maulSettle(ServerLevel l, Vec3 at, EarthMaterial mat) {
        Fx.burst(l, ParticleTypes.POOF, at.add(0, 0.1, 0), 10, 1.0, 0.01);
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, mat.state()), at.add(0, 0.1, 0), 6, 0.8, 0.03);
    }

    /** Impact: the shockwave at the strike point. */
    static void maulSlam(ServerLevel l, Vec3 impact, EarthMaterial mat) {
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, mat.state()), impact, 64, 1.7, 0.34);
        Fx.burst(l, ParticleTypes.POOF, impact, 20, 1.5, 0.06);
        Fx.burst(l, ParticleTypes.LARGE_SMOKE, impact.add(0, 0.4, 0), 14, 1.3, 0.03);
        Fx.sound(l, impact, mat.state().getSoundType().getBreakSound(), SoundSource.PLAYERS, 1.6f, 0.3f);
        Fx.groundImpact(l, impact, 4.0, true);
        Fx.sound(l, impact, mat.state().getSoundType().getBreakSound(), SoundSource.PLAYERS, 1.3f, 0.5f);
        Fx.shake(l, impact, 30, 0.46f, 6, 18);
    }

    /** The material flavor layered on top of the slam. */
    static void maulMaterial(ServerLevel l, Vec3 at, EarthMaterial mat) {
        BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, mat.state());
        // Switches on kind(), which always yields one of the four categories, so with the current
        // entries the default branch is never reached.
        switch (mat.kind()) {
            case STONE -> Fx.groundImpact(l, at, 3.0, false);
            case SAND -> {
                Fx.burst(l, debris, at, 70, 1.6, 0.02);
                Fx.burst(l, ParticleTypes.POOF, at, 26, 1.5, 0.01);
            }
            case GRAVEL -> Fx.burst(l, debris, at.add(0, 0.3, 0), 70, 2.4, 0.18);
            case DIRT -> Fx.burst(l, debris, at.add(0, 0.2, 0), 20, 1.0, 0.08);
            default -> {}
        }
    }

    /** A victim being pressed under the head: dust, sometimes debris, and a groan. */
    static void maulPress(ServerLevel l, Vec3 at, EarthMaterial mat) {
        Fx.burst(l, ParticleTypes.POOF, at.add(0, 0.2, 0), 8, 0.7, 0.02);
        // Only about half the calls add block debris; the dust and the sound always play.
        if (l.random.nextInt(2) == 0) {
            Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, mat.state()), at.add(0, 0.2, 0), 10, 0.6, 0.05);
        }
        Fx.sound(l, at, mat.state().getSoundType().getHitSound(), SoundSource.PLAYERS, 0.9f, 0.4f);
    }

    /** Final crumble of the maul head. */
    static void maulCrumble(ServerLevel l, Vec3 at, EarthMaterial mat) {
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, mat.state()), at.add(0, 0.6, 0), 54, 1.6, 0.16);
        Fx.burst(l, ParticleTypes.POOF, at.add(0, 0.6, 0), 20, 1.4, 0.04);
        Fx.sound(l, at, mat.state().getSoundType().getBreakSound(), SoundSource.PLAYERS, 1.5f, 0.45f);
    }

    // -------------------------------------------------------------------- Stone Mech

    // The mech effects always use stone or cobblestone, regardless of the ground material.

    static void mechAssemble(ServerLevel l, Vec3 at) {
        BlockState stone = Blocks.STONE.defaultBlockState();
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, stone), at.add(0, 1.0, 0), 30, 1.0, 0.1);
        Fx.burst(l, ParticleTypes.POOF, at.add(0, 1.0, 0), 14, 1.0, 0.05);
        Fx.sound(l, at, stone.getSoundType().getPlaceSound(), SoundSource.PLAYERS, 1.5f, 0.4f);
    }

    /**
     * Particles come from torso height, while the sound stays at the given feet position.
     */
    static void mechHit(ServerLevel l, Vec3 at) {
        BlockState stone = Blocks.STONE.defaultBlockState();
        Vec3 mid = at.add(0, 1.6, 0); // torso height
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, stone), mid, 10, 0.6, 0.08);
        Fx.sound(l, at, stone.getSoundType().getHitSound(), SoundSource.PLAYERS, 1.0f, 0.5f);
    }

    static void mechCrumble(ServerLevel l, Vec3 at) {
        // Uses cobblestone here, while assemble and hit use stone, so the wreck reads as broken
        // rubble.
        BlockState cobble = Blocks.COBBLESTONE.defaultBlockState();
        Fx.burst(l, new BlockParticleOption(ParticleTypes.BLOCK, cobble), at.add(0, 1.0, 0), 44, 1.3, 0.15);
        Fx.burst(l, ParticleTypes.POOF, at.add(0, 1.0, 0), 16, 1.2, 0.04);
        Fx.sound(l, at, cobble.getSoundType().getBreakSound(), SoundSource.PLAYERS, 1.5f, 0.5f);
    }
}
