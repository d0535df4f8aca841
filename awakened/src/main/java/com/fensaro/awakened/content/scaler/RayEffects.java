package com.fensaro.awakened.content.scaler;

import com.fensaro.awakened.content.command.CommandSupport;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Bosses;
import com.fensaro.awakened.core.net.ScalerStatePayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The lasting effects of {@link ScaleRayAbility}: each shot moves a target one step along {@link #STEP_SCALES}, for a
 * mastery-scaled time. A target's scale is a transient attribute modifier, so it never outlives the server. Effects
 * are ticked by their caster; a {@linkplain #pause paused} effect (target in a jar) keeps its remaining time until it
 * is {@linkplain #resume resumed}. A shifted player can shorten the effect by struggling.
 */
public final class RayEffects {
    private static final Identifier SCALE_ID = AwId.of("scale_ray");
    /** Scale per step from -2 to +2. */
    private static final float[] STEP_SCALES = {0.25F, 0.5F, 1.0F, 1.6F, 2.2F};
    /** Damage taken per step from -2 to +2. */
    private static final float[] STEP_DAMAGE_TAKEN = {1.5F, 1.25F, 1.0F, 0.85F, 0.7F};
    private static final int MAX_STEP = 2;
    /** Ticks each struggle press takes off a ray effect. */
    private static final int STRUGGLE_TICKS = 15;

    private RayEffects() {}

    private static final class Shift {
        private final UUID caster;
        private int step;
        private int ticksLeft;
        private boolean paused;

        private Shift(UUID caster, int step, int ticksLeft) {
            this.caster = caster;
            this.step = step;
            this.ticksLeft = ticksLeft;
        }
    }

    /** Keyed by target UUID. */
    private static final Map<UUID, Shift> SHIFTS = new ConcurrentHashMap<>();

    public static boolean isBoss(LivingEntity entity) {
        return Bosses.is(entity);
    }

    /**
     * Shifts {@code target} one step in {@code direction} for {@code duration} ticks.
     *
     * @return null on success, else the refusal's translation key
     */
    public static String apply(ServerPlayer caster, LivingEntity target, int direction, int duration) {
        if (target.getAttribute(Attributes.SCALE) == null) {
            return "awakened.scaler.ray_no_effect";
        }
        Shift s = SHIFTS.get(target.getUUID());
        if (s != null && s.paused) {
            return "awakened.scaler.ray_no_effect";
        }
        int step = (s == null ? 0 : s.step) + Integer.signum(direction);
        if (Math.abs(step) > MAX_STEP) {
            return direction > 0 ? "awakened.scaler.ray_max" : "awakened.scaler.ray_min";
        }
        if (step == 0) {
            end(target);
        } else {
            // The latest caster owns (and ticks) the effect.
            SHIFTS.put(target.getUUID(), new Shift(caster.getUUID(), step, duration));
            applyScale(target, step);
        }
        if (target instanceof ServerPlayer sp) {
            syncRestraint(sp);
        }
        return null;
    }

    /** Multiplier on damage {@code entity} takes from its current shift. */
    public static float damageTakenMult(LivingEntity entity) {
        Shift s = SHIFTS.get(entity.getUUID());
        return s == null ? 1.0F : STEP_DAMAGE_TAKEN[s.step + MAX_STEP];
    }

    /** Counts down the effects {@code caster} applied and ends the expired ones. */
    public static void tick(ServerPlayer caster) {
        if (SHIFTS.isEmpty()) {
            return;
        }
        for (Map.Entry<UUID, Shift> e : SHIFTS.entrySet()) {
            Shift s = e.getValue();
            if (s.paused || !s.caster.equals(caster.getUUID()) || --s.ticksLeft > 0) {
                continue;
            }
            Entity target = target(caster, e.getKey());
            if (target instanceof LivingEntity living) {
                end(living);
            } else {
                // Not loaded here: its transient modifier is already gone.
                SHIFTS.remove(e.getKey());
            }
        }
    }

    /** Freezes the effect on {@code targetId}: it keeps its scale and stops counting down. */
    public static void pause(UUID targetId) {
        Shift s = SHIFTS.get(targetId);
        if (s != null) {
            s.paused = true;
        }
    }

    /** Unfreezes the effect on {@code target} with at most {@code capTicks} left, re-applying its scale. */
    public static void resume(LivingEntity target, int capTicks) {
        Shift s = SHIFTS.get(target.getUUID());
        if (s == null || !s.paused) {
            return;
        }
        s.paused = false;
        s.ticksLeft = Math.min(s.ticksLeft, capTicks);
        // A released mob is a fresh entity without the transient modifier.
        applyScale(target, s.step);
    }

    /** Ends every effect {@code caster} applied. */
    public static void clearCaster(ServerPlayer caster) {
        for (Map.Entry<UUID, Shift> e : SHIFTS.entrySet()) {
            if (!e.getValue().caster.equals(caster.getUUID())) {
                continue;
            }
            if (target(caster, e.getKey()) instanceof LivingEntity living) {
                end(living);
            } else {
                SHIFTS.remove(e.getKey());
            }
        }
    }

    /**
     * A restrained player's struggle press: breaks at the jar first, then a seize, else shortens a ray shift.
     */
    public static void struggle(ServerPlayer player) {
        if (JarControl.isJarred(player)) {
            JarControl.struggle(player);
        } else if (SeizeControl.isSeizedVictim(player)) {
            SeizeControl.struggle(player);
        } else {
            Shift s = SHIFTS.get(player.getUUID());
            if (s != null && !s.paused) {
                s.ticksLeft = Math.max(1, s.ticksLeft - STRUGGLE_TICKS);
            }
        }
    }

    /** Sends the player their restraint flags (shifted or jarred, seized, seizing). */
    public static void syncRestraint(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new ScalerStatePayload(
                SHIFTS.containsKey(player.getUUID()) || JarControl.isJarred(player),
                SeizeControl.isSeizedVictim(player), SeizeControl.isSeizing(player)));
    }

    private static void end(LivingEntity target) {
        SHIFTS.remove(target.getUUID());
        Scaling.removeModifier(target, Attributes.SCALE, SCALE_ID);
        if (target instanceof ServerPlayer sp) {
            syncRestraint(sp);
        }
    }

    private static void applyScale(LivingEntity target, int step) {
        Scaling.setModifier(target, Attributes.SCALE, SCALE_ID, STEP_SCALES[step + MAX_STEP] - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private static Entity target(ServerPlayer caster, UUID id) {
        Entity e = caster.level().getEntity(id);
        return e != null ? e : CommandSupport.byUuid(caster.level().getServer(), id);
    }
}
