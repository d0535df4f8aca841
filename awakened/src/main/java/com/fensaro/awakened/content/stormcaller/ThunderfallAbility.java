package com.fensaro.awakened.content.stormcaller;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.ThunderfallAimPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Two-phase strike.
 *
 * <p><b>Rise:</b> activating lifts you straight up into open air and you hover there,
 * draining stamina while finite.</p>
 *
 * <p>While up, you <b>aim</b>. The ground along your look vector is marked with a ring of
 * sparks, and the client is told to enter the aim view via {@link ThunderfallAimPayload}.</p>
 *
 * <p><b>Strike:</b> activating again, running out of stamina or hovering too long teleports
 * you to the marked point, where a damaging lightning strike lands, followed by a ring of
 * cosmetic bolts.</p>
 *
 * <p>Cancelling: <code>Shift</code> after a short grace period drops you with slow falling
 * and no strike.</p>
 */
public final class ThunderfallAbility extends Ability {
    private static final float UPFRONT_COST = 35;
    private static final int UNLOCK = 7;
    /** Max blocks to rise straight up. */
    private static final int LIFT_HEIGHT = 18;
    /** Need at least this much open air to take off. */
    private static final int MIN_LIFT = 5;
    /** Hover cap; after this many ticks the strike fires automatically. */
    private static final int MARK_MAX_TICKS = 100;
    private static final float DRAIN_PER_TICK = 0.30f;
    /** Max distance of the aim ray from the eye. */
    private static final double AIM_RANGE = 48.0;
    /** How wide the strike lands around the point you aimed at. */
    private static final double STRIKE_RADIUS = 4.0;
    /** Base damage of the main strike. */
    private static final float STRIKE_DAMAGE = 12f;
    /** Cosmetic lightning bolts struck around the aimed point. */
    private static final int BOLTS = 6;
    /** Brief i-frames on rising and on landing the strike. */
    private static final int IFRAME_TICKS = 15;
    /** Ticks after casting before Shift-to-drop is honoured — keeps the final
     *  press from cancelling you straight back out of the aim. */
    private static final int CANCEL_GRACE_TICKS = 4;

    private final Map<UUID, Mark> marking = activeState();

    public ThunderfallAbility() {
        super("thunderfall", UPFRONT_COST, UNLOCK);
    }

    /** Stamina is taken upfront in activate and drained while hovering. */
    @Override
    public float staminaCost(ServerPlayer player) {
        return 0;
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(STRIKE_DAMAGE).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Pressing again while hovering fires the strike at once instead of starting a new rise,
        // and takes no stamina.
        if (marking.containsKey(player.getUUID())) {
            commit(player); // re-press to drop
            return true;
        }
        ServerLevel level = player.level();
        // Clear air is measured before any stamina is taken, so a blocked sky costs nothing. The
        // result is between 0 and LIFT_HEIGHT.
        int lift = clearHeightAbove(player, LIFT_HEIGHT);
        if (lift < MIN_LIFT) {
            return fail(player, "awakened.stormcaller.no_sky");
        }
        PowerData data = PowerService.data(player);
        if (!data.infiniteStamina() && data.stamina() < UPFRONT_COST) {
            return fail(player, "awakened.feedback.no_stamina");
        }
        if (!data.infiniteStamina()) {
            data.setStamina(data.stamina() - UPFRONT_COST);
        }

        // Launch skyward and start hovering.
        Fx.burst(level, ParticleTypes.ELECTRIC_SPARK, player.position().add(0, 1, 0), 40, 0.4, 0.2);
        StormSupport.strike(level, player, player.position(), 0f, 0);
        // The lift was measured by moving the player's own bounding box, so the player fits at the
        // new height.
        player.teleportTo(player.getX(), player.getY() + lift, player.getZ());
        player.setDeltaMovement(Vec3.ZERO);
        // Flags the motion change so the server pushes the new velocity to the client.
        player.hurtMarked = true;
        player.resetFallDistance();
        // Short invulnerability window for the climb.
        player.invulnerableTime = Math.max(player.invulnerableTime, IFRAME_TICKS);

        marking.put(player.getUUID(), new Mark());
        PowerService.playAnimation(player, "thunderfall_rise");
        // Tell the client to enter the aim view.
        PacketDistributor.sendToPlayer(player, new ThunderfallAimPayload(true));
        Fx.sound(level, player.position(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1f, 1.4f);
        player.displayClientMessage(Component.translatable("awakened.stormcaller.thunderfall_aim")
                .withStyle(ChatFormatting.AQUA), true);
        PowerService.sync(player);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Mark mark = marking.get(player.getUUID());
        if (mark == null) return;
        ServerLevel level = player.level();
        // Hover: cancel vertical motion and keep fall distance zeroed.
        Vec3 v = player.getDeltaMovement();
        // Only vertical motion is zeroed, so the player can still drift sideways while aiming.
        player.setDeltaMovement(v.x, 0, v.z);
        player.hurtMarked = true;
        player.resetFallDistance();

        PowerData data = PowerService.data(player);
        if (!data.infiniteStamina()) {
            // Running dry lands the strike rather than cancelling it.
            if (StaminaSystem.drainSustained(data, level.getGameTime(), DRAIN_PER_TICK) <= 0f) {
                commit(player);
                return;
            }
            if (player.tickCount % 5 == 0) PowerService.sync(player);
        }

        // Drop early: Shift cancels the aim after the grace period.
        if (mark.ticks > CANCEL_GRACE_TICKS && player.isShiftKeyDown()) {
            cancel(player);
            return;
        }

        // Aim: ray along the look vector from your eye; the marked ground is wherever it lands.
        mark.aim = aimedGround(player);
        if (mark.aim != null) {
            drawRing(level, mark.aim);
            if (mark.ticks % 4 == 0) StormFx.aimRing(level, mark.aim, STRIKE_RADIUS);
        }

        // At 20 ticks per second this fires after 5 seconds of hovering, on the 100th tick.
        if (++mark.ticks >= MARK_MAX_TICKS) {
            commit(player);
        }
    }

    /** Cancel the aim mid-hover without striking. */
    private void cancel(ServerPlayer player) {
        // A null from remove means no hover is active, so a second cancel does nothing.
        if (marking.remove(player.getUUID()) == null) return;
        // Disengage the aim view while dropping.
        PacketDistributor.sendToPlayer(player, new ThunderfallAimPayload(false));
        // Slow the fall so aborting the rise doesn't drop you to your death.
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0, false, false));
        player.resetFallDistance();
        Fx.sound(player.level(), player.position(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6f, 1.2f);
        player.displayClientMessage(Component.translatable("awakened.stormcaller.thunderfall_cancel")
                .withStyle(ChatFormatting.AQUA), true);
        PowerService.sync(player);
    }

