package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.TargetKind;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.TeleportGuard;
import com.fensaro.awakened.core.TeleportUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Swaps with Me — an instant exchange: the caster and the body trade places. It fires once, on the first tick only.
 * If either destination can't be found or a teleport guard forbids it, nobody moves and the caster is told why.
 */
public final class SwapsWithMeEffect implements Effect {

    /** Message shown to the caster when the swap is blocked. */
    public static final String SAY_BLOCKED = "awakened.command.swap_blocked";

    /**
     * Radius for nearestFittingSpot around where the other body stood.
     */
    private static final double NUDGE_RADIUS = 2;

    /** A swap is a single impulse. */
    private static final HoldMemory<UUID> SWAPPED = new HoldMemory<>();

    /** Caster's last swap tick — at most one swap per caster per tick. */
    private static final Map<UUID, Integer> LAST_SWAP = new ConcurrentHashMap<>();

    @Override public String id() { return "swaps_with_me"; }
    @Override public int unlockLevel() { return 5; }
    @Override public double defaultWeight() { return 20; }

    @Override public boolean supports(TargetKind kind) { return kind != TargetKind.SELF && kind != TargetKind.NEAR; }
    @Override public boolean instant() { return true; }

    @Override
    public boolean apply(ServerPlayer caster, LivingEntity target, int level, int age) {
        // Fires only at age 0 and never on the caster itself; take runs only once those two checks
        // pass.
        if (age != 0 || target == caster || !SWAPPED.take(target, age, caster::getUUID)) return false;
        // Both bodies must be in the same level, and it must be a ServerLevel.
        if (target.level() != caster.level() || !(caster.level() instanceof ServerLevel world)) return false;

        // A second swap by the same caster in the same tick would undo the first, so it is skipped.
        int tick = world.getServer().getTickCount();
        Integer last = LAST_SWAP.get(caster.getUUID());
        if (last != null && last == tick) return false;

        // Both departure points are read before either move, so the second move never sees the
        // first one's result.
        Vec3 casterFrom = caster.position();
        Vec3 bodyFrom = target.position();
        // Each one lands on the nearest fitting spot around where the other stood.
        Vec3 casterTo = TeleportUtil.nearestFittingSpot(caster, bodyFrom, NUDGE_RADIUS);
        Vec3 bodyTo = TeleportUtil.nearestFittingSpot(target, casterFrom, NUDGE_RADIUS);
        // The guard is always checked for the caster, but for the body only when it is a player.
        if (casterTo == null || bodyTo == null
                || TeleportGuard.crosses(caster, casterFrom, casterTo)
                || (target instanceof ServerPlayer asPlayer
                        && TeleportGuard.crosses(asPlayer, bodyFrom, bodyTo))) {
            // Nobody has moved yet, so a blocked swap leaves both bodies where they were.
            caster.displayClientMessage(Component.translatable(SAY_BLOCKED), true);
            return false;
        }

        // Entries from other ticks are dropped first, so the map only ever holds casters who
        // swapped this tick.
        LAST_SWAP.values().removeIf(swapped -> swapped != tick);
        LAST_SWAP.put(caster.getUUID(), tick);

        // Both are dismounted before either is moved.
        caster.stopRiding();
        target.stopRiding();
        TeleportUtil.moveBody(caster, casterTo);
        TeleportUtil.moveBody(target, bodyTo);
        // Effects play at the spots each body left.
        puff(world, casterFrom, caster);
        puff(world, bodyFrom, target);
        return true;
    }

    @Override
    public void release(LivingEntity target) {
        SWAPPED.release(target);
    }

    @Override
    public void forget(UUID bodyId) {
        SWAPPED.forget(bodyId);
    }

    public static void forgetAll() {
        SWAPPED.clear();
        LAST_SWAP.clear();
    }

    /** Particles and sound at the spot a body left. */
    private static void puff(ServerLevel world, Vec3 at, Entity body) {
        Fx.burst(world, ParticleTypes.REVERSE_PORTAL, at.add(0, body.getBbHeight() * 0.5, 0), 24, 0.3, 0.1);
        Fx.sound(world, at, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.6f, 1.3f);
    }
}
