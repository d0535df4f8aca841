package com.fensaro.awakened.content.nuclear;

import com.fensaro.awakened.Config;
import com.fensaro.awakened.content.AwakenedParticles;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.PassiveToggle;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Nuclear: an internal heat meter that builds as you take damage and bleeds off
 * once the hits stop. When it fills (and the overheat toggle is on), the player
 * detonates: nearby entities are damaged and shoved away, and a lingering
 * fallout zone is left behind. A configurable cooldown follows each detonation.
 *
 * Abilities: Cluster Burst, Explosive Dash, Howitzer, Excavate, Nuke.
 *
 * Heat tells: embers from 0.15 heat, sparks and a blaze crackle above 0.7.
 */
public final class NuclearPower extends Power {

    /**
     * Heat is stored in the player's PowerData under this key and kept in 0..1 by the clamp in
     * onIncomingDamage.
     */
    private static final String HEAT = "heat";

    /** Heat gained per point of incoming damage (~22 hp -> full bar). */
    private static final float HEAT_PER_DAMAGE = 0.045f;
    /** No new hit for this many ticks -> bleeding off begins (3s). */
    private static final int COOL_DELAY_TICKS = 60;
    /** Bleed rate per tick (~5.6s from full to empty). */
    private static final float COOL_PER_TICK = 0.009f;

    /** The detonation: an uncontrolled burst that shoves EVERYTHING away. */
    private static final double DETONATE_RADIUS = 5.0;
    private static final float DETONATE_DAMAGE = 12.0f;
    /** The aftermath: a lingering firestorm that makes you walk out of it. */
    private static final int FALLOUT_TICKS = 160;
    private static final float FALLOUT_DAMAGE = 2.5f;

    private static final PassiveToggle OVERHEAT = new PassiveToggle(
            "overheat", "awakened.screen.setting_nuclear_overheat",
            "awakened.screen.setting_nuclear_overheat_desc", true);

    /**
     * Holds game time. A player with no entry reads as hit at tick 0, so cooling is never delayed
     * for them.
     */
    private final Map<UUID, Long> lastHit = new ConcurrentHashMap<>();
    /**
     * The default of -1 differs from any real heat. The first call therefore syncs, even at heat
     * 0.
     */
    private final Map<UUID, Float> lastSyncedHeat = new ConcurrentHashMap<>();
    /**
     * Holds the absolute game time at which the cooldown ends. No entry means 0, which is never on
     * cooldown.
     */
    private final Map<UUID, Long> detonateCooldownUntil = new ConcurrentHashMap<>();

    public NuclearPower() {
        super("nuclear", List.of(new ClusterBurstAbility(), new ExplosiveDashAbility(),
                new HowitzerAbility(), new ExcavateAbility(), new NukeAbility()));
    }

    /** Nuclear orange. */
    @Override public int themeColor() { return 0xFFFFA01E; }
    /** Cluster Burst. */
    @Override public int signatureSlot() { return 0; }

    @Override
    public List<PassiveToggle> passiveToggles() { return List.of(OVERHEAT); }

    @Override
    public void onAwaken(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 c = player.position().add(0, 1, 0);
        NuclearFx.boom(level, c, 3.0, NuclearFx.Kind.COMBAT);
        NuclearFx.screenShake(level, c, 24, 14);
        Fx.sound(level, c, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.2f, 0.7f);
    }

    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        super.passiveTick(player, data);
        // Drive the server-wide nuclear effect and fallout systems.
        MinecraftServer server = player.level().getServer();
        if (server != null) {
            NuclearFx.tickAll(server);
            Fallout.tickAll(server);
        }

        float heat = data.var(HEAT, 0f);
        // With the toggle off, heat is forced to 0 every tick and detonation cannot happen.
        // Incoming damage also adds nothing in that state.
        if (!OVERHEAT.enabled(data)) { if (heat != 0f) data.setVar(HEAT, 0f); maybeSyncHeat(player, 0f); return; }

