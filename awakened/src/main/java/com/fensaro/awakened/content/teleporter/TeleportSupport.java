package com.fensaro.awakened.content.teleporter;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.TeleportUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Teleport support: the departure/arrival {@link #puff}, plus thin wrappers each teleport ability
 * reaches for. The geometric work lives in the core {@link TeleportUtil}/{@link AimUtil}; this
 * class only adds the puff and the {@link Harm} relation check.
 */
public final class TeleportSupport {
    private TeleportSupport() {}

    /** Rift + a sound at a teleport endpoint. */
    public static void puff(net.minecraft.server.level.ServerLevel level, net.minecraft.world.phys.Vec3 pos) {
        TeleFx.rift(level, pos);
        Fx.sound(level, pos, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 1.3f);
    }

    // ---- Core forwards ---------------------------------------------------------------------------

    public static boolean fits(Entity player, Vec3 center) { return TeleportUtil.fits(player, center); }

    public static Vec3 findLanding(ServerPlayer player, Vec3 eye, Vec3 dir, double maxDist,
                                   double step, double margin) {
        return TeleportUtil.findLanding(player, eye, dir, maxDist, step, margin);
    }

    /**
     * The argument order differs from findLanding: here margin comes first and maxDrop is last,
     * where findLanding puts maxDist first and margin last. Blink passes MIN_DISTANCE as the
     * margin.
     */
    public static Vec3 findLandingToward(ServerPlayer player, Vec3 eye, Vec3 aim,
                                         double margin, double step, int maxDrop) {
        return TeleportUtil.findLandingToward(player, eye, aim, margin, step, maxDrop);
    }

    public static LivingEntity aimedEnemy(ServerPlayer player, double maxDist) {
        // Only entities that Harm.allowed accepts can be aimed at, the same relation PhantomFlurry
        // uses to pick targets.
        return AimUtil.aimedLivingEntity(player, maxDist, e -> Harm.allowed(player, e));
    }

    public static Vec3 horizontalDir(Vec3 from, Vec3 to) { return AimUtil.horizontalDir(from, to); }
}
