package com.fensaro.awakened.content.pyrokinetic.npc;

import com.fensaro.awakened.content.pyrokinetic.FlameTone;
import com.fensaro.awakened.content.pyrokinetic.PyroBurningGround;
import com.fensaro.awakened.content.pyrokinetic.PyroFlames;
import com.fensaro.awakened.content.pyrokinetic.PyroHeatState;
import com.fensaro.awakened.content.pyrokinetic.PyrokineticPower;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.npc.MoveTactic;
import com.fensaro.awakened.core.npc.NpcBrain;
import com.fensaro.awakened.core.npc.NpcCaster;
import com.fensaro.awakened.core.npc.NpcContext;
import com.fensaro.awakened.core.npc.NpcKit;
import com.fensaro.awakened.core.npc.NpcMove;
import com.fensaro.awakened.core.npc.NpcTactic;
import com.fensaro.awakened.core.npc.PoweredNpc;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The pyrokinetic NPC's {@link NpcKit}: the fire-specific moves, tactics, clips and housekeeping.
 *
 * <p>The decisions -- which tactic to run, when to cast, where to stand -- belong to the shared
 * {@link NpcBrain}, not to this class.
 */
public final class PyroNpcKit extends NpcKit {
    public static final String ID = "pyrokinetic_npc";

    /** Move ids, used as the lookup keys for move instances. */
    static final String FIREBALL_ID = "fireball";
    static final String BEAM_ID = "flame_beam";
    static final String JETS_ID = "fire_jets";
    static final String BARRAGE_ID = "barrage";
    static final String BACKDRAFT_ID = "backdraft";

    /** Animation clips this kit plays. */
    public static final Identifier FIREBALL_R = AwId.of("fireball_throw_r");
    public static final Identifier FIREBALL_L = AwId.of("fireball_throw_l");
    public static final Identifier FLAME_BEAM = AwId.of("flame_beam");
    public static final Identifier FIRE_JETS = AwId.of("fire_jets");
    public static final Identifier FIRE_JETS_TAP = AwId.of("fire_jets_tap");
    public static final Identifier FIRE_JETS_LAND = AwId.of("fire_jets_land");
    public static final Identifier BARRAGE = AwId.of("pyro_barrage");
    public static final Identifier BACKDRAFT = AwId.of("backdraft");
    public static final Identifier NOTICE = AwId.of("pyro_npc_notice");
    public static final Identifier FLICKER_R = AwId.of("pyro_npc_flicker_r");
    public static final Identifier FLICKER_L = AwId.of("pyro_npc_flicker_l");

    private static final List<Identifier> CLIPS = List.of(
            FIREBALL_R, FIREBALL_L, FLAME_BEAM, FIRE_JETS, FIRE_JETS_TAP, FIRE_JETS_LAND, BARRAGE,
            BACKDRAFT, NOTICE, FLICKER_R, FLICKER_L);

    private static final Identifier SKIN = AwId.of("textures/entity/npc/pyrokinetic.png");

    /** Mastery from which the vent threshold is raised and the low-health push applies. */
    private static final int PUSH_MASTERY = 12;
    /** Below this health fraction the vent threshold gets extra headroom. */
    private static final float PUSH_HEALTH = 0.4f, PUSH_MARGIN = 0.3f;
    /** Radius for counting nearby burning ground as a hazard. */
    private static final double HAZARD_MARGIN = 0.4;
    private static final double FLICKER_SCALE = 0.25;

    /** Turn speed used to face the target while noticing. */
    private static final float NOTICE_SNAP = 60f;
    private static final int NOTICE_SNAP_TICKS = 2;
    /** Tick of the notice clip at which the hand flares. */
    private static final int NOTICE_FLARE_AT = 2;
    /** Arm pitch for the hand position during the notice flare. */
    private static final double NOTICE_ARM_PITCH = 15;

    /** Tick of the flicker clip at which the small flame appears in the hand. */
    private static final int FLICKER_LIGHT_AT = 6;
    private static final int FLICKER_TICKS = 16;
    private static final double FLICKER_ARM_PITCH = 52;

    /** Horizontal search radius for nearby fire to look at. */
    private static final int INTEREST_RADIUS = 6;

    private static final float LOW_MASTERY_MARGIN = 0.02f;

    public PyroNpcKit() {
        super(ID, "pyrokinetic");
    }

    @Override
    public Identifier skin() {
        return SKIN;
    }

