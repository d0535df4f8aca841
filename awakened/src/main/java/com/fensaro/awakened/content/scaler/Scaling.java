package com.fensaro.awakened.content.scaler;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Headroom;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Scaler's mechanical half: reads the current {@link SizeStage} back into the
 * actual game via Minecraft attribute modifiers, and manages each side effect that
 * scale alone doesn't express — footstep tremors, fall-damage immunity, perception
 * ranges, and the unlock announcements.
 */
public final class Scaling {

    private Scaling() {}

    // --- power-data variable keys ---
    private static final String K_STAGE = "scaler_stage";
    /** The smoothed visual/mechanic scale. */
    private static final String K_SCALE = "scaler_scale";
    /** Compress factor; while positive it squeezes the target scale down. */
    public static final String K_COMPRESS = "scaler_compress";
    /** How far a full compress pushes the target scale down. */
    private static final float COMPRESS_DEPTH = 0.65F;
    /** Floor for the compressed target scale. */
    private static final float COMPRESS_MIN_SCALE = 0.07F;
    /** Last mastery level we announced unlock gates for ({@code -1} = unseeded). */
    private static final String K_PREV_LEVEL = "scaler_prev_level";
    /** Game-time when the next exhaustion collapse is allowed. */
    private static final String K_NEXT_SNAP = "scaler_next_snap";
    /** Horizontal-distance accumulator for footstep tremors. */
    private static final String K_STEP_ACC = "scaler_step_acc";

    /** Fraction of the gap to the target scale closed per interval. */
    private static final float SMOOTH_RATE = 0.35F;
    /** Snap to target once the gap is below this much — avoids perpetual drift. */
    private static final float SNAP_EPSILON = 0.005F;

    // --- modifier ids (each set replaces its previous modifier, so nothing stacks) ---
    private static final Identifier SCALE_ID = AwId.of("scaler_scale");
    private static final Identifier SPEED_ID = AwId.of("scaler_speed");
    private static final Identifier ATTACK_ID = AwId.of("scaler_attack");
    private static final Identifier ATTACK_KB_ID = AwId.of("scaler_attack_knockback");
    private static final Identifier KB_RESIST_ID = AwId.of("scaler_knockback_resist");
    private static final Identifier STEP_ID = AwId.of("scaler_step_height");
    private static final Identifier REACH_ID = AwId.of("scaler_reach");
    private static final Identifier BLOCK_REACH_ID = AwId.of("scaler_block_reach");
    private static final Identifier SAFE_FALL_ID = AwId.of("scaler_safe_fall");
    private static final Identifier FALL_MULT_ID = AwId.of("scaler_fall_mult");
    private static final Identifier JUMP_ID = AwId.of("scaler_jump");
    private static final Identifier CAMERA_ID = AwId.of("scaler_camera");

    /** We re-apply only when the player's scale/stage actually changed. */
    private static final Map<UUID, Float> LAST_APPLIED = new ConcurrentHashMap<>();
    /** Footstep-step tracking: last position by player. */
    private static final Map<UUID, Vec3> LAST_STEP_POS = new ConcurrentHashMap<>();

    /** Perception: players currently too small for mobs to target at all. */
    private static final Set<UUID> SPECKS = ConcurrentHashMap.newKeySet();
    /** Players small enough to be nearly invisible to mob AI. */
    private static final Set<UUID> MITES = ConcurrentHashMap.newKeySet();

    // --- perception thresholds ---
    /** At or below this smoothed scale, mobs stop perceiving someone entirely. */
    public static final float SPECK_PERCEPTION_MAX = 0.15F;
    /** At or below this smoothed scale, the tiny target is hard to keep tracking. */
    public static final float MITE_PERCEPTION_MAX = 0.30F;
    /** Mob perception multiplier applied to a mite (nearly invisible). */
    public static final double MITE_VISIBILITY = 0.3;
    private static final double AGGRO_CLEAR_RADIUS = 24.0;
    private static final int AGGRO_SWEEP_INTERVAL = 10;

    // --- gates & pacing ---
    private static final int EXHAUST_SNAP_INTERVAL = 15;
    private static final int HEADROOM_CHECK_INTERVAL = 5;
    /** Mastery level that unlocks Range 2 / Range 3. */
    public static final int UNLOCK_DISTANCE_2_LEVEL = 6;
    public static final int UNLOCK_DISTANCE_3_LEVEL = 14;

