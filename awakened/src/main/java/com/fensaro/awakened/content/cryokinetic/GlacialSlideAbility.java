/*
 * Records in the active-state map which players are gliding. activate marks the player, plays the
 * start effects and applies the first glide step, and serverTick repeats that step every tick
 * while suppressing stamina regeneration and draining billed stamina. The glide ends through stop,
 * either on release or when stamina cannot cover a tick's drain. stop plays its end effects only
 * if it actually removed an entry, so a second call does nothing. clearPlayer drops the entry
 * without those effects. glide sets the velocity directly from the look and the mastery-scaled
 * speed.
 */
package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Glacial Slide — a sustained glide along the caster's look that cancels fall damage. Drains
 * stamina while held and stops on release or when stamina runs out.
 */
public final class GlacialSlideAbility extends Ability {

    private static final int UNLOCK = 7;
    /**
     * Passed to the base ability as the cost of starting the glide, separate from the per-tick
     * drain.
     */
    private static final float COST = 6f;      // stamina to begin
    private static final float GLIDE_COST = 0.8f; // per tick while gliding
    private static final double SPEED = 0.72;  // blocks/tick at a glide, before mastery scaling
    private static final double BASE_SINK = 0.05; // gentle descent along the held look
    private static final double MAX_CLIMB = 0.22;

    /**
     * Only a TRUE value counts as gliding. A missing entry means idle.
     */
    private final Map<UUID, Boolean> gliding = activeState();

    public GlacialSlideAbility() {
        super("glacial_slide", COST, UNLOCK);
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // A second activation while gliding fails instead of restarting the effects.
        if (Boolean.TRUE.equals(gliding.get(player.getUUID()))) {
            return fail(player, "awakened.fail.busy");
        }
        gliding.put(player.getUUID(), Boolean.TRUE);
        ServerLevel level = player.level();
        CryoFx.crystals(level, player.position(), 24, 0.6);
        CryoFx.glints(level, player.position(), 6, 0.5);
        Fx.sound(level, player.position(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.8f, 1.4f);
        // The first push happens on the activation tick rather than waiting for the next
        // serverTick.
        glide(player);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        if (!Boolean.TRUE.equals(gliding.get(player.getUUID()))) return;
        PowerData data = PowerService.data(player);
        long gameTime = player.level().getGameTime();
        // Regen is suppressed every tick, even with infinite stamina.
        StaminaSystem.suppressRegen(data, gameTime);
        if (!data.infiniteStamina()) {
            // Checks the billed drain before taking it, so a player who cannot afford a full tick
            // stops instead of going negative. That tick gets no glide.
            float drain = billed(GLIDE_COST);
            if (data.stamina() < drain) {
                stop(player);
                return;
            }
            StaminaSystem.drainSustained(data, gameTime, drain);
        }
        glide(player);
        // Sync every few ticks so the client's stamina stays roughly current.
        if (player.tickCount % 3 == 0) PowerService.sync(player);
    }

    @Override
    public void onRelease(ServerPlayer player) {
        stop(player);
    }

    /** Clearing the player ends the glide. */
    @Override
    public void clearPlayer(ServerPlayer player) {
        gliding.remove(player.getUUID());
        super.clearPlayer(player);
    }

    private void stop(ServerPlayer player) {
        // remove returns null when the player was not gliding, which makes stop a no-op the second
        // time.
        if (gliding.remove(player.getUUID()) != null) {
            PowerService.playAnimation(player, "glacial_slide_end");
            Fx.sound(player.level(), player.position(),
                    SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.5f, 1.0f);
            PowerService.sync(player);
        }
    }

    /** Push her forward along her look, descending softly or climbing gently when she aims up,
     *  with fall distance reset each tick. */
    private static void glide(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0, look.z);
        // Falls back to +Z so normalize never sees a zero vector.
        if (horizontal.lengthSqr() < 1.0E-4) horizontal = new Vec3(0, 0, 1); // looking straight down/up
        horizontal = horizontal.normalize();

        double speed = MasteryScaling.scaled(SPEED, player);
        // With a speed of 0.72, a look.y of 0.5 gives 0.36, which is clamped to 0.22 and then
        // becomes 0.17 after the sink, a climb. A level look gives -0.05, and looking straight
        // down gives -0.77.
        double vy = Mth.clamp(look.y * speed, -speed, MAX_CLIMB) - BASE_SINK;
        // The horizontal speed stays at full speed at any pitch, because the heading was
        // normalized separately from the vertical part.
        player.setDeltaMovement(horizontal.x * speed, vy, horizontal.z * speed);
        // Marks the velocity to be sent to the client, so the player actually moves along the new
        // motion.
        player.hurtMarked = true;
        // Resetting every tick means a landing from a glide takes no fall damage.
        player.resetFallDistance();
        // A brief slow falling as a safety net for the landing.
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 20, 0, false, false));
        CryoFx.iceTrail(level, player.position());
    }

}
