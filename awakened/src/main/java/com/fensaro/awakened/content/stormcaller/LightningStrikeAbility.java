package com.fensaro.awakened.content.stormcaller;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Lightning Strike — aim at an entity or point (up to 48 blocks); a 0.6s charging orb marks it before the bolt
 * drops. Hitting at least one threat awards mastery.
 */
public final class LightningStrikeAbility extends Ability {
    private static final float COST = 30;
    /**
     * 12 ticks at 20 ticks per second is 0.6 s.
     */
    private static final int TELL_TICKS = 12;   // 0.6s of tell before the bolt
    private static final double AIM_RANGE = 48;
    private static final float DAMAGE = 10;
    private static final double HIT_RADIUS = 2.5;

    // Pending strikes per player.
    private final Map<UUID, Tell> tells = activeState();

    /** Base damage shown for this ability. */
    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(10.0).build();
    }

    public LightningStrikeAbility() {
        super("lightning_strike", COST, 0);
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Only one strike can be pending per player; activating again while one is pending fails.
        if (tells.containsKey(player.getUUID())) return fail(player, "awakened.fail.busy");
        // If an entity is aimed at, the tell follows it while it lives; otherwise it stays on the aimed point.
        LivingEntity locked = AimUtil.aimedLivingEntity(player, AIM_RANGE);
        Vec3 target = locked != null
                ? locked.position()
                : AimUtil.aimedPosition(player, AIM_RANGE);
        tells.put(player.getUUID(), new Tell(TELL_TICKS, target, locked));
        Fx.sound(player.level(), player.position(), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, 0.5f, 1.6f);
        PowerService.playAnimation(player, "lightning_strike");
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Tell tell = tells.get(player.getUUID());
        if (tell == null) return;
        ServerLevel level = player.level();
        Vec3 aimPoint = tell.resolveTarget(); // a lock follows its target across the 12-tick tell
        // Tell rendering: an orb above the mark that grows as the strike nears.
        StormFx.chargeOrb(level, aimPoint.add(0, 1.0, 0), 1.0f - tell.ticksLeft / (float) TELL_TICKS);
        // The counter is decremented after drawing, so the bolt drops on the 12th server tick
        // after activation.
        if (--tell.ticksLeft > 0) return;
        tells.remove(player.getUUID());
        // If the locked entity died, the bolt lands at its last recorded position.
        StormSupport.Result struck = StormSupport.strikeResult(
                level, player, tell.resolveTarget(),
                MasteryScaling.scaledDamage(DAMAGE, player, balanceKey()),
                HIT_RADIUS);
        if (struck.threats() > 0) {
            // Mastery only when the bolt hit at least one threat (Foes.counts), not on any hit.
            MasterySystem.award(player, MasteryReason.HIT);
        }
    }

    private static final class Tell {
        private int ticksLeft;
        private Vec3 target; // mutable: a locked tell tracks its entity; {@code locked} keeps the live ref
        private final LivingEntity locked; // null for the aimed-point fallback

        private Tell(int ticksLeft, Vec3 target, LivingEntity locked) {
            this.ticksLeft = ticksLeft;
            this.target = target;
            this.locked = locked;
        }

        private Vec3 resolveTarget() {
            // Once the locked entity dies, the target stays frozen at its last live position.
            if (locked != null && locked.isAlive()) target = locked.position();
            return target;
        }
    }
}