    /** Horizontal blocks walked per Titan footstep. */
    private static final float TITAN_STEP_BLOCKS = 4.0F;
    private static final float COLOSSUS_STEP_BLOCKS = 3.0F;
    /** Squared per-tick moves larger than this are teleports, not footsteps — don't whoomp. */
    private static final double STEP_TELEPORT_SQR = 4.0;

    // ------------------------------------------------------------------ state reads

    /** The player's current size stage (defaults to {@link SizeStage#NORMAL}). */
    public static SizeStage stage(PowerData data) {
        // The stage is stored as a float ordinal; rounding then clamping in byOrdinal means an
        // out-of-range stored value lands on SPECK or COLOSSUS instead of throwing.
        return SizeStage.byOrdinal(Math.round(data.var(K_STAGE, SizeStage.NORMAL.ordinal())));
    }

    /** Set the player's size stage. */
    public static void setStage(PowerData data, SizeStage stage) {
        data.setVar(K_STAGE, stage.ordinal());
    }

    /** The smoothed render/mechanic scale the player is easing toward their stage. */
    public static float smoothedScale(PowerData data) {
        return data.var(K_SCALE, 1F);
    }

    /** Highest shift-range distance ({@code 1-3}) the player's mastery has unlocked. */
    public static int maxUnlockedDistance(PowerData data) {
        int mastery = data.masteryLevel();
        if (mastery >= UNLOCK_DISTANCE_3_LEVEL) return 3;
        if (mastery >= UNLOCK_DISTANCE_2_LEVEL) return 2;
        return 1;
    }

    /** A Speck is too tiny for mobs to target at all. */
    public static boolean isUntargetable(LivingEntity target) {
        // Only players are ever added to SPECKS, so non-player entities are never untargetable
        // through this check.
        return target instanceof Player && SPECKS.contains(target.getUUID());
    }

    /** Whether the player is currently small enough for mobs to stop perceiving them. */
    public static boolean isSpeck(LivingEntity entity) {
        return entity instanceof Player && SPECKS.contains(entity.getUUID());
    }

    /** Whether the player is currently small enough to be nearly invisible to mob AI. */
    public static boolean isMite(LivingEntity entity) {
        return entity instanceof Player && MITES.contains(entity.getUUID());
    }

    // ------------------------------------------------------------------ the tick

    /** Per-update Scaler work: safety collapses, scale smoothing, attributes and side effects. */
    public static void update(ServerPlayer player, PowerData data) {
        if (!player.isAlive()) return;
        long now = player.level().getGameTime();
        SizeStage stage = stage(data);

        // 1. Growing into a space that can't contain you pushes you back out.
        if (stage.scale() > 1F
                && player.tickCount % HEADROOM_CHECK_INTERVAL == 0
                && !Headroom.fits(player, stage.scale())) {
            // Checked only every 5 ticks and only above normal size. The collapsed stage is
            // carried forward, so the drain and smoothing steps below already use the smaller
            // stage.
            stage = collapseOneStage(player, data, stage, "awakened.scaler.too_tight");
        }

        // 2. Exhaustion snaps you back toward normal rather than leaving you stuck huge.
        if (stage != SizeStage.NORMAL && stage.drainPerTick() > 0F
                && !data.infiniteStamina() && !HitchControl.isLatched(player)) {
            // NORMAL has zero drain, so only off-normal stages with a drain cost stamina. Infinite
            // stamina or a latched hitch skips both the drain and the exhaustion collapse.
            float left = StaminaSystem.drainSustained(data, now, stage.drainPerTick());
            // Collapses are rate-limited to one per 15 ticks. For example, a Colossus exhausted at
            // tick 1000 drops to Titan and cannot drop again before tick 1015.
            if (left <= 0F && now >= (long) data.var(K_NEXT_SNAP, 0F)) {
                data.setVar(K_NEXT_SNAP, now + EXHAUST_SNAP_INTERVAL);
                stage = collapseOneStage(player, data, stage, "awakened.scaler.exhausted");
            }
        }

        // 3. Ease the visible/mechanic scale toward the target (smooth, not snap).
        float cur = smoothedScale(data);
        float target = stage.scale();
        float compress = data.var(K_COMPRESS, 0F);
        if (compress > 0F) {
            // Squeeze the target in proportion to the compress, never below the floor.
            target = Math.max(COMPRESS_MIN_SCALE, target * (1F - COMPRESS_DEPTH * compress));
        }
        // Closes 35% of the remaining gap each update. For example, growing from 1.0 toward 3.0
        // gives 1.7, then 2.155, then about 2.45; the gap shrinks by a factor of 0.65 each time
        // until it is under 0.005 and snaps.
        cur += (target - cur) * SMOOTH_RATE;
        if (Math.abs(target - cur) < SNAP_EPSILON) {
            cur = target;
        }
        data.setVar(K_SCALE, cur);

        // Attributes and perception read the freshly smoothed scale, so they follow the visible
        // size, not the stage's target.
        applyAttributes(player, stage, cur);
        updatePerception(player, cur);
        tickFootsteps(player, data, stage);
        announceUnlockGates(player, data);
    }

