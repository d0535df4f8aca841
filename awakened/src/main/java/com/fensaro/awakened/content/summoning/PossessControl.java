package com.fensaro.awakened.content.summoning;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.BodyPinState;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.net.StartPossessPayload;
import com.fensaro.awakened.mixin.GuardianBeamInvoker;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of possession ({@link PossessAbility}): the owner steers one minion with the input the client streams
 * ({@link #input}), and its discrete actions ({@link #action}) attack, stop or cycle to the next minion. While piloted
 * the minion's AI is off and {@link PossessMotion} moves it; the owner's own body is pinned where it stands.
 *
 * <p>Attacks: ranged attackers shoot along the aim, everything else with an attack-damage attribute (and any
 * {@link PossessMelee} mob) strikes what is in reach; creepers light their fuse.
 */
public final class PossessControl {
    /** Ticks without input after which the body stops walking (the client went quiet). */
    private static final int INPUT_TIMEOUT = 10;
    private static final int MELEE_COOLDOWN = 10;
    private static final int RANGED_COOLDOWN = 20;
    private static final double RANGED_AIM = 32.0;
    /** Melee reach beyond the pilot's own half-width. */
    private static final double MELEE_REACH = 2.5;

    private PossessControl() {}

    private static final class Pilot {
        private Mob mob;
        private float yaw;
        private float pitch;
        private float forward;
        private float strafe;
        private boolean jump;
        private boolean sprint;
        private long lastInput;
        private long nextAttack;

        private Pilot(Mob mob) {
            this.mob = mob;
            this.yaw = mob.getYRot();
            this.pitch = mob.getXRot();
        }
    }

    /** Keyed by the possessing player. */
    private static final Map<UUID, Pilot> PILOTS = new ConcurrentHashMap<>();
    /** Piloted mob → its pilot. */
    private static final Map<UUID, UUID> PILOTED = new ConcurrentHashMap<>();

    public static boolean isPiloting(ServerPlayer player) {
        return PILOTS.containsKey(player.getUUID());
    }

    public static boolean isPiloted(Mob mob) {
        return PILOTED.containsKey(mob.getUUID());
    }

    /** The mob {@code player} pilots, or null. */
    public static Mob piloted(ServerPlayer player) {
        Pilot p = PILOTS.get(player.getUUID());
        return p == null ? null : p.mob;
    }

    /** Takes control of {@code mob}; a player already piloting switches to it. */
    public static void begin(ServerPlayer player, Mob mob) {
        Pilot p = PILOTS.get(player.getUUID());
        if (p != null) {
            release(p.mob);
            p.mob = mob;
        } else {
            PILOTS.put(player.getUUID(), new Pilot(mob));
        }
        PILOTED.put(mob.getUUID(), player.getUUID());
        mob.setNoAi(true);
        mob.setTarget(null);
        mob.getNavigation().stop();
        BodyPinState.setServer(player.getUUID(), true);
        player.setDeltaMovement(Vec3.ZERO);
        PacketDistributor.sendToPlayer(player, new StartPossessPayload(mob.getId()));
    }

    /**
     * Ends {@code player}'s possession; {@code notify} tells their client to give the camera back (not needed when
     * the client asked to stop).
     */
    public static void end(ServerPlayer player, boolean notify) {
        Pilot p = PILOTS.remove(player.getUUID());
        if (p == null) {
            return;
        }
        release(p.mob);
        BodyPinState.setServer(player.getUUID(), false);
        if (notify) {
            PacketDistributor.sendToPlayer(player, new StartPossessPayload(-1));
        }
    }

    /** Ends whatever possession holds {@code mob}. */
    public static void stopPiloting(Mob mob) {
        UUID pilot = PILOTED.get(mob.getUUID());
        if (pilot == null || mob.level().getServer() == null) {
            return;
        }
        ServerPlayer player = mob.level().getServer().getPlayerList().getPlayer(pilot);
        if (player != null) {
            end(player, true);
        } else {
            PILOTED.remove(mob.getUUID());
            release(mob);
        }
    }

    /** The latest steering from the client. */
    public static void input(ServerPlayer player, float yaw, float pitch, float forward, float strafe, boolean jump,
                             boolean sprint) {
        Pilot p = PILOTS.get(player.getUUID());
        if (p == null || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            return;
        }
        p.yaw = Mth.wrapDegrees(yaw);
        p.pitch = Mth.clamp(pitch, -90.0F, 90.0F);
        p.forward = Mth.clamp(forward, -1.0F, 1.0F);
        p.strafe = Mth.clamp(strafe, -1.0F, 1.0F);
        p.jump = jump;
        p.sprint = sprint;
        p.lastInput = player.level().getGameTime();
    }

    /** 0 attack, 1 stop, 2 cycle to the next minion. */
    public static void action(ServerPlayer player, int action) {
        Pilot p = PILOTS.get(player.getUUID());
        if (p == null) {
            return;
        }
        switch (action) {
            case 0 -> attack(player, p);
            case 1 -> end(player, false);
            case 2 -> cycle(player, p);
            default -> { }
        }
    }

    /** Moves the owner's body to the piloted minion. */
    public static void teleportBody(ServerPlayer player) {
        Pilot p = PILOTS.get(player.getUUID());
        if (p == null || p.mob.level() != player.level()) {
            return;
        }
        player.teleportTo(p.mob.getX(), p.mob.getY(), p.mob.getZ());
        player.resetFallDistance();
    }

    /** Per-tick upkeep: ends a possession whose parties are gone, else steps the body with the held input. */
    public static void tick(ServerPlayer player) {
        Pilot p = PILOTS.get(player.getUUID());
        if (p == null) {
            return;
        }
        Mob mob = p.mob;
        if (!player.isAlive() || !mob.isAlive() || mob.isRemoved() || mob.level() != player.level()) {
            end(player, true);
            return;
        }
        if (player.level().getGameTime() - p.lastInput > INPUT_TIMEOUT) {
            p.forward = 0.0F;
            p.strafe = 0.0F;
            p.jump = false;
            p.sprint = false;
        }
        PossessMotion.step(mob, p.yaw, p.pitch, p.forward, p.strafe, p.jump, p.sprint);
    }

    private static void attack(ServerPlayer player, Pilot p) {
        Mob mob = p.mob;
        long now = player.level().getGameTime();
        if (now < p.nextAttack || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        if (mob instanceof Creeper creeper) {
            creeper.ignite();
            p.nextAttack = now + RANGED_COOLDOWN;
            return;
        }
        boolean melee = mob instanceof PossessMelee
                || !(mob instanceof RangedAttackMob) && mob.getAttribute(Attributes.ATTACK_DAMAGE) != null;
        if (melee) {
            LivingEntity target = aimed(player, mob, mob.getBbWidth() * 0.5 + MELEE_REACH);
            mob.swing(InteractionHand.MAIN_HAND);
            if (target != null) {
                mob.doHurtTarget(level, target);
                if (mob instanceof GuardianBeamInvoker beam) beam.awakened$setActiveAttackTarget(target.getId());
            }
            p.nextAttack = now + MELEE_COOLDOWN;
        } else if (mob instanceof RangedAttackMob ranged) {
            LivingEntity target = aimed(player, mob, RANGED_AIM);
            if (target != null) {
                ranged.performRangedAttack(target, 1.0F);
                p.nextAttack = now + RANGED_COOLDOWN;
            }
        }
    }

    /** The living thing along the pilot's aim from the body's eyes that the owner may hurt, or null. */
    private static LivingEntity aimed(ServerPlayer player, Mob mob, double range) {
        Vec3 eye = mob.getEyePosition();
        Vec3 dir = AimUtil.direction(mob.getYRot(), mob.getXRot());
        LivingEntity best = null;
        double bestAlong = Double.MAX_VALUE;
        for (LivingEntity e : AimUtil.livingAlong(player, eye, eye.add(dir.scale(range)), 0.4)) {
            if (e == mob || MinionSupport.alliedSummonForbidden(player.getUUID(), e) || !Harm.allowed(player, e)) {
                continue;
            }
            double along = e.position().subtract(eye).dot(dir);
            if (along < bestAlong) {
                bestAlong = along;
                best = e;
            }
        }
        return best;
    }

    /** Hands control to the owner's next minion in list order. */
    private static void cycle(ServerPlayer player, Pilot p) {
        List<Mob> minions = MinionSupport.minionsOf(player);
        if (minions.size() < 2) {
            return;
        }
        int at = minions.indexOf(p.mob);
        Mob next = minions.get((at + 1) % minions.size());
        if (next != p.mob) {
            begin(player, next);
        }
    }

    /** Gives the mob back to its AI. */
    private static void release(Mob mob) {
        PILOTED.remove(mob.getUUID());
        PossessMotion.clearVertical(mob);
        if (mob instanceof GuardianBeamInvoker beam) beam.awakened$setActiveAttackTarget(0);
        if (!SummonFx.isRising(mob)) {
            mob.setNoAi(false);
        }
    }
}
