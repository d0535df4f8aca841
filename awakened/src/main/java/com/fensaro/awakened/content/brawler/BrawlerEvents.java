package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.content.vfx.VfxBolt;
import com.fensaro.awakened.core.PowerSuppression;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.PowerData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Routes the Brawler's hooks, all behind the one {@code isBrawler} gate:
 *
 * <ul>
 *   <li><b>Guard</b> (incoming negation + projectile handling) — the only HIGH-priority handlers.</li>
 *   <li><b>Combo</b> (land → advance tier), <b>incoming-damage</b> (i-frames, strike marking,
 *       punch bonus) and <b>knockback</b> (Flow ground-hold + the guard's parry).</li>
 *   <li><b>Lifecycle</b> — the one server tick drives the trackers, then resets every store on
 *       shutdown and clears per-player state on logout / dimension change.</li>
 * </ul>
 */
public final class BrawlerEvents {

    private BrawlerEvents() {}

    public static void register(IEventBus gameBus) {
        // HIGH so the guard runs before the normal-priority incoming-damage handler. A hit it
        // cancels never reaches strike marking or the punch bonus, because plain listeners skip
        // canceled events.
        gameBus.addListener(EventPriority.HIGH, BrawlerEvents::onGuardIncoming);
        gameBus.addListener(EventPriority.HIGH, BrawlerEvents::onGuardProjectile);
        gameBus.addListener(BrawlerEvents::onMeleeLanded);
        gameBus.addListener(BrawlerEvents::onIncomingDamage);
        gameBus.addListener(BrawlerEvents::onKnockback);
        gameBus.addListener(BrawlerEvents::onServerTick);
        gameBus.addListener(BrawlerEvents::onServerStopped);
        gameBus.addListener(BrawlerEvents::onLogout);
        gameBus.addListener(BrawlerEvents::onChangedDimension);
    }

    // --- Gate ---

    /** The Brawler behind a vanilla melee hit (player attack dealt directly by the player), or {@code null}. */
    private static ServerPlayer vanillaMelee(DamageSource source) {
        if (!source.is(DamageTypes.PLAYER_ATTACK)) return null;
        // The direct entity must be the player itself, so arrows and other indirect hits from a
        // Brawler don't count as vanilla melee.
        if (source.getDirectEntity() instanceof ServerPlayer sp && source.getEntity() == sp) {
            return isBrawler(sp) ? sp : null;
        }
        return null;
    }

    /** The player holds the Brawler power and it isn't suppressed. */
    private static boolean isBrawler(ServerPlayer player) {
        PowerData data = AwakenedAttachments.get(player);
        return data.hasPower() && "brawler".equals(data.powerId()) && !PowerSuppression.isSuppressed(player);
    }

    /**
     * The Brawler that dealt {@code source}, or {@code null}. With a direct entity this is
     * {@link #vanillaMelee}; without one, any player attack by a Brawler counts.
     */
    private static ServerPlayer striker(DamageSource source) {
        // With a direct entity, only the player striking in person qualifies. A player attack with
        // no direct entity still counts as a strike.
        if (source.getDirectEntity() != null) return vanillaMelee(source);
        if (source.is(DamageTypes.PLAYER_ATTACK) && source.getEntity() instanceof ServerPlayer sp) {
            return isBrawler(sp) ? sp : null;
        }
        return null;
    }

    // --- Guard (HIGH priority) ---

    /** Full incoming damage negation when the guard takes the hit. */
    private static void onGuardIncoming(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp && isBrawler(sp)
                && BrawlerGuard.onIncomingDamage(sp, event.getSource(), event.getAmount())) {
            event.setCanceled(true);
        }
    }

    /** Cancels a projectile impact on the Brawler when the guard handles it. */
    private static void onGuardProjectile(ProjectileImpactEvent event) {
        if (event.getRayTraceResult() instanceof EntityHitResult hit
                && hit.getEntity() instanceof ServerPlayer sp && isBrawler(sp)
                && BrawlerGuard.onProjectileImpact(sp, event.getProjectile())) {
            event.setCanceled(true);
        }
    }

    // --- Outgoing: landed vanilla melee → advance the combo tier ---

    private static void onMeleeLanded(LivingDamageEvent.Post event) {
        // A hit fully absorbed down to zero or less doesn't advance the combo.
        if (event.getNewDamage() <= 0) return;
        ServerPlayer player = vanillaMelee(event.getSource());
        if (player == null) return;
        LivingEntity victim = event.getEntity();
        if (victim == player) return;                // self-hit guard
        BrawlerCombo.hit(player, victim);
    }

    // --- Incoming: i-frames, strike marking, vanilla melee punch bonus ---

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // I-frames cancel everything except damage tagged to bypass invulnerability. The early
        // return keeps a canceled hit from being marked or boosted.
        if (event.getEntity() instanceof ServerPlayer victim && isBrawler(victim)
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && BrawlerIframes.active(victim)) {
            event.setCanceled(true);
            return;
        }

        ServerPlayer striker = striker(event.getSource());
        // Marking applies to any victim, not just Brawlers, and happens whether or not the punch
        // bonus below applies.
        if (striker != null) BrawlerCombo.markStrike(striker, event.getEntity());

        ServerPlayer player = vanillaMelee(event.getSource());
        if (player == null) return;   // punch bonus: vanilla melee only
        // The mark bonus applies to every vanilla melee hit. The combo bonus applies only
        // bare-handed. For example, mark 0.2 plus combo 0.3 turns 10 damage into 10 × 1.5 = 15.
        float bonus = MarkBonus.of(MarkBonus.PUNCH, event.getEntity());
        if (player.getMainHandItem().isEmpty()) bonus += BrawlerCombo.bonusFraction(player);
        // With no bonus the amount is left untouched rather than multiplied by 1.
        if (bonus > 0) event.setAmount(event.getAmount() * (1.0F + bonus));
    }

    // --- Knockback: Flow ground-hold + the guard's parry ---

    private static void onKnockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!isBrawler(sp)) return;
        // Knockback is dropped while Flow holds ground or when the guard parried on this same
        // tick.
        if (BrawlerFlow.holdsGround(sp) || BrawlerGuard.parriedThisTick(sp)) event.setCanceled(true);
    }

    // --- Lifecycle ---

    private static void onServerTick(ServerTickEvent.Post event) {
        // Marks tick first, so the follow-up queue sees this tick's settling state. The guard's
        // post-tick runs last.
        Marks.tickAll(event.getServer());
        BrawlerFollowUp.tickAll(event.getServer());
        BrawlerHitStop.tickAll(event.getServer());
        BrawlerLift.tickAll(event.getServer());
        VfxBolt.tickAll(event.getServer());
        BrawlerGuard.tickPost(event.getServer());
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // Every store is static and would otherwise carry entries into the next server started in
        // the same JVM.
        BrawlerGuard.clearAll();
        Marks.clearAll();
        BrawlerFollowUp.clearAll();
        BrawlerHitStop.clearAll();
        BrawlerLift.clearAll();
        BrawlerCombo.clearAll();
        BrawlerMelee.clearAll();
        BrawlerFlow.clearAll();
        BrawlerIframes.clearAll();
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout clears state even if the player is no longer a Brawler, so nothing stays keyed to
        // an offline UUID.
        if (event.getEntity() instanceof ServerPlayer player) {
            Marks.clearPlayer(player);
            BrawlerFollowUp.clearPlayer(player);
            BrawlerLift.clearPlayer(player);
            BrawlerCombo.clearPlayer(player);
            BrawlerMelee.clearPlayer(player);
            BrawlerFlow.clearPlayer(player);
            BrawlerIframes.clearPlayer(player);
            BrawlerGuard.clearPlayer(player);
        }
    }

    private static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Unlike logout, a dimension change leaves a non-Brawler's entries in place.
            if (!isBrawler(player)) return;   // only reset Brawler state
            Marks.clearPlayer(player);
            BrawlerFollowUp.clearPlayer(player);
            BrawlerLift.clearPlayer(player);
            BrawlerCombo.reset(player);
            BrawlerMelee.clearPlayer(player);
            BrawlerFlow.clearPlayer(player);
            BrawlerIframes.clearPlayer(player);
            BrawlerGuard.clearPlayer(player);
        }
    }
}