    // ------------------------------------------------------------------ footsteps

    /**
     * Titan/Colossus footfalls. Tracks horizontal distance covered on the ground and
     * fires a heavy-step sound + screen-shake every few blocks travelled.
     */
    private static void tickFootsteps(ServerPlayer player, PowerData data, SizeStage stage) {
        if (stage.scale() < SizeStage.TITAN.scale()) {
            // Below Titan there's no tremor — reset tracking for a clean resume.
            if (!LAST_STEP_POS.isEmpty()) LAST_STEP_POS.remove(player.getUUID());
            return;
        }
        Vec3 pos = player.position();
        // The position is recorded even while airborne, so the first grounded tick after a jump
        // measures one tick of movement, not the whole jump.
        Vec3 last = LAST_STEP_POS.put(player.getUUID(), pos);
        if (last == null || !player.onGround()) return;

        double movedSqr = new Vec3(pos.x - last.x, 0, pos.z - last.z).lengthSqr();
        // 1.0e-6 squared is about 0.001 blocks; 4.0 squared means more than 2 blocks of horizontal
        // movement in one tick.
        if (movedSqr < 1.0e-6 || movedSqr > STEP_TELEPORT_SQR) return; // standing still, or teleported

        boolean colossus = stage == SizeStage.COLOSSUS;
        float stride = colossus ? COLOSSUS_STEP_BLOCKS : TITAN_STEP_BLOCKS;
        float acc = data.var(K_STEP_ACC, 0F) + (float) Math.sqrt(movedSqr);
        // The accumulator resets to zero, so any distance past the stride is dropped instead of
        // carried into the next step.
        if (acc >= stride) {
            acc = 0F;
            ServerLevel level = player.level();
            Fx.sound(level, pos, SoundEvents.RAVAGER_STEP, SoundSource.PLAYERS,
                    colossus ? 1.2F : 0.7F, colossus ? 0.55F : 0.75F);
            ScalerFx.screenShake(level, pos, colossus ? 8.0 : 5.0, colossus ? 3 : 2);
        }
        data.setVar(K_STEP_ACC, acc);
    }

    // ------------------------------------------------------------------ shrink helper

    /** Collapse the player one stage toward normal (used by the safety checks). */
    private static SizeStage collapseOneStage(ServerPlayer player, PowerData data, SizeStage from, String reasonKey) {
        SizeStage to = from.towardNormal();
        // NORMAL has nowhere to collapse to, so nothing changes and no message or sync is sent.
        if (to == from) return from;
        setStage(data, to);
        // A collapse from below normal grows the player, so the grow flag is true there. The
        // effect size is always the larger of the two scales.
        ScalerFx.shift(player, to.scale() > from.scale(), Math.max(from.scale(), to.scale()));
        player.displayClientMessage(Component.translatable(reasonKey), true);
        PowerService.sync(player);
        return to;
    }

    // ------------------------------------------------------------------ attributes

