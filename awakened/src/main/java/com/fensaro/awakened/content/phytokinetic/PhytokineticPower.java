package com.fensaro.awakened.content.phytokinetic;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * {@code phytokinetic} — plant growth. Five abilities: ivy wrap, sunflower field, vine grapple,
 * life graft and cradle of roots. In direct sunlight the wearer slowly heals and regains extra
 * stamina; fire hurts more ({@link #onIncomingDamage}).
 */
public final class PhytokineticPower extends Power {

    public static final String ID = "phytokinetic";

    /** Fire damage taken is multiplied by this. */
    private static final float FIRE_DAMAGE_MULTIPLIER = 1.5F;
    /** Photosynthesis: once per second while in direct sunlight. */
    private static final int PHOTOSYNTHESIS_INTERVAL = 20;
    /** HP per photosynthesis tick. */
    private static final float PHOTOSYNTHESIS_HEAL = 1.0F;
    /** Extra stamina regen while in direct sunlight. */
    private static final float SUNLIGHT_STAMINA_REGEN = 4F;

    public PhytokineticPower() {
        super(ID, List.of(
                new IvyWrapAbility(),
                new SunflowerFieldAbility(),
                new VineGrappleAbility(),
                new LifeGraftAbility(),
                new CradleOfRootsAbility()));
    }

    @Override
    public int themeColor() {
        // Opaque (alpha 0xFF) form of PhytoFx.LEAF.
        return 0xFF58C24A; // leaf green
    }

    @Override
    public int signatureSlot() {
        return 1;
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 body = player.position().add(0, 1, 0);
        Vfx.dome(level, player.position(), 2.5, PhytoFx.LEAF, 18);
        Vfx.ring(level, player.position().add(0, 0.1, 0), 3.0, PhytoFx.SPROUT, 16);
        PhytoFx.leafBurst(level, body, 20);
        Fx.burst(level, ParticleTypes.COMPOSTER, body, 30, 1.0, 0.15);
        Fx.sound(level, player.position(), SoundEvents.BONE_MEAL_USE, SoundSource.PLAYERS, 1.2F, 0.8F);
        Fx.sound(level, player.position(), SoundEvents.AZALEA_PLACE, SoundSource.PLAYERS, 1.0F, 0.7F);
    }

    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        // The base passive runs on every tick, before the sunlight gate below.
        super.passiveTick(player, data);
        // At 20 ticks per second, this runs at most once per second, and only if the player is
        // sunlit on that exact tick.
        if (player.tickCount % PHOTOSYNTHESIS_INTERVAL != 0 || !inDirectSunlight(player)) {
            return;
        }
        // The heal is skipped when dead or at full health, but the drift effect below still plays.
        if (player.isAlive() && player.getHealth() < player.getMaxHealth()) {
            player.heal(PHOTOSYNTHESIS_HEAL);
        }
        PhytoFx.sunlitDrift(player.level(), player.position().add(0, 1, 0));
    }

    @Override
    public float bonusStaminaRegen(Player player) {
        // Only server players can be checked for sunlight, so any other Player gets no bonus.
        return player instanceof ServerPlayer sp && inDirectSunlight(sp) ? SUNLIGHT_STAMINA_REGEN : 0F;
    }

    @Override
    public float onIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        // The base adjustment comes first, so the fire multiplier scales its result. For example,
        // 4 unchanged fire damage becomes 6.
        float result = super.onIncomingDamage(player, source, amount);
        // plants burn: fire damage is increased
        return source.is(DamageTypeTags.IS_FIRE) ? result * FIRE_DAMAGE_MULTIPLIER : result;
    }

    /** Under open sky in a sky-lit dimension during the daytime half of the day cycle. */
    private static boolean inDirectSunlight(ServerPlayer player) {
        Level level = player.level();
        if (!level.dimensionType().hasSkyLight() || !level.canSeeSky(player.blockPosition())) {
            return false;
        }
        // The modulo wraps a multi-day clock back into a single 24000-tick day.
        float sunAngle = (level.getDayTime() % 24000L) / 24000.0F; // 0 = dawn, 0.25 = noon, 0.5 = dusk
        // sin is positive only for fractions strictly between 0 and 0.5, so ticks 1 to 11999
        // count. Ticks 0 and 12000 do not.
        return Math.sin(sunAngle * Math.PI * 2) > 0.0;
    }
}