    @Override
    public List<NpcMove> createMoves() {
        return List.of(new FireballMove(), new FlameBeamMove(), new FireJetsMove(),
                new BarrageMove(), new BackdraftMove());
    }

    @Override
    public List<NpcTactic> createTactics() {
        return List.of(new PressureTactic(), new PunishTactic(), new KiteTactic(),
                new EvadeTactic(), new BurnTactic(), new FlankTactic(),
                new MoveTactic("traverse", JETS_ID, 5, 1.0f, ""),
                new ZoneTactic(), new CloserTactic());
    }

    /** Whether one more fireball's heat stays within the caster's heat cap. */
    static boolean throwFits(NpcCaster caster) {
        // Each fireball is costed at 0.08 heat and checked against the heat cap, not the lower
        // vent threshold that throwsLeft uses.
        return PyroHeatState.heat(caster) + 0.08f <= PyroHeatState.cap(caster.masteryLevel());
    }

    /** How many more throws the remaining heat headroom below the vent threshold holds. */
    static int throwsLeft(NpcContext ctx) {
        // Room is the unused part of the vent heat. For example, strain 0.5 with a vent heat of
        // 0.6 leaves 0.3.
        float room = (1f - ctx.strain()) * ventHeat(ctx.npc().mastery());
        // 0.3 / 0.08 = 3.75, which floors to 3 throws. The 1.0E-3 stops an exact multiple such as
        // 0.24 from flooring to one less through float rounding. The max keeps the count at 0 once
        // strain passes 1.
        return Math.max(0, (int) Math.floor(room / 0.08f + 1.0E-3));
    }

    @Override
    public List<Identifier> clips() {
        return CLIPS;
    }

    /** Per-tick housekeeping: heat bleed + persistent fire-immunity, then tending whatever clip's running. */
    @Override
    public void passiveTick(NpcCaster caster) {
        // Heat bleeds and fire immunity is renewed every tick before any clip is tended.
        PyroHeatState.tick(caster);
        PyrokineticPower.keepFireImmunity(caster.body(), caster.masteryLevel());
        idleClips(caster);
    }

    /**
     * Tend whatever clip is running. NOTICE ends as soon as the brain leaves the NOTICE state;
     * FLICKER lights a small flame in the hand partway through and clears itself when it ends.
     */
    private static void idleClips(NpcCaster caster) {
        PoweredNpc npc = caster.npc();
        Identifier clip = npc.activeClip();
        if (clip == null) return;
        // NOTICE has no fixed length; it lasts exactly as long as the brain's NOTICE state.
        if (clip.equals(NOTICE) && npc.npcBrain().state() != NpcBrain.State.NOTICE) {
            npc.clearClip();
        } else if (clip.equals(FLICKER_R) || clip.equals(FLICKER_L)) {
            // The flame is lit only on the tick where the age equals FLICKER_LIGHT_AT exactly, so
            // it fires once per clip.
            int age = (int) npc.clipAge(0f);
            if (age == FLICKER_LIGHT_AT) {
                // The hand the clip's arm belongs to, relative to the caster's dominant arm.
                boolean offHand = caster.rightArm(false) != clip.equals(FLICKER_R);
                Vec3 hand = caster.hand(offHand, FLICKER_ARM_PITCH, 0.34, 0.46, 0.6);
                FlameTone tone = FlameTone.of(caster);
                PyroFlames.knot(caster.level(), hand, FLICKER_SCALE, tone);
                PyroFlames.sound(caster, hand, SoundEvents.FIRE_AMBIENT, 0.4f, 1.4f, tone);
            } else if (age >= FLICKER_TICKS) {
                npc.clearClip();
            }
        }
    }

    @Override
    public void onNotice(NpcContext ctx) {
        ctx.npc().showClip(NOTICE);
    }

    @Override
    public void noticeTick(NpcContext ctx, int age) {
        LivingEntity target = ctx.target();
        // She turns toward the target only before the flare tick, so the flare is drawn already
        // facing it.
        if (age < NOTICE_FLARE_AT && target != null) {
            ctx.npc().aimAt(target.getEyePosition(), NOTICE_SNAP);
        }
        // The flare and sound fire once, on NOTICE_FLARE_AT, from the main hand.
        if (age == NOTICE_FLARE_AT) {
            NpcCaster caster = ctx.caster();
            Vec3 hand = caster.hand(false, NOTICE_ARM_PITCH, 0.34, 0.46, 0.6);
            FlameTone tone = FlameTone.of(caster);
            PyroFlames.impactFlare(caster.level(), hand, tone);
            PyroFlames.sound(caster, hand, SoundEvents.FIRECHARGE_USE, 0.5f, 1.3f, tone);
        }
    }

