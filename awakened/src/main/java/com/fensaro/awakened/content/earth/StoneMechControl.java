/*
 * Runs piloting of stone mechs on the server with two maps that begin fills and end empties
 * together: PILOTS, from player id to per-pilot state, and OWNERS, from mech id back to player id.
 * Client packets reach input, which stores the latest clamped aim and movement, and action, which
 * gates swings and throws behind one shared cooldown. Each tick, tick checks the seat, drains
 * stamina, clears stale input, steps MechMotion and turns a finished leap into a ground pound. The
 * mech's own tick and damage code look up its pilot through ownerOf.
 */
package com.fensaro.awakened.content.earth;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.StartMechPilotPayload;
import com.fensaro.awakened.core.power.AbilityFeedback;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of piloting a {@link StoneMechEntity}: the pilot's streamed input moves the mech through
 * {@link MechMotion}, jump leaps (and the landing pounds the ground), and the actions swing (0), hurl a boulder (1) or
 * dismount (2). Piloting drains stamina every tick; when it runs dry, or the pilot leaves the seat, the mech crumbles.
 */
public final class StoneMechControl {
    /**
     * Mastery key the damage scaling reads for swing, boulder and pound alike.
     */
    private static final String KEY = "StoneMechAbility";
    private static final float DRAIN_PER_TICK = 0.08F;
    /**
     * Game ticks without an input packet before movement input is cleared in tick.
     */
    private static final int INPUT_TIMEOUT = 10;
    /**
     * Cooldowns are in game ticks. Swing and throw share nextAction, so a swing also blocks a
     * throw for 12 ticks.
     */
    private static final int LEAP_COOLDOWN = 50;
    private static final int SWING_COOLDOWN = 12;
    private static final int THROW_COOLDOWN = 30;
    private static final float SWING_DAMAGE = 10.0F;
    private static final double SWING_REACH = 2.2;
    private static final float POUND_DAMAGE = 8.0F;
    private static final double POUND_RADIUS = 4.0;
    private static final float BOULDER_DAMAGE = 12.0F;
    private static final float BOULDER_COST = 8.0F;
    private static final double BOULDER_SPEED = 1.6;

    private StoneMechControl() {}

    /**
     * lastInput, nextLeap and nextAction hold game times. airTicks and pounding follow a leap
     * until it lands. yaw starts from the mech's facing, so the mech keeps its heading until the
     * first input arrives.
     */
    private static final class Pilot {
        private final StoneMechEntity mech;
        private float yaw;
        private float pitch;
        private float forward;
        private float strafe;
        private boolean jump;
        private boolean sprint;
        private long lastInput;
        private long nextLeap;
        private long nextAction;
        private int airTicks;
        private boolean pounding;

        private Pilot(StoneMechEntity mech) {
            this.mech = mech;
            this.yaw = mech.getYRot();
        }
    }

    /** Keyed by pilot. */
    private static final Map<UUID, Pilot> PILOTS = new ConcurrentHashMap<>();
    /** Mech → pilot. */
    private static final Map<UUID, UUID> OWNERS = new ConcurrentHashMap<>();

    /** The mech {@code player} pilots, or null. */
    public static StoneMechEntity mechOf(ServerPlayer player) {
        Pilot p = PILOTS.get(player.getUUID());
        return p == null ? null : p.mech;
    }

    /** The online pilot of {@code mech}, or null. */
    public static ServerPlayer ownerOf(StoneMechEntity mech) {
        UUID id = OWNERS.get(mech.getUUID());
        // Returns null when the level has no server or the pilot is not online; the OWNERS entry
        // itself stays.
        return id == null || mech.level().getServer() == null ? null : mech.level().getServer().getPlayerList().getPlayer(id);
    }

    /** Seats {@code player} in {@code mech} and hands their client the controls. */
    static void begin(ServerPlayer player, StoneMechEntity mech) {
        PILOTS.put(player.getUUID(), new Pilot(mech));
        OWNERS.put(mech.getUUID(), player.getUUID());
        // The payload carries the mech's network entity id; end sends -1 to revoke the controls.
        PacketDistributor.sendToPlayer(player, new StartMechPilotPayload(mech.getId()));
    }