        long now = player.level().getGameTime();
        long hitAt = lastHit.getOrDefault(player.getUUID(), 0L);
        // Heat bleeds off once no hit has landed for a while.
        if (heat > 0f && now - hitAt >= COOL_DELAY_TICKS) {
            // Cooling starts once 60 ticks have passed since the last hit. From full, 1.0 / 0.009
            // is about 112 ticks to empty.
            heat = Math.max(0f, heat - COOL_PER_TICK);
            data.setVar(HEAT, heat);
        }
        emitHeatTells(player, heat);

        // This is read before a possible detonation, so the tick that starts the cooldown does not
        // run the once-a-second resync below.
        boolean onCooldown = onCooldown(player, now);
        // Full bar + off cooldown detonates. Mid-cooldown, heat just stays at full.
        if (heat >= 1f && !onCooldown) { detonate(player, data); heat = 0f; }
        // After a detonation heat is 0 here, and a drop to 0 syncs at once regardless of tick
        // parity.
        maybeSyncHeat(player, heat);
        // While on cooldown, resync once a second so the countdown stays current.
        if (onCooldown && player.tickCount % 20 == 0) PowerService.sync(player);
    }

    @Override
    public void onSuppressed(ServerPlayer player, PowerData data) {
        data.setVar(HEAT, 0f);
        // Records 0 as already sent without syncing. Later zero-heat calls then see a settled bar
        // and send nothing.
        lastSyncedHeat.put(player.getUUID(), 0f);
    }

    /** Whether the post-detonation cooldown is still running. */
    private boolean onCooldown(ServerPlayer player, long now) {
        return now < detonateCooldownUntil.getOrDefault(player.getUUID(), 0L);
    }

    /**
     * Throttled heat sync (at most every 3 ticks, except when dropping to 0),
     * only when the value has actually moved.
     */
    private void maybeSyncHeat(ServerPlayer player, float heat) {
        float last = lastSyncedHeat.getOrDefault(player.getUUID(), -1f);
        // Already settled at 0 -> nothing new to tell anyone.
        boolean settled = heat == 0f && last == 0f;
        // Example: last 0.50 and heat 0.51 differ by 0.01, so there is no sync. Any drop to 0
        // passes both the size and the tick checks.
        if (!settled && (Math.abs(heat - last) >= 0.02f || (heat == 0f && last > 0f))
                && (player.tickCount % 3 == 0 || heat == 0f)) {
            lastSyncedHeat.put(player.getUUID(), heat);
            PowerService.sync(player);
        }
    }

    /**
     * Heat tells: embers from 0.15 heat, plus sparks and a blaze crackle
     * above 0.7.
     */
    private void emitHeatTells(ServerPlayer player, float heat) {
        if (heat < 0.15f) return;
        ServerLevel level = player.level();
        Vec3 c = player.position().add(0, player.getBbHeight() * 0.5, 0);
        double spread = player.getBbWidth() * 0.6 + 0.2;
        // Embers appear every third tick. The count is 1 + (int)(heat * 3), so heat 0.5 gives 2
        // and heat 1.0 gives 4.
        if (player.tickCount % 3 == 0)
            NuclearFx.scatter(level, AwakenedParticles.EMBER, c, 0.35, 1 + (int) (heat * 3), spread);
        if (heat > 0.7f) {
            // Sparks appear every tick above 0.7. At heat 1.0 the count is 3.
            NuclearFx.scatter(level, AwakenedParticles.SPARK, c, 0.3, 1 + (int) (heat * 2), spread * 1.1);
            // The crackle plays every 10 ticks. At heat 1.0 it has volume 0.8 and pitch 1.6.
            if (player.tickCount % 10 == 0)
                Fx.sound(level, player.position(), SoundEvents.BLAZE_BURN, SoundSource.PLAYERS,
                        0.4f + heat * 0.4f, 0.6f + heat);
        }
    }

    /**
     * Overheat detonation: resets heat, starts the configured cooldown, damages
     * and knocks back everything in radius and leaves a fallout zone behind.
     */
    private void detonate(ServerPlayer player, PowerData data) {
        data.setVar(HEAT, 0f);
        double cooldownSeconds = Config.NUCLEAR_OVERHEAT_COOLDOWN_SECONDS.get();
        // A value of 0 or less leaves any earlier expiry in place. Example: 2.5 s becomes 50
        // ticks.
        if (cooldownSeconds > 0) detonateCooldownUntil.put(player.getUUID(),
                player.level().getGameTime() + Math.round(cooldownSeconds * 20));

        ServerLevel level = player.level();
        Vec3 c = player.position().add(0, 1, 0);
        NuclearFx.boom(level, c, DETONATE_RADIUS, NuclearFx.Kind.COMBAT);
        NuclearFx.screenShake(level, c, 28, 16);
        DamageSource src = Dmg.by(player, DamageTypes.MAGIC);
        boolean hit = false;
        LivingEntity threat = null;
        for (LivingEntity victim : AimUtil.livingAround(player, c, DETONATE_RADIUS)) {
            Dmg.hurt(victim, level, src,
                    com.fensaro.awakened.core.progression.MasteryScaling.scaledDamage(DETONATE_DAMAGE, player, "NuclearDetonate"));
            // Hard outward shove.
            Vec3 push = victim.position().subtract(c);
            // A victim at the exact centre has no direction to normalize. It is shoved along +z so
            // the shove never vanishes.
            if (push.lengthSqr() < 1.0E-4) push = new Vec3(0, 0, 1);
            push = push.normalize();
            // Horizontal strength scales with the unit direction. The lift is a fixed 0.5 whatever
            // the angle.
            Harm.push(player, victim, push.x * 1.1, 0.5, push.z * 1.1);
            hit = true;
            // The first victim Foes.counts accepts becomes the threat. It can stay null while hit
            // is true.
            if (threat == null && Foes.counts(player, victim)) threat = victim;
        }
        // The firestorm stays where the player stood.
        Fallout.add(player, level, player.position(), DETONATE_RADIUS, FALLOUT_TICKS,
                com.fensaro.awakened.core.progression.MasteryScaling.scaledDamage(FALLOUT_DAMAGE, player, "NuclearFallout"));
        // Mastery is awarded once per detonation, not once per victim.
        if (hit) MasterySystem.award(player, MasteryReason.HIT, threat);
        player.displayClientMessage(Component.translatable("awakened.nuclear.overheat"), true);
    }

    @Override
    public float onIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        PowerData data = PowerService.data(player);
        if (amount > 0 && OVERHEAT.enabled(data)) {
            // Example: 10 damage adds 0.45. About 22.2 damage fills an empty bar.
            float heat = Math.min(1f, data.var(HEAT, 0f) + amount * HEAT_PER_DAMAGE);
            data.setVar(HEAT, heat);
            lastHit.put(player.getUUID(), player.level().getGameTime());
        }
        // Heat is added from the raw amount before the base class sees it.
        return super.onIncomingDamage(player, source, amount);
    }

    // ---- the heat bar --------------------------------------------------------

    @Override public boolean hasResourceBar() { return true; }
    @Override public int resourceBarColor() { return 0xFFFF5A1E; }
    @Override public net.minecraft.network.chat.Component resourceBarLabel() {
        return Component.translatable("awakened.nuclear.heat");
    }
    @Override public float resourceBarFraction(ServerPlayer player, PowerData data) { return data.var(HEAT, 0f); }

    // Remaining detonation cooldown, in whole seconds.
    @Override public int resourceBarCooldownSeconds(ServerPlayer player, PowerData data) {
        long left = detonateCooldownUntil.getOrDefault(player.getUUID(), 0L)
                - player.level().getGameTime();
        // Example: 21 ticks left gives ceil(1.05) = 2 seconds.
        return left > 0 ? (int) Math.ceil(left / 20.0) : 0;
    }
}