    @Override
    public void onRemoved(NpcCaster caster) {
        // Drops the heat record and any burning ground this body owns, so neither outlives the
        // NPC.
        PyroHeatState.forget(caster);
        PyroBurningGround.clear(caster.body());
    }

    /** Current heat as a fraction of the vent threshold. */
    @Override
    public float strain(NpcCaster caster) {
        int mastery = caster.masteryLevel();
        float vent = ventHeat(mastery);
        // A skilled caster on low health gets extra headroom before venting.
        if (mastery >= PUSH_MASTERY && caster.body().getHealth()
                < caster.body().getMaxHealth() * PUSH_HEALTH) {
            vent += PUSH_MARGIN;
        }
        // The vent value is at least 0.2, so this never divides by zero.
        return PyroHeatState.heat(caster) / vent;
    }

    /** Venting: a hiss and a puff of smoke at the chest. */
    @Override
    public void onVent(NpcContext ctx) {
        NpcCaster caster = ctx.caster();
        Vec3 chest = caster.body().position().add(0, 1.2, 0);
        PyroFlames.sound(caster, chest, SoundEvents.FIRE_EXTINGUISH, 0.7f, 1.4f, FlameTone.of(caster));
        Fx.burst(caster.level(), ParticleTypes.LARGE_SMOKE, chest, 8, 0.35, 0.02);
    }

    /** Fire or lava at the feet, otherwise nearby burning ground. */
    @Override
    @Nullable
    public Vec3 hazardNear(NpcCaster caster) {
        ServerLevel level = caster.level();
        BlockPos feet = caster.body().blockPosition();
        // Fire or lava in the feet block wins over burning ground and returns that block's bottom
        // centre.
        if (level.getBlockState(feet).is(BlockTags.FIRE)
                || level.getFluidState(feet).is(FluidTags.LAVA)) return Vec3.atBottomCenterOf(feet);
        // Returns null when no burning ground lies within HAZARD_MARGIN.
        return PyroBurningGround.burningAt(level, caster.body().position(), HAZARD_MARGIN);
    }

    /** Plays a flicker clip on a random hand unless she is casting. */
    @Override
    public void idleFlourish(NpcCaster caster) {
        PoweredNpc npc = caster.npc();
        if (npc.isCasting()) return;
        // A coin flip picks the hand; rightArm maps it to the matching clip side.
        boolean offHand = caster.body().getRandom().nextBoolean();
        npc.showClip(caster.rightArm(offHand) ? FLICKER_R : FLICKER_L);
    }

    /** The nearest fire, campfire or lava within the search box, by distance-squared. */
    @Override
    @Nullable
    public Vec3 pointOfInterest(NpcCaster caster) {
        ServerLevel level = caster.level();
        BlockPos base = caster.body().blockPosition();
        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        // The box spans 13 × 5 × 13 = 845 blocks and is measured from the block at her feet. Ties
        // keep the first block found, because the comparison is strict.
        for (BlockPos pos : BlockPos.betweenClosed(
                base.offset(-INTEREST_RADIUS, -2, -INTEREST_RADIUS),
                base.offset(INTEREST_RADIUS, 2, INTEREST_RADIUS))) {
            BlockState state = level.getBlockState(pos);
            if (!state.is(BlockTags.FIRE) && !state.is(BlockTags.CAMPFIRES)
                    && !level.getFluidState(pos).is(FluidTags.LAVA)) continue;
            double d = pos.distSqr(base);
            if (d < bestDist) {
                bestDist = d;
                best = Vec3.atCenterOf(pos);
            }
        }
        return best;
    }

    @Override
    public boolean avoidsWater() {
        return true;
    }

    /** The heat at which she vents: her heat cap shifted by a mastery-dependent margin, clamped. */
    public static float ventHeat(int mastery) {
        // The margin is +0.10 from mastery 12, −0.08 for mastery 7–11 and −0.10 below 7. For
        // example, a cap of 0.5 gives 0.6, 0.42 or 0.4.
        float margin = mastery >= PUSH_MASTERY ? 0.10f
                : mastery >= 7 ? -0.08f
                : -(0.08f + LOW_MASTERY_MARGIN);
        // The clamp keeps the threshold in [0.2, 1.0], so strain never divides by zero or a
        // negative number.
        return Mth.clamp(PyroHeatState.cap(mastery) + margin, 0.2f, 1.0f);
    }
}
