package com.fensaro.awakened.content.gamma;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.net.GammaRagePayload;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Gamma's visible side: the rage broadcast the clients tint by, the swell of the body and the clap. */
public final class GammaFx {
    private GammaFx() {}

    private static final Identifier GROWTH_ID = AwId.of("gamma_growth");
    /** Extra size at full growth. */
    private static final double GROWTH_MAX = 0.35;
    private static final int GREEN = 0x54B824;

    /** Sends {@code rage} to the player and everyone tracking them. */
    public static void broadcastRage(ServerPlayer p, float rage) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new GammaRagePayload(p.getId(), rage));
    }

    /** The body swells with the eased growth, 0..1. */
    public static void applyGrowth(ServerPlayer p, float grown) {
        Attrs.set(p, Attributes.SCALE, GROWTH_ID, grown > 0.001f ? GROWTH_MAX * grown : 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    public static void clearGrowth(ServerPlayer p) {
        AttributeInstance scale = p.getAttribute(Attributes.SCALE);
        if (scale != null) scale.removeModifier(GROWTH_ID);
    }

    /** The clap: a ground shockwave out to {@code reach} in front of the player, heavier with rage. */
    public static void thunderclap(ServerLevel level, ServerPlayer player, double reach, float rage) {
        Vec3 feet = player.position();
        Vec3 hands = player.getEyePosition().add(player.getLookAngle().scale(0.8)).add(0, -0.4, 0);
        Fx.burst(level, ParticleTypes.EXPLOSION, hands, 1, 0.0, 0.0);
        Fx.burst(level, ParticleTypes.CLOUD, hands, 12 + Math.round(rage * 12), 0.4, 0.12);
        Vfx.ring(level, feet.add(0, 0.1, 0), reach, GREEN, 10);
        Fx.groundShockwave(level, feet, 0.6, reach, Math.max(4, (int) reach), true, GREEN);
        Fx.shake(level, feet, reach * 2.5, 0.25f + 0.25f * rage, 4, 12);
        Fx.sound(level, feet, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1f, 1.2f - 0.3f * rage);
        Fx.sound(level, feet, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.6f + 0.4f * rage, 1.6f);
    }
}