    /** Drop onto the marked ground and blast the hit zone. */
    private void commit(ServerPlayer player) {
        // Removing the mark first makes commit run at most once, whether it is reached from
        // activate, the tick drain or the hover cap.
        Mark mark = marking.remove(player.getUUID());
        if (mark == null) return;
        // Disengage the aim view.
        PacketDistributor.sendToPlayer(player, new ThunderfallAimPayload(false));
        ServerLevel level = player.level();
        // A null aim means the last ray missed both the look cast and the downward cast.
        Vec3 target = mark.aim != null ? mark.aim : groundBelow(player);

        // Teleport onto the target point, then strike.
        player.teleportTo(target.x, target.y, target.z);
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        player.resetFallDistance();
        // Brief invulnerability on landing the strike.
        player.invulnerableTime = Math.max(player.invulnerableTime, IFRAME_TICKS);

        // Damaging strike at ground zero, then a ring of cosmetic bolts.
        float damage = MasteryScaling.scaledDamage(STRIKE_DAMAGE, player, balanceKey());
        StormSupport.Result crash = StormSupport.strikeResult(level, player, target, damage, STRIKE_RADIUS);
        for (int i = 0; i < BOLTS; i++) {
            double a = 2 * Math.PI * i / (double) BOLTS;
            // i % 2 alternates between 0 and 1, so even bolts land at 1.6 blocks and odd bolts at
            // 4.0 blocks. The six angles are 60 degrees apart.
            double r = STRIKE_RADIUS * (0.4 + 0.6 * (i % 2)); // alternating inner and outer radius
            StormSupport.strike(level, player, target.add(Math.cos(a) * r, 0, Math.sin(a) * r), 0f, 0);
        }
        StormFx.sparks(level, target.add(0, 0.5, 0), 24, 2.0);
        PowerService.playAnimation(player, "thunderfall_strike");
        Fx.sound(level, target, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.2f, 0.7f);
        Fx.sound(level, target, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.2f, 0.9f);
        // One or more threats earns hit mastery. Three or more also counts the airstrike feat.
        if (crash.threats() > 0) MasterySystem.award(player, MasteryReason.HIT);
        if (crash.threats() >= 3) QuestSystem.feat(player, "storm_airstrike");
        PowerService.sync(player);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // The check runs before super.clearPlayer, and the client is only told to leave the aim
        // view if a hover was active.
        if (marking.containsKey(player.getUUID())) {
            PacketDistributor.sendToPlayer(player, new ThunderfallAimPayload(false));
        }
        super.clearPlayer(player);
    }

    /** Blocks of clear air directly overhead, up to {@code max}. */
    private static int clearHeightAbove(ServerPlayer player, int max) {
        ServerLevel level = player.level();
        int h = 0;
        for (int i = 1; i <= max; i++) {
            // Stops at the first blocked offset. A block directly overhead gives 0, and fully open
            // air gives max.
            if (level.noCollision(player, player.getBoundingBox().move(0, i, 0))) h = i;
            else break;
        }
        return h;
    }

    /** Ray from the eye along the look vector — the marked ground, or null if nothing's hit. */
    private static Vec3 aimedGround(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 far = eye.add(player.getViewVector(1f).scale(AIM_RANGE));
        BlockHitResult hit = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.MISS) return hit.getLocation();
        // Nothing hit: cast straight down 160 blocks from the ray's end.
        BlockHitResult down = level.clip(new ClipContext(far, far.add(0, -160, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        return down.getType() != HitResult.Type.MISS ? down.getLocation() : null;
    }

    /** Fallback: ground up to 80 blocks below the player, else the player's position. */
    private static Vec3 groundBelow(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 from = player.position();
        BlockHitResult hit = level.clip(new ClipContext(from, from.add(0, -80, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // With no ground within 80 blocks, the strike lands where the player already is.
        return hit.getType() != HitResult.Type.MISS ? hit.getLocation() : from;
    }

    /** Spark particle ring at the strike radius, so the target reads at a glance. */
    private static void drawRing(ServerLevel level, Vec3 center) {
        // 16 points, 22.5 degrees apart.
        int points = 16;
        for (int i = 0; i < points; i++) {
            double ang = 2 * Math.PI * i / (double) points;
            Vec3 p = center.add(Math.cos(ang) * STRIKE_RADIUS, 0.1, Math.sin(ang) * STRIKE_RADIUS);
            Fx.burst(level, ParticleTypes.ELECTRIC_SPARK, p, 1, 0, 0);
        }
    }

    private static final class Mark {
        private int ticks;
        private Vec3 aim;
    }
}
