package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Conservation. Plant to brace: while bracing the Charger is immune to knockback and soaks a share of every hit into
 * a stored charge. On letting go, or automatically after a few seconds, the stored charge is released as a
 * shockwave around the player.
 */
public final class ConservationAbility extends Ability {
    /**
     * Bracing again while a brace is active fails as busy. The map entry alone marks the ability
     * as in use.
     */
    private static final int UNLOCK = 7;
    private static final float COST = 14;
    /** Share of an incoming hit the brace soaks up (denied to the body and added to the stored charge). */
    private static final float DAMAGE_REDUCTION = 0.6f;
    /**
     * Both stores clamp here, so the release tops out at 3 + 40 * 0.9 = 39 damage before
     * empowerment.
     */
    private static final float MAX_STORED = 40;
    /** Fraction of the soaked charge that the release shockwave actually unleashes. */
    private static final float RELEASE_RATIO = 0.9f;
    private static final float BASE_DAMAGE = 3.0f;
    private static final double RADIUS = 4.0;
    private static final double KNOCK_OUT = 0.9;
    private static final double KNOCK_UP = 0.5;
    /** Auto-release after this long if you never let go. */
    private static final int MAX_BRACE_TICKS = 120;
    /** Soaking this much from players/monsters alone counts as bracing down a real threat. */
    private static final float FEAT_STORED = 12;

    private static final Vec3 RING_U = new Vec3(1, 0, 0);
    private static final Vec3 RING_V = new Vec3(0, 0, 1);
    /** Marks the temporary knockback-immunity so it pairs cleanly when it's added and removed. */
    private static final Identifier BRACE_KB_ID = Identifier.fromNamespaceAndPath("awakened", "conservation_brace");

    private final Map<UUID, Brace> bracing = activeState();

    public ConservationAbility() {
        super("conservation", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        if (bracing.containsKey(player.getUUID())) return fail(player, "awakened.fail.busy");
        bracing.put(player.getUUID(), new Brace());
        setKnockbackImmune(player, true);
        PowerService.playAnimation(player, "conservation_brace");
        Fx.sound(player.level(), player.position(), SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 0.8f, 0.7f);
        Fx.sound(player.level(), player.position(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.PLAYERS, 0.6f, 0.6f);
        return true;
    }

    @Override
    public float onIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        Brace brace = bracing.get(player.getUUID());
        if (brace == null || amount <= 0f) return amount;
        // Example: a 10-damage hit soaks 6 and the body takes 4. The reduction still applies when
        // the store is already full.
        float soaked = amount * DAMAGE_REDUCTION;
        // Overflow past the cap is wasted; only the unsoaked remainder reaches the body.
        brace.stored = Math.min(MAX_STORED, brace.stored + soaked);
        // Only hits from sources that Foes.countsAsKill accepts feed the threat store. This store
        // gates the feat and is kept apart from the total.
        if (Foes.countsAsKill(player, source.getEntity())) {
            brace.threatStored = Math.min(MAX_STORED, brace.threatStored + soaked);
        }
        Fx.burst(player.level(), KineticChargerPower.KINETIC_DUST,
                player.position().add(0, player.getBbHeight() * 0.5, 0), 14, 0.4, 0.05);
        Fx.sound(player.level(), player.position(), SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.9f, 0.7f);
        return amount - soaked;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Brace brace = bracing.get(player.getUUID());
        if (brace == null) return;
        ServerLevel level = player.level();
        Vec3 center = player.position().add(0, player.getBbHeight() * 0.5, 0);
        brace.phase += 0.3f;

        // fill stays within 0..1 because stored is clamped. Example: stored 20 gives fill 0.5, a
        // shell of radius 1.05 and 16 points.
        double fill = brace.stored / MAX_STORED;
        // A rotating ring of motes, plus a shell that grows and thickens the fuller the store gets.
        Fx.ring(level, KineticChargerPower.KINETIC_DUST, center, RING_U, RING_V, 0.9, 18, brace.phase);
        if (fill > 0.05) {
            Fx.sphereShell(level, ParticleTypes.WITCH, center, 0.9 + fill * 0.3, 8 + (int) (fill * 16));
        }

        // 120 ticks is 6 seconds. release removes the entry, so later ticks return early.
        if (++brace.ticks >= MAX_BRACE_TICKS) release(player);
    }

    @Override
    public void onRelease(ServerPlayer player) {
        if (bracing.containsKey(player.getUUID())) release(player);
    }

    /** Unleash the bottled charge as a pressure shockwave, then restore normal knockback. */
    private void release(ServerPlayer player) {
        // Removing the entry first means each brace releases at most once, whether the release
        // comes from letting go or from the timeout.
        Brace brace = bracing.remove(player.getUUID());
        if (brace == null) return;
        setKnockbackImmune(player, false);
        PowerService.playAnimation(player, "conservation_release");

        ServerLevel level = player.level();
        Vec3 center = player.position().add(0, player.getBbHeight() * 0.5, 0);
        // Example: stored 20 gives 3 + 18 = 21 before empowerment. An empty brace still releases
        // the base 3.
        float damage = KineticBank.empoweredDamage(player, BASE_DAMAGE + brace.stored * RELEASE_RATIO,
                balanceKey());
        Fx.burst(level, ParticleTypes.EXPLOSION, center, 1, 0, 0);
        Fx.burst(level, KineticChargerPower.KINETIC_DUST, center, 50, 1.6, 0.3);
        Fx.ring(level, ParticleTypes.ELECTRIC_SPARK, center, RING_U, RING_V, RADIUS, 40, 0);
        Fx.sound(level, player.position(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1f, 1f);
        Fx.sound(level, player.position(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1f, 0.7f);

        List<LivingEntity> caught = KineticBlast.shockwave(player, level, center, RADIUS, damage, KNOCK_OUT, KNOCK_UP);
        if (!caught.isEmpty()) {
            MasterySystem.award(player, MasteryReason.HIT, caught);
            // The feat needs at least 12 soaked from threats (20 incoming at 0.6) and at least one
            // kill.
            if (brace.threatStored >= FEAT_STORED && anyDefeated(player, caught)) {
                QuestSystem.feat(player, "kinetic_counterblast");
            }
        }
    }

    /** True if the Charger dropped any of the shockwave's targets — killed, not merely staggered. */
    private static boolean anyDefeated(ServerPlayer player, List<LivingEntity> caught) {
        for (LivingEntity victim : caught) {
            if (Foes.defeatedBy(victim, player)) return true;
        }
        return false;
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Dying (or logging out) mid-brace must never leave the knockback immunity stuck on.
        if (bracing.remove(player.getUUID()) != null) PowerService.stopAnimation(player);
        // This runs even without a brace entry, so a leftover modifier is always lifted.
        setKnockbackImmune(player, false);
        super.clearPlayer(player);
    }

    /** Grants or lifts a temporary full knockback immunity, restoring the player's real resistance exactly. */
    private static void setKnockbackImmune(ServerPlayer player, boolean immune) {
        AttributeInstance kb = player.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kb == null) return;
        // Removing first keeps the modifier from stacking. Adding 1.0 on top of the player's own
        // value gives full knockback immunity.
        kb.removeModifier(BRACE_KB_ID);
        if (immune) {
            kb.addTransientModifier(new AttributeModifier(BRACE_KB_ID, 1.0, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Per-player brace state. It lives only while the player is in the bracing map.
     */
    private static final class Brace {
        private float stored;
        private float threatStored;
        private int ticks;
        private float phase;
    }
}
