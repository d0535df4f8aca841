/*
 * Runs an uppercut as a short wind-up followed by one strike. The press stores a per-player cast
 * that records whether the player wants to ride up, and returns false while one is already
 * pending. Each server tick advances that cast; on the sixth tick it is removed and the strike
 * picks the nearest soft-aimed harmable target within 3.6 blocks, damages it, marks it AIRBORNE
 * and optionally lifts the player. Combo credit follows only when damage was actually dealt.
 */
package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

/** Rising Hook — an uppercut that marks its target AIRBORNE and can carry the player up with it. */
public final class RisingHookAbility extends BrawlerAbility {
    /**
     * One pending cast per player from press to strike; its presence is what blocks a repeat
     * press.
     */
    private final Map<UUID, Cast> casts = playerState();

    private static final class Cast {
        /** Decided at press time. */
        final boolean lift;
        int ticks;
        Cast(boolean lift) { this.lift = lift; }
    }

    public RisingHookAbility() {
        super("brawler_rising_hook", 6F, 0);
    }

    @Override public AbilityScaling scalingInfo() { return AbilityScaling.of().damage(4.0D).build(); }

    @Override
    protected boolean press(ServerPlayer player) {
        if (casts.containsKey(player.getUUID())) return false;
        casts.put(player.getUUID(), new Cast(BrawlerLift.wantsLift(player)));
        BrawlerFx.hookStart(player.level(), player);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Cast cast = casts.get(player.getUUID());
        if (cast == null) return;
        // The count rises before the check, so the strike fires on the sixth tick after the press.
        if (++cast.ticks < 6) return;
        // Removed before striking so the strike runs once and a fresh press is accepted
        // immediately afterward.
        casts.remove(player.getUUID());
        strike(player, cast.lift);
    }

    /**
     * The instant of impact: damage the target, mark it AIRBORNE and, if asked for, ride up
     * with it.
     */
    private void strike(ServerPlayer player, boolean lift) {
        ServerLevel level = player.level();
        // Soft pick at a punch's effective range.
        LivingEntity target = AimUtil.aimedLivingSoft(player, 3.6D, 35.0D, e -> e != player && Harm.allowed(player, e));
        if (target == null) {
            whiff(player);
            return;
        }
        float bonus = MarkBonus.of(MarkBonus.RISING_HOOK, target);
        boolean transition = Marks.consumeTransition(player, target, id());
        float d = MasteryScaling.scaledDamage(4.0F, player, balanceKey(),
                new float[]{bonus, BrawlerCombo.bonusFraction(player)});
        boolean dealt = Dmg.hurtThrough(target, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK), d);
        BrawlerFx.hookHit(level, target);
        int marked = Marks.apply(player, target,
                Mark.AIRBORNE, 30, Mark.Flavour.NONE, id());
        // The player rides to 0.3 below the target's launch height, using the value Marks.apply
        // returned.
        if (lift) BrawlerLift.rideUp(player, Marks.launchHeight(target) - 0.3D, marked);
        // The mark and lift are already applied, so a blocked hit still leaves the target
        // airborne.
        if (!dealt) return; // no damage dealt; the mark stands
        BrawlerCombo.abilityHit(player, target, List.of(), transition ? 3 : 2, -1);
    }
}
