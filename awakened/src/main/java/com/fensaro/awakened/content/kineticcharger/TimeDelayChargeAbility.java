/*
 * Manages a per-player list of placed charges that are detonated together. A sneaking activation
 * appends a charge, either fixed at the aimed point or bound to the aimed living entity, and trims
 * the oldest entries to the Ability Power limit. A plain activation removes the whole list,
 * gathers each charge's current position and any hosts still alive, and passes all positions to
 * one KineticBlast.shockwave call. Hits grant mastery, and a host that carried a charge and was
 * defeated by the blast counts toward a quest feat; between those calls, each server tick redraws
 * every standing charge at its current position.
 */
package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.skill.Stat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Time-Delay Charges. Sneak-activate to set a charge where you aim; activate without sneaking
 * to detonate every standing charge in one burst. A charge set on an aimed living entity sticks
 * to it and follows it. Storage scales with Ability Power; when full, the oldest charge is dropped.
 */
public final class TimeDelayChargeAbility extends Ability {
    private static final int UNLOCK = 9;
    private static final float COST = 16;
    private static final int BASE_CHARGES = 1, MAX_CHARGES_CAP = 10;
    private static final double SET_RANGE = 32, STICK_RANGE = 24, RADIUS = 3.6;
    private static final float DAMAGE = 7;
    private static final double KNOCK_OUT = 0.95D, KNOCK_UP = 0.70D;
    private static final Vec3 RING_U = new Vec3(1, 0, 0), RING_V = new Vec3(0, 0, 1);
    /**
     * Each list is ordered oldest first, which the trimming in set relies on.
     */
    private final Map<UUID, List<Charge>> charges = playerState();

    /** A standing charge. Entity-bound charges read their host's current position while it lives. */
    private static final class Charge {
        private final Vec3 pos;
        private final @Nullable LivingEntity host;
        private double phase;
        private Charge(Vec3 pos, @Nullable LivingEntity host) { this.pos = pos; this.host = host; }

        /**
         * A host that is no longer alive falls back to pos, the host's mid-height at the moment
         * the charge was set, not where it ended up.
         */
        private Vec3 currentPos() {
            if (host != null && host.isAlive()) return host.position().add(0, host.getBbHeight() * 0.5, 0);
            return pos;
        }
    }

    public TimeDelayChargeAbility() { super("time_delay_charge", COST, UNLOCK); }

    /** Charge storage scales with Ability Power. */
    @Override
    public AbilityScaling scalingInfo() {
        // The 1 to 10 range here matches BASE_CHARGES and MAX_CHARGES_CAP as used by maxCharges.
        return AbilityScaling.of().charges(1, 10).build();
    }

    @Override
    protected boolean cancelsOnDimensionChange() { return true; }

    @Override
    public boolean activate(ServerPlayer player) {
        return player.isShiftKeyDown() ? set(player) : detonateAll(player);
    }

    private static int maxCharges(ServerPlayer player) {
        // Converts Ability Power into stat points; for example, power worth 3 points gives 1 + 3 =
        // 4 charges, and anything from 9 points up reaches the cap of 10.
        int bonus = Math.round(MasteryScaling.abilityPower(player)
                / Stat.ABILITY_POWER.perPoint());
        // A negative bonus is clamped to zero, so at least one charge can always be stored.
        return Math.min(MAX_CHARGES_CAP, BASE_CHARGES + Math.max(0, bonus));
    }

    private boolean set(ServerPlayer player) {
        ServerLevel level = player.level();
        // An entity within the 24-block stick range takes precedence; otherwise the charge is
        // placed at the aimed position up to 32 blocks away.
        LivingEntity aimed = AimUtil.aimedLivingEntity(player, STICK_RANGE);
        Charge charge = aimed != null
                ? new Charge(aimed.position().add(0, aimed.getBbHeight() * 0.5, 0), aimed)
                : new Charge(AimUtil.aimedPosition(player, SET_RANGE), null);
        List<Charge> list = charges.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());
        list.add(charge);
        while (list.size() > maxCharges(player)) list.remove(0); // storage full: oldest fades
        // Effects use the set-time position, even for a bound charge.
        Fx.burst(level, KineticChargerPower.KINETIC_DUST, charge.pos, 18, 0.3, 0.05);
        Fx.sound(level, charge.pos, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.8F, 0.7F);
        Fx.sound(level, player.position(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.PLAYERS, 0.6F, 1.2F);
        PowerService.playAnimation(player, "kinetic_set");
        return true;
    }

    private boolean detonateAll(ServerPlayer player) {
        // Removing the list up front means this call consumes every charge, and a missing or empty
        // list fails without effects.
        List<Charge> list = charges.remove(player.getUUID());
        if (list == null || list.isEmpty()) return fail(player, "awakened.kinetic_charger.no_charges");
        PowerService.playAnimation(player, "kinetic_detonate");
        ServerLevel level = player.level();
        List<Vec3> centers = new ArrayList<>(list.size());
        // A linked set keeps each host once even if it carries several charges, so each host is
        // checked for the feat only once.
        Set<LivingEntity> primed = new LinkedHashSet<>();
        for (Charge charge : list) {
            Vec3 c = charge.currentPos();
            centers.add(c);
            // Only hosts alive now count as primed; a charge whose host died detonates at its
            // stored position but adds no one.
            if (charge.host != null && charge.host.isAlive()) primed.add(charge.host);
            Fx.burst(level, ParticleTypes.EXPLOSION, c, 1, 0, 0);
            Fx.burst(level, KineticChargerPower.KINETIC_DUST, c, 36, RADIUS * 0.4, 0.25);
            Fx.ring(level, ParticleTypes.ELECTRIC_SPARK, c, RING_U, RING_V, RADIUS, 36, 0);
            Fx.sound(level, c, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        // Damage is computed once for the whole burst and shared by every centre.
        List<LivingEntity> caught = KineticBlast.shockwave(player, level, centers, RADIUS,
                KineticBank.empoweredDamage(player, DAMAGE,
                        balanceKey()), KNOCK_OUT, KNOCK_UP);
        // With no entity caught, neither mastery nor the feat check runs.
        if (!caught.isEmpty()) {
            MasterySystem.award(player,
                    MasteryReason.HIT, caught);
            // Feat: an entity that carried a charge was defeated by the blast.
            for (LivingEntity e : primed) {
                if (Foes.defeatedBy(e, player))
                    QuestSystem.feat(player, "kinetic_primed_kill");
            }
        }
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        List<Charge> list = charges.get(player.getUUID());
        if (list == null || list.isEmpty()) return;
        ServerLevel level = player.level();
        for (Charge charge : list) {
            // Each charge keeps its own phase, so its ring spins at 0.35 per tick from the moment
            // it was set.
            charge.phase += 0.35;
            Vec3 c = charge.currentPos();
            Fx.sphereShell(level, ParticleTypes.WITCH, c, 0.3, 8);
            Fx.ring(level, KineticChargerPower.KINETIC_DUST, c, RING_U, RING_V, 0.55, 10, charge.phase);
        }
    }
}
