package com.fensaro.awakened.content.scaler;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side state of players held in a {@link ContainmentJarItem}.
 *
 * <p><b>Lifecycle.</b> {@link #capture} ends any hitch or seize on the victim, pauses their rays and records the
 * carrier. {@link #tick} (called for every player) pins each jarred victim next to their carrier, keeps them invisible,
 * and frees them when the carrier is gone or dead, the jar item is missing, they are in different levels, or the victim
 * is no longer small enough.
 *
 * <p><b>Escape.</b> {@link #struggle}: each press bumps a counter; at {@link #ESCAPE_PRESSES} the victim breaks out,
 * the carrier's jar is emptied and the victim is pushed away from the carrier.
 */
public final class JarControl {

    /** Struggle presses needed to break out. */
    private static final int ESCAPE_PRESSES = 12;

    /** Fraction of the carrier's height at which the jarred player is held. */
    private static final double CARRY_HEIGHT_FRAC = 0.45;

    /** Duration of the invisibility re-applied every tick while jarred. */
    private static final int INVIS_REFRESH_TICKS = 12;

    private static final float BURST_SCALE_MARGIN = 0.01f;

    private JarControl() {
    }

    /** Jarred player bookkeeping: capturing carrier and struggle progress. */
    private static final class Jarred {
        private final UUID carrier;
        private int struggles;

        private Jarred(UUID carrier) {
            this.carrier = carrier;
        }
    }

    /**
     * Keyed by victim UUID; one carrier may hold several victims.
     */
    private static final Map<UUID, Jarred> JARRED = new ConcurrentHashMap<>();

    public static boolean isJarred(LivingEntity entity) {
        // Only players are ever jarred.
        return entity instanceof Player && JARRED.containsKey(entity.getUUID());
    }

    /** Captures {@code victim} into {@code carrier}'s jar: ends hitch and seize, pauses their rays and records the
     *  carrier. */
    public static void capture(ServerPlayer carrier, ServerPlayer victim) {
        // Hitch and seize end before the victim is recorded, so they are no longer riding or held
        // once the jar pins them.
        HitchControl.detach(victim, false);
        SeizeControl.clearPlayer(victim);
        RayEffects.pause(victim.getUUID());
        JARRED.put(victim.getUUID(), new Jarred(carrier.getUUID()));
        RayEffects.syncRestraint(victim);
        victim.displayClientMessage(Component.translatable("awakened.scaler.jarred_hint"), true);
    }

    /** Releases {@code victim} and, if the carrier is known, empties the matching jar item via
     *  {@link ContainmentJarItem#empty}. */
    public static void free(ServerPlayer victim, ServerPlayer carrier) {
        // remove returning null means the player is not jarred, so freeing twice is a no-op.
        if (JARRED.remove(victim.getUUID()) == null) {
            return;
        }
        victim.removeEffect(MobEffects.INVISIBILITY);
        victim.setDeltaMovement(Vec3.ZERO);
        victim.fallDistance = 0.0;
        RayEffects.resume(victim, 100);
        RayEffects.syncRestraint(victim);
        if (carrier != null) {
            clearJarFor(carrier, victim.getUUID());
            carrier.displayClientMessage(Component.translatable("awakened.scaler.jar_escaped"), true);
        }
    }

    /** Per-player upkeep: tends every victim this player carries, and frees this player if jarred by a carrier who is
     *  gone or dead. */
    public static void tick(ServerPlayer ticking) {
        if (JARRED.isEmpty()) {
            return;
        }
        // ConcurrentHashMap iteration tolerates tickCarried removing entries during this loop.
        for (Map.Entry<UUID, Jarred> e : JARRED.entrySet()) {
            if (e.getValue().carrier.equals(ticking.getUUID())) {
                tickCarried(ticking, e.getKey());
            }
        }
        Jarred mine = JARRED.get(ticking.getUUID());
        if (mine != null) {
            ServerPlayer carrier = player(ticking, mine.carrier);
            if (carrier == null || !carrier.isAlive()) {
                // An offline carrier is null here, so free cannot reach their jar and leaves it as
                // it is.
                free(ticking, carrier);
                ticking.displayClientMessage(Component.translatable("awakened.scaler.broke_free"), true);
            }
        }
    }

    /** Per-victim upkeep: frees the victim when the hold is no longer valid, otherwise pins them beside the carrier
     *  and re-applies invisibility. */
    private static void tickCarried(ServerPlayer carrier, UUID victimId) {
        ServerPlayer victim = player(carrier, victimId);
        if (victim == null) {
            // The victim is offline, so free() cannot run. Drop the entry and empty the jar
            // directly.
            JARRED.remove(victimId);
            clearJarFor(carrier, victimId);
            return;
        }
        boolean valid = victim.isAlive() && carrier.isAlive() && victim.level() == carrier.level()
                && victim.getScale() <= 0.28f && findJar(carrier, victimId) != null;
        if (!valid) {
            free(victim, carrier);
            victim.displayClientMessage(Component.translatable("awakened.scaler.broke_free"), true);
            return;
        }
        Vec3 spot = carrier.position().add(0.0, carrier.getBbHeight() * CARRY_HEIGHT_FRAC, 0.0);
        SeizeControl.pinTo(victim, spot);
        // A short duration re-applied every tick means the invisibility runs out within 12 ticks
        // once this stops. The two false flags mark it not ambient and hide its particles.
        victim.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, INVIS_REFRESH_TICKS, 0, false, false));
    }

    /**
     * One struggle press: a few crit particles, or — at {@link #ESCAPE_PRESSES} presses total — a break-out that
     * frees the victim and pushes them away from the carrier.
     */
    public static void struggle(ServerPlayer victim) {
        Jarred j = JARRED.get(victim.getUUID());
        if (j == null) {
            return;
        }
        // Pre-increment: presses 1–11 only show particles; the 12th breaks out.
        if (++j.struggles < ESCAPE_PRESSES) {
            Fx.burst( // feedback per struggle press
                    Dmg.serverLevel(victim),
                    ParticleTypes.CRIT, victim.position().add(0.0, victim.getBbHeight() * 0.5, 0.0), 2, 0.2, 0.05);
            return;
        }
        // ---- break-out ----
        ServerPlayer carrier = player(victim, j.carrier);
        // free zeroes the victim's velocity, so the push must be set after it.
        free(victim, carrier);
        victim.displayClientMessage(Component.translatable("awakened.scaler.broke_free"), true);
        Fx.sound(Dmg.serverLevel(victim), victim.position(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.7f, 1.4f);
        if (carrier != null) {
            Vec3 out = victim.position().subtract(carrier.position());
            // A squared length under 1.0E-4 means the two are within 0.01 of each other, where
            // normalize has no usable direction.
            out = out.lengthSqr() < 1.0E-4 ? carrier.getLookAngle() : out.normalize(); // fall back to the carrier's look when overlapping
            // Horizontal push of 0.4 along the unit direction, 0.4 upward.
            victim.setDeltaMovement(out.x * 0.4, 0.4, out.z * 0.4);
            victim.hurtMarked = true;
        }
    }

    /** The carrier's jar stack holding {@code victimId}, found by a linear inventory scan, or {@code null}. */
    private static ItemStack findJar(ServerPlayer carrier, UUID victimId) {
        Inventory inv = carrier.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // A jar with no stored id never matches, since equals(null) is false.
            if (s.getItem() instanceof ContainmentJarItem && victimId.equals(ContainmentJarItem.jarredPlayerId(s))) {
                return s;
            }
        }
        return null;
    }

    private static void clearJarFor(ServerPlayer carrier, UUID victimId) {
        ItemStack jar = findJar(carrier, victimId);
        if (jar != null) {
            ContainmentJarItem.empty(jar);
        }
    }

    private static ServerPlayer player(ServerPlayer context, UUID id) {
        // Returns null when the level has no server.
        return context.level().getServer() == null ? null : context.level().getServer().getPlayerList().getPlayer(id);
    }
}
