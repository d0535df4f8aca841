package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.power.MeleeProfile;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The brawler's click. Reach is 4.5 normally and 5.2 when an airborne-marked target is near; an airborne-marked target
 * may be hit beyond the grounded reach.
 */
public final class BrawlerMelee implements MeleeProfile {

    /**
     * The single profile returned by BrawlerPower.meleeProfile.
     */
    public static final BrawlerMelee INSTANCE = new BrawlerMelee();

    /** Consecutive-connect streaks for the hit-stop ({@code long[2]}: streak count, last connect time). A miss deletes
     *  the entry; a streak older than 20 ticks starts over. */
    private static final Map<UUID, long[]> STREAKS = new ConcurrentHashMap<>();

    private BrawlerMelee() {}

    /** The click's aim parameters as sent to the client. */
    private static final ClientAim CLIENT_AIM = new ClientAim(5.2, 30.0, 6);

    @Override
    public ClientAim clientAim() {
        // The client is always given the extended 5.2 reach. The server narrows it to 4.5 through
        // reach() when no airborne mark is near.
        return CLIENT_AIM;
    }

    @Override
    public double reach(ServerPlayer player) {
        // 5.2 only when an airborne-marked target is within 8 blocks of the player.
        return Marks.airborneNear(player, 8.0) ? 5.2 : 4.5;
    }

    @Override
    public double coneHalfDegrees(ServerPlayer player) {
        return 30.0;
    }

    @Override
    public int cadenceTicks(ServerPlayer player) {
        return 6;
    }

    @Override
    public boolean accepts(ServerPlayer player, LivingEntity target) {
        // Harm.allowed is checked first, so range and mark never admit a target it refuses.
        if (!Harm.allowed(player, target)) return false;
        // Within grounded reach, or any airborne-marked target.
        return player.distanceTo(target) <= 4.5 || Marks.current(target) == Mark.AIRBORNE;
    }

    @Override
    public float damage(ServerPlayer player, LivingEntity target) {
        // Mastery scaling plus the mark bonus and the combo bonus.
        return MasteryScaling.scaledDamage(2.0F, player, "BrawlerPunch",
                new float[]{MarkBonus.of(MarkBonus.PUNCH, target), BrawlerCombo.bonusFraction(player)});
    }

    @Override
    public double separation(ServerPlayer player, LivingEntity target) {
        return 1.2;
    }

    @Override
    public int reopenTicks(ServerPlayer player) {
        // Both are 6 ticks, so a swing window reopens exactly when the next swing is allowed.
        return cadenceTicks(player); // one hit per swing
    }

    @Override
    public void onHit(ServerPlayer player, LivingEntity target, boolean dealt) {
        ServerLevel level = player.level();
        if (!dealt) {
            BrawlerFx.whiff(level, player);
            return;
        }
        reaction(player, target);
        // hitStop runs on every connecting hit and advances the streak even when the combo counts
        // nothing.
        int counted = BrawlerCombo.hits(player, target, List.of(), hitStop(player), 0);
        // The 0.75 stamina income is paid only when the combo counted at least one hit.
        if (counted > 0) income(player);
        BrawlerFx.punch(level, target, Marks.current(target)); // mark-aware payoff
    }

    @Override
    public void onMiss(ServerPlayer player) {
        STREAKS.remove(player.getUUID()); // a miss ends the hit-stop streak
        BrawlerFx.whiff(player.level(), player);
    }

    /**
     * Punching an airborne-marked target nudges it along the look direction (unless it is locked) and, for non-players,
     * turns it 25 degrees.
     */
    private static void reaction(ServerPlayer player, LivingEntity target) {
        if (Marks.current(target) != Mark.AIRBORNE) return;
        if (!Marks.locked(target)) {
            Vec3 look = player.getLookAngle();
            Harm.push(player, target, look.x * 0.05, 0.06, look.z * 0.05);
        }
        if (!(target instanceof Player)) {
            // Adds 25 degrees on every punch, so repeated punches keep turning the target.
            float yaw = target.getYRot() + 25.0F;
            target.setYRot(yaw);
            target.setYBodyRot(yaw);
            target.setYHeadRot(yaw);
        }
    }

    /** Punch-burst hit stop: hits 1-3 of a streak return 1, later hits return -1. */
    private static int hitStop(ServerPlayer player) {
        long now = player.level().getGameTime();
        // Example: hits at ticks 100, 105, 110 and 115 make streaks 1 to 4, and the fourth returns
        // -1. A hit at 140 (gap 25, over 20) restarts at 1. A gap of exactly 20 continues the
        // streak.
        long[] streak = STREAKS.compute(player.getUUID(), (id, s) -> (s == null || now - s[1] > 20) ? new long[] {1, now} : new long[] {s[0] + 1, now});
        return streak[0] <= 3L ? 1 : -1;
    }

    private static void income(ServerPlayer player) {
        BrawlerStamina.give(player, 0.75F);
    }

    /** Death / release cleanup. */
    public static void clearPlayer(ServerPlayer player) {
        STREAKS.remove(player.getUUID());
    }

    public static void clearAll() {
        STREAKS.clear();
    }
}