    /** Ends piloting: the pilot steps off and the mech crumbles. */
    static void end(ServerPlayer player) {
        // Removing the entry first means any later call for the same player returns at once.
        Pilot p = PILOTS.remove(player.getUUID());
        if (p == null) {
            return;
        }
        OWNERS.remove(p.mech.getUUID());
        // Dismounts only if the player still rides this mech; a player who already left, or rides
        // something else, is left as is.
        if (player.getVehicle() == p.mech) {
            player.stopRiding();
        }
        if (p.mech.isAlive() && p.mech.level() instanceof ServerLevel level) {
            p.mech.crumble(level);
        }
        // Fall distance is reset after leaving the seat, so the mech's height is not counted as a
        // fall.
        player.resetFallDistance();
        PacketDistributor.sendToPlayer(player, new StartMechPilotPayload(-1));
    }

    public static void input(ServerPlayer player, float yaw, float pitch, float forward, float strafe, boolean jump,
                             boolean sprint) {
        Pilot p = PILOTS.get(player.getUUID());
        // A packet with a non-finite yaw or pitch is dropped whole. Movement axes are clamped
        // instead: forward 3.0 becomes 1.0.
        if (p == null || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            return;
        }
        // Yaw is wrapped into -180..180, so 370 becomes 10.
        p.yaw = Mth.wrapDegrees(yaw);
        p.pitch = Mth.clamp(pitch, -90.0F, 90.0F);
        p.forward = Mth.clamp(forward, -1.0F, 1.0F);
        p.strafe = Mth.clamp(strafe, -1.0F, 1.0F);
        p.jump = jump;
        p.sprint = sprint;
        // The stamp feeds the timeout check in tick.
        p.lastInput = player.level().getGameTime();
    }

    /** 0 swing, 1 boulder, 2 dismount. */
    public static void action(ServerPlayer player, int action) {
        Pilot p = PILOTS.get(player.getUUID());
        if (p == null) {
            return;
        }
        // Dismount is handled before the assembly and cooldown checks, so the pilot can step out
        // at any moment.
        if (action == 2) {
            end(player);
            return;
        }
        long now = player.level().getGameTime();
        // Presses during assembly or cooldown are dropped, not queued.
        if (p.mech.isAssembling() || now < p.nextAction) {
            return;
        }
        if (action == 0) {
            swing(player, p);
            p.nextAction = now + SWING_COOLDOWN;
        } else if (action == 1 && hurl(player, p)) {
            p.nextAction = now + THROW_COOLDOWN;
        }
    }

    /** Per-tick piloting: upkeep, stamina drain, movement, leap and pound. */
    static void tick(ServerPlayer player) {
        Pilot p = PILOTS.get(player.getUUID());
        if (p == null) {
            return;
        }
        StoneMechEntity mech = p.mech;
        ServerLevel level = player.level();
        // Any break in the ride ends piloting and crumbles the mech through end: dead pilot,
        // removed mech, a different level, or the pilot riding something else.
        if (!player.isAlive() || !mech.isAlive() || mech.level() != level || player.getVehicle() != mech) {
            end(player);
            return;
        }
        long now = level.getGameTime();
        PowerData data = PowerService.data(player);
        // Piloting drains 0.08 stamina a tick, about 1.6 per second. When the drain's result is
        // zero or below, the pilot sees the exhausted message and the mech crumbles.
        if (!data.infiniteStamina() && StaminaSystem.drainSustained(data, now, DRAIN_PER_TICK) <= 0.0F) {
            player.displayClientMessage(Component.translatable("ability.awakened.stone_mech.exhausted"), true);
            end(player);
            return;
        }
        // With the last input at game time 100, the gap at 111 is 11, which exceeds 10. Movement,
        // jump and sprint clear, while yaw and pitch keep their last values.
        if (now - p.lastInput > INPUT_TIMEOUT) {
            p.forward = 0.0F;
            p.strafe = 0.0F;
            p.jump = false;
            p.sprint = false;
        }
        if (mech.isAssembling()) {
            // During assembly the mech is stepped with no input on its own rotation, so it settles
            // but ignores the pilot.
            MechMotion.step(mech, mech.getYRot(), mech.getXRot(), 0.0F, 0.0F, false, false, false);
            return;
        }
        // A leap needs jump held, the mech on the ground and the leap cooldown over. It pushes the
        // next leap 50 ticks out and arms the pound.
        boolean leap = p.jump && mech.onGround() && now >= p.nextLeap;
        if (leap) {
            p.nextLeap = now + LEAP_COOLDOWN;
            p.pounding = true;
            p.airTicks = 0;
            mech.startAction(StoneMechEntity.ACTION_POUND);
        }
        MechMotion.step(mech, p.yaw, p.pitch, p.forward, p.strafe, p.jump, p.sprint, leap);
        // airTicks reaches 1 on the leap tick, so landing is checked only from the third tick
        // after the leap. A mech still touching the ground just after takeoff does not pound at
        // once.
        if (p.pounding && ++p.airTicks > 3 && mech.onGround()) {
            p.pounding = false;
            pound(player, mech, level);
        }
    }

