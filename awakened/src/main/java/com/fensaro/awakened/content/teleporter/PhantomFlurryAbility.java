package com.fensaro.awakened.content.teleporter;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Phantom Flurry — a short, ultimate-tier barrage. Every {@link #STRIKE_INTERVAL} ticks for
 * {@link #DURATION_TICKS} ticks the wearer blinks to {@link #STRIKE_OFFSET} beside a random nearby
 * enemy within {@link #RANGE} and hits it as a player attack, leaving an
 * {@link TeleFx#ghost afterimage} behind and a {@link TeleFx#rift rift} on the target. The wearer
 * stays invulnerable for the whole window.
 */
public final class PhantomFlurryAbility extends Ability {
    private static final float COST = 55f;
    private static final int UNLOCK = 10;
    private static final int DURATION_TICKS = 44;   // ~2.2s barrage
    private static final int STRIKE_INTERVAL = 4;   // a hit every 4 ticks
    private static final double RANGE = 8.0;
    private static final double STRIKE_OFFSET = 1.1;
    private static final float DAMAGE = 4f;
    private static final double KNOCKBACK = 0.2;

    /**
     * One flurry per player UUID; an entry exists only while a barrage is running.
     */
    private final Map<UUID, FlurryState> flurries = activeState();

    public PhantomFlurryAbility() {
        super("phantom_flurry", COST, UNLOCK);
    }

    @Override
    public com.fensaro.awakened.core.progression.AbilityScaling scalingInfo() {
        return com.fensaro.awakened.core.progression.AbilityScaling.of()
                .damage(DAMAGE).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // A second activation during a running flurry is refused rather than restarted.
        if (flurries.containsKey(player.getUUID())) return fail(player, "awakened.fail.busy");
        flurries.put(player.getUUID(), new FlurryState(DURATION_TICKS));
        ServerLevel level = (ServerLevel) player.level();
        PowerService.playAnimation(player, "phantom_flurry");
        TeleportSupport.puff(level, player.getEyePosition());
        Fx.sound(level, player.position(), SoundEvents.EVOKER_CAST_SPELL,
                SoundSource.PLAYERS, 1f, 1.4f);
        // 44 + 5 = 49 ticks covers the whole barrage with a margin; each tick below also tops it
        // up.
        player.invulnerableTime = Math.max(player.invulnerableTime, DURATION_TICKS + 5);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        FlurryState st = flurries.get(player.getUUID());
        if (st == null) return;
        ServerLevel level = (ServerLevel) player.level();
        player.invulnerableTime = Math.max(player.invulnerableTime, 10 + STRIKE_INTERVAL);
        // Witch sparks trail the body between blinks.
        Fx.burst(level, ParticleTypes.WITCH, player.position().add(0, 1, 0), 3, 0.3, 0.02);

        // strikeCooldown starts at 1, so strikes land on ticks 1, 5, 9, ..., 41, which makes 11
        // strikes in 44 ticks.
        if (--st.strikeCooldown <= 0) {
            strike(player, level);
            st.strikeCooldown = STRIKE_INTERVAL;
        }
        // The entry is removed after exactly DURATION_TICKS calls to serverTick.
        if (--st.ticksLeft <= 0) {
            flurries.remove(player.getUUID());
            PowerService.stopAnimation(player);
            TeleportSupport.puff(level, player.getEyePosition());
        }
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // The animation is stopped only if a flurry was actually running.
        if (flurries.remove(player.getUUID()) != null) PowerService.stopAnimation(player);
        super.clearPlayer(player);
    }

    /** Blink to a point beside a random nearby enemy and hit it. */
    private static void strike(ServerPlayer player, ServerLevel level) {
        // Any living entity that Harm.allowed accepts qualifies, not only hostile mobs.
        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(RANGE),
                e -> e != player && e.isAlive() && Harm.allowed(player, e));
        // With no candidate the strike is skipped, but the caller still resets the cooldown, so
        // the next try comes 4 ticks later.
        if (candidates.isEmpty()) return;
        // Picked at random on every strike, so the same target can be hit several times in a row.
        LivingEntity target = candidates.get(player.getRandom().nextInt(candidates.size()));

        // Materialize on a random side of the target, just clear of it. (The strike still lands if
        // no spot is free — the storm doesn't fizzle on a cornered mob.)
        Vec3 spot = null;
        // Up to 6 random angles on a 1.1-block circle at the target's foot height.
        for (int tries = 0; tries < 6; tries++) {
            double ang = player.getRandom().nextDouble() * Math.PI * 2;
            Vec3 c = target.position().add(Math.cos(ang) * STRIKE_OFFSET, 0, Math.sin(ang) * STRIKE_OFFSET);
            if (TeleportSupport.fits(player, c)) { spot = c; break; }
        }
        // If no spot fits, the player does not move, yet the hit below still lands from up to
        // RANGE away.
        if (spot != null) {
            TeleFx.ghost(level, player);                            // the shadow left at the old station
            player.teleportTo(spot.x, spot.y, spot.z);              // materialize beside the mark
            player.resetFallDistance();
        }

        // Hit as a player attack, then shove it.
        Dmg.hurt(target, level, player.damageSources().playerAttack(player),
                MasteryScaling.scaledDamage(DAMAGE, player, "PhantomFlurryAbility"));
        // The direction is taken from the player's position after the blink, pushing the target
        // away from the player.
        target.knockback(KNOCKBACK, player.getX() - target.getX(), player.getZ() - target.getZ());
        target.hurtMarked = true;   // send the new motion to the client
        player.swing(InteractionHand.MAIN_HAND);
        TeleFx.rift(level, target.position().add(0, 1, 0));
        Fx.sound(level, target.position(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.5f, 1.6f);

        // Each blow awards mastery, not just the launch.
        MasterySystem.award(player, MasteryReason.HIT, target);
    }

    private static final class FlurryState {
        private int ticksLeft;
        /**
         * A value of 1 makes the first strike fire on the first serverTick after activation.
         */
        private int strikeCooldown = 1;
        private FlurryState(int ticks) { ticksLeft = ticks; }
    }
}