    /**
     * Write the full set of scale side effects from the smoothed scale + stage.
     * Skips work when nothing changed since the last interval.
     */
    private static void applyAttributes(ServerPlayer player, SizeStage s, float scale) {
        // Encode scale AND stage so a stage shift always re-applies even if the
        // smoothed value momentarily matches the old target.
        float key = Math.round(scale * 200F) + s.ordinal() * 10_000F;
        // The key quantises the scale to 0.005 steps and adds ordinal × 10000. For example, scale
        // 1.7 at TITAN (ordinal 5) gives 340 + 50000 = 50340.
        Float last = LAST_APPLIED.get(player.getUUID());
        if (last != null && last == key) return;
        LAST_APPLIED.put(player.getUUID(), key);

        // This is added to the base scale, so a base of 1 yields exactly the smoothed scale.
        setModifier(player, Attributes.SCALE, SCALE_ID, scale - 1.0, AttributeModifier.Operation.ADD_VALUE);
        // ADD_MULTIPLIED_TOTAL multiplies the final value by (1 + amount). For example, Titan's
        // 0.85 becomes -0.15, which gives ×0.85 speed.
        setModifier(player, Attributes.MOVEMENT_SPEED, SPEED_ID, s.speedMult() - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setModifier(player, Attributes.ATTACK_DAMAGE, ATTACK_ID, s.damageDealtMult() - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setModifier(player, Attributes.ATTACK_KNOCKBACK, ATTACK_KB_ID, s.attackKnockbackBonus(),
                AttributeModifier.Operation.ADD_VALUE);
        setModifier(player, Attributes.KNOCKBACK_RESISTANCE, KB_RESIST_ID, s.knockbackResist(),
                AttributeModifier.Operation.ADD_VALUE);
        setModifier(player, Attributes.STEP_HEIGHT, STEP_ID, s.stepHeightBonus(), AttributeModifier.Operation.ADD_VALUE);

        // Reach tracks the visual scale so you always connect with what you see;
        // the reduction is floored at -2.0 blocks.
        double reach = Math.max((scale - 1.0) * 1.6, -2.0);
        // The reach change is 1.6 blocks per unit of scale, applied to both entity and block
        // reach. For example, scale 5.0 gives +6.4 and scale 0.1 gives -1.44.
        setModifier(player, Attributes.ENTITY_INTERACTION_RANGE, REACH_ID, reach, AttributeModifier.Operation.ADD_VALUE);
        setModifier(player, Attributes.BLOCK_INTERACTION_RANGE, BLOCK_REACH_ID, reach, AttributeModifier.Operation.ADD_VALUE);

        // Small enough to shrug off a fall outright.
        boolean fallImmune = s.scale() <= 0.5F; // Small and below
        // Immunity keys on the stage's scale, not the smoothed one, so it applies as soon as the
        // player shifts to SMALL or below. The -1 total multiplier zeroes fall damage.
        setModifier(player, Attributes.SAFE_FALL_DISTANCE, SAFE_FALL_ID, fallImmune ? 1024.0 : 0.0,
                AttributeModifier.Operation.ADD_VALUE);
        setModifier(player, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_MULT_ID, fallImmune ? -1.0 : 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // A Titan jumps higher; a Colossus higher still.
        double jump = s == SizeStage.TITAN ? 0.1 : s == SizeStage.COLOSSUS ? 0.2 : 0.0;
        // The jump bonus is stage-based: +0.1 for Titan, +0.2 for Colossus, and the modifier is
        // removed for every other stage.
        setModifier(player, Attributes.JUMP_STRENGTH, JUMP_ID, jump, AttributeModifier.Operation.ADD_VALUE);

        // Camera boom scales with height.
        setModifier(player, Attributes.CAMERA_DISTANCE, CAMERA_ID, Math.max(0, (scale - 1.0) * 1.2),
                AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Both thresholds are inclusive and nested, so a speck is always also a mite. Membership
     * follows the smoothed scale, so it changes gradually while shrinking.
     */
    private static void updatePerception(ServerPlayer player, float scale) {
        UUID id = player.getUUID();
        if (scale <= SPECK_PERCEPTION_MAX) {
            SPECKS.add(id);
            // Drop any mobs already fixed on the speck so they lose the trail.
            if (player.tickCount % AGGRO_SWEEP_INTERVAL == 0) {
                // Every 10 ticks, any mob within 24 blocks that is targeting this player loses its
                // target.
                ServerLevel level = player.level();
                AABB range = player.getBoundingBox().inflate(AGGRO_CLEAR_RADIUS);
                for (Mob mob : level.getEntitiesOfClass(Mob.class, range,
                        m -> m.getTarget() == player)) {
                    mob.setTarget(null);
                }
            }
        } else {
            SPECKS.remove(id);
        }
        if (scale <= MITE_PERCEPTION_MAX) {
            MITES.add(id);
        } else {
            MITES.remove(id);
        }
    }

    // ------------------------------------------------------------------ unlock gates

    /**
     * Announce the moments the Scaler's shift ranges unlock. Called each update but
     * only fires when the mastery level crosses a gate.
     */
    private static void announceUnlockGates(ServerPlayer player, PowerData data) {
        int mastery = data.masteryLevel();
        // -1 means this player has not been observed yet.
        int prev = Math.round(data.var(K_PREV_LEVEL, -1));
        if (prev == mastery) return;
        data.setVar(K_PREV_LEVEL, mastery);
        // On the first observation the level is only recorded, so gates already passed are never
        // announced.
        if (prev < 0) return; // first observation on this instance — don't spam the unlock we're already at

        // Both gates can fire in one update if mastery jumps from below 6 to 14 or more.
        if (prev < UNLOCK_DISTANCE_2_LEVEL && mastery >= UNLOCK_DISTANCE_2_LEVEL) {
            PowerService.announceUnlock(player, Component.translatable("awakened.scaler.unlock.range2"),
                    PowerService.Unlock.FEATURE);
        }
        if (prev < UNLOCK_DISTANCE_3_LEVEL && mastery >= UNLOCK_DISTANCE_3_LEVEL) {
            PowerService.announceUnlock(player, Component.translatable("awakened.scaler.unlock.range3"),
                    PowerService.Unlock.FEATURE);
        }
    }

    /**
     * Resets modifiers, the per-player caches and the stored size variables. K_PREV_LEVEL is kept,
     * so unlock announcements do not repeat afterwards.
     */
    public static void clear(ServerPlayer player) {
        removeModifier(player, Attributes.SCALE, SCALE_ID);
        removeModifier(player, Attributes.MOVEMENT_SPEED, SPEED_ID);
        removeModifier(player, Attributes.ATTACK_DAMAGE, ATTACK_ID);
        removeModifier(player, Attributes.ATTACK_KNOCKBACK, ATTACK_KB_ID);
        removeModifier(player, Attributes.KNOCKBACK_RESISTANCE, KB_RESIST_ID);
        removeModifier(player, Attributes.STEP_HEIGHT, STEP_ID);
        removeModifier(player, Attributes.ENTITY_INTERACTION_RANGE, REACH_ID);
        removeModifier(player, Attributes.BLOCK_INTERACTION_RANGE, BLOCK_REACH_ID);
        removeModifier(player, Attributes.SAFE_FALL_DISTANCE, SAFE_FALL_ID);
        removeModifier(player, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_MULT_ID);
        removeModifier(player, Attributes.JUMP_STRENGTH, JUMP_ID);
        removeModifier(player, Attributes.CAMERA_DISTANCE, CAMERA_ID);
        LAST_APPLIED.remove(player.getUUID());
        LAST_STEP_POS.remove(player.getUUID());
        SPECKS.remove(player.getUUID());
        MITES.remove(player.getUUID());

        PowerData data = PowerService.data(player);
        data.setVar(K_STAGE, SizeStage.NORMAL.ordinal());
        data.setVar(K_SCALE, 1F);
        data.setVar(K_COMPRESS, 0F);
        data.setVar(K_NEXT_SNAP, 0F);
        data.setVar(K_STEP_ACC, 0F);
    }

    /**
     * Removing before adding keeps at most one modifier per id. Amounts within 1e-4 of zero leave
     * no modifier at all. An entity without the attribute is skipped.
     */
    static void setModifier(LivingEntity entity, Holder<Attribute> attr, Identifier id, double amount,
                            AttributeModifier.Operation op) {
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst == null) return;
        inst.removeModifier(id);
        if (Math.abs(amount) > 1.0e-4) {
            inst.addTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    static void removeModifier(LivingEntity entity, Holder<Attribute> attr, Identifier id) {
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst != null) inst.removeModifier(id);
    }
}