    private static void swing(ServerPlayer player, Pilot p) {
        StoneMechEntity mech = p.mech;
        mech.startAction(StoneMechEntity.ACTION_SWING);
        ServerLevel level = player.level();
        // The swing aims with yaw only and zero pitch, so the hit zone stays level wherever the
        // pilot looks.
        Vec3 fwd = Vec3.directionFromRotation(0.0F, mech.getYRot());
        // The hit sphere's center is half the mech's width plus 1.32 blocks ahead, and 1.4 up.
        // With a 2-wide hitbox that puts it 2.32 blocks out.
        Vec3 center = mech.position().add(fwd.scale(mech.getBbWidth() * 0.5 + SWING_REACH * 0.6)).add(0.0, 1.4, 0.0);
        float dmg = MasteryScaling.scaledDamage(SWING_DAMAGE, player, KEY);
        DamageSource src = Dmg.by(player, DamageTypes.PLAYER_ATTACK);
        for (LivingEntity e : Harm.only(player, AimUtil.livingAround(player, center, SWING_REACH))) {
            // The mech is skipped because its own body can fall inside the hit sphere.
            if (e == mech) {
                continue;
            }
            Dmg.hurt(e, level, src, dmg);
            e.push(fwd.x * 1.0, 0.35, fwd.z * 1.0);
            // Setting hurtMarked after the push makes the new velocity reach clients.
            e.hurtMarked = true;
        }
        Fx.sound(level, center, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 0.5F);
    }

    private static boolean hurl(ServerPlayer player, Pilot p) {
        PowerData data = PowerService.data(player);
        // Affordability is checked before anything spawns; the full 8 stamina is then drained in
        // one go.
        if (!StaminaSystem.canAfford(data, BOULDER_COST)) {
            AbilityFeedback.fail(player, "ability.awakened.stone_mech.tired");
            return false;
        }
        StoneMechEntity mech = p.mech;
        ServerLevel level = player.level();
        StaminaSystem.drainSustained(data, level.getGameTime(), BOULDER_COST);
        mech.startAction(StoneMechEntity.ACTION_THROW);
        // Unlike the swing, the boulder follows the pilot's full aim, pitch included.
        Vec3 aim = Vec3.directionFromRotation(p.pitch, p.yaw);
        // The rock starts at 85% of the mech's height, moved along the aim by 0.7 of its width,
        // which is past the half-width for a level aim.
        Vec3 shoulder = mech.position().add(0.0, mech.getBbHeight() * 0.85, 0.0).add(aim.scale(mech.getBbWidth() * 0.7));
        EarthMaterial material = EarthMaterial.under(mech);
        HoverRockEntity rock = HoverRockEntity.spawn(level, player, shoulder, material, 1.3F);
        rock.launch(aim.scale(BOULDER_SPEED), MasteryScaling.scaledDamage(BOULDER_DAMAGE, player, KEY));
        EarthFx.rockThrow(level, shoulder, material);
        return true;
    }

    private static void pound(ServerPlayer player, StoneMechEntity mech, ServerLevel level) {
        Vec3 at = mech.position();
        float dmg = MasteryScaling.scaledDamage(POUND_DAMAGE, player, KEY);
        // The pound uses the falling-block damage type, while the swing uses the player-attack
        // type.
        DamageSource src = Dmg.by(player, DamageTypes.FALLING_BLOCK);
        for (LivingEntity e : Harm.only(player, AimUtil.livingAround(player, at, POUND_RADIUS))) {
            if (e == mech) {
                continue;
            }
            Dmg.hurt(e, level, src, dmg);
            Vec3 out = e.position().subtract(at).multiply(1.0, 0.0, 1.0);
            // Knockback is horizontal and outward. An entity almost exactly at the center, with
            // squared length under 1e-4, gets only the 0.5 lift, because a near-zero vector is not
            // normalized.
            out = out.lengthSqr() < 1.0E-4 ? Vec3.ZERO : out.normalize();
            e.push(out.x * 0.8, 0.5, out.z * 0.8);
            e.hurtMarked = true;
        }
        Fx.groundImpact(level, at, POUND_RADIUS, true);
        EarthFx.materialImpact(level, at, EarthMaterial.under(mech));
    }
}
