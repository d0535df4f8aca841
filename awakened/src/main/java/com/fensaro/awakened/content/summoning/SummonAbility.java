package com.fensaro.awakened.content.summoning;

import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Summoning power. One soul of the active type is spent to raise one minion of that type; the
 * soul is refunded if the minion fails to rise.
 */
public final class SummonAbility extends Ability {

    private static final double AIM_RANGE = 6.0;

    public SummonAbility() {
        super("summon", 3.0F, 0);
    }

    @Override
    public float staminaCost(ServerPlayer player) {
        // The cost follows the currently selected soul type, so it can change between casts.
        String active = SummonAttachments.souls(player).active();
        // No active type falls back to the constant cost.
        return active.isEmpty() ? staminaCost() : SummonSouls.summonCost(active);
    }

    @Override
    public String costLabel() {
        return SummonSouls.costRangeLabel();
    }

    @Override
    public String costLabel(Player viewer) {
        String active = SummonAttachments.souls(viewer).active();
        return active.isEmpty() ? costLabel() : String.valueOf(SummonSouls.summonCost(active));
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of()
                .boosts("minion_health")
                .boosts("minion_damage")
                .build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        SoulData data = SummonAttachments.souls(player);
        String type = data.active();
        if (type.isEmpty() || data.count(type) <= 0) {
            return fail(player, "awakened.summon.no_souls");
        }
        // Dormant souls cannot be summoned.
        if (SummonSouls.isDormant(type)) {
            return fail(player, "awakened.summon.dormant_soul", SummonSouls.displayName(type));
        }
        // Capacity is checked before the soul is spent, so a full roster costs nothing.
        if (MinionSupport.count(player) >= SummonSouls.maxMinions(player)) {
            return fail(player, "awakened.summon.at_capacity", SummonSouls.maxMinions(player));
        }
        ServerLevel level = player.level();
        // Where it will rise: the ground the player is aiming at. Found before the soul is spent.
        Vec3 spot = MinionSupport.groundSpot(player, AIM_RANGE);
        // spendOne is checked again even though the count was tested above. A false result still
        // aborts before any spawn.
        if (!data.spendOne(type)) {
            return fail(player, "awakened.summon.no_souls");
        }
        Mob minion = MinionSupport.spawnRising(player, type, spot);
        if (minion == null) {
            // The spawn failed: refund the soul.
            data.add(type, 1, 100);
            return fail(player, "awakened.summon.no_ground");
        }
        SummonFx.gather(level, minion.position());
        // The use is recorded and the pool is published only on success. On failure the spend and
        // the refund cancel out, so nothing needs syncing.
        data.recordUse(type);
        player.setData(SummonAttachments.SOULS, data);
        return true;
    }
}
