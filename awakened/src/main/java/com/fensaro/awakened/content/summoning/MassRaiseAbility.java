/*
 * Raises a wave of minions at once from the player's stored souls. The wave plan is the soul
 * loadout without dormant types or, when that leaves nothing, a small batch of the active soul
 * type, and both staminaCost and activate walk that same plan. activate spends one soul per spawn,
 * is capped by the player's free minion slots, places mobs on jittered rings around the aimed
 * ground spot and refunds the soul when a spawn fails. Once at least one mob rose, it records use
 * for each raised type and writes the soul data back.
 */
package com.fensaro.awakened.content.summoning;

import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class MassRaiseAbility extends Ability {

    private static final double AIM_RANGE = 8;
    private static final double RING_SPACING = 1.6;
    private static final int DEFAULT_BATCH = 5;

    public MassRaiseAbility() {
        super("mass_raise", 15, 6);
    }

    @Override
    public float staminaCost(ServerPlayer player) {
        SoulData souls = SummonAttachments.souls(player);
        // The estimate applies the same caps as activate. With loadout {a:3, b:4}, two a souls and
        // four free slots, a gives min(3, 2, 4) = 2 and leaves 2 slots, then b gives at most 2, so
        // the cost is two of each type's summon cost. Zero or negative headroom makes every n
        // non-positive, so the cost is 0.
        int remaining = SummonSouls.maxMinions(player) - MinionSupport.count(player);
        int total = 0;
        for (Map.Entry<String, Integer> e : plannedWave(souls).entrySet()) {
            int n = Math.min(Math.min(e.getValue(), souls.count(e.getKey())), remaining);
            if (n <= 0) continue;
            total += SummonSouls.summonCost(e.getKey()) * n;
            remaining -= n;
        }
        return total;
    }

    private static Map<String, Integer> plannedWave(SoulData souls) {
        Map<String, Integer> loadout = raisableOnly(souls.loadout());
        if (!loadout.isEmpty()) return loadout;
        String active = souls.active();
        if (!active.isEmpty() && souls.count(active) > 0 && !SummonSouls.isDormant(active)) {
            // With 12 active souls the batch is 5, and with 3 souls it is 3.
            return Map.of(active, Math.min(DEFAULT_BATCH, souls.count(active)));
        }
        return Map.of();
    }

    private static Map<String, Integer> raisableOnly(Map<String, Integer> plan) {
        // Copying keeps the plan's iteration order, and removeIf then strips dormant types without
        // touching the map that was passed in.
        Map<String, Integer> raisable = new LinkedHashMap<>(plan);
        raisable.keySet().removeIf(SummonSouls::isDormant);
        return raisable;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        SoulData souls = SummonAttachments.souls(player);
        Map<String, Integer> plan = plannedWave(souls);
        if (plan.isEmpty()) return fail(player, "awakened.summon.no_souls");

        int headroom = SummonSouls.maxMinions(player) - MinionSupport.count(player);
        if (headroom <= 0) return fail(player, "awakened.summon.at_capacity", SummonSouls.maxMinions(player));

        ServerLevel level = player.level();
        Vec3 center = MinionSupport.groundSpot(player, AIM_RANGE);
        var rng = player.getRandom();
        double spin = rng.nextDouble() * Math.PI * 2;
        int raised = 0;
        Set<String> raisedTypes = new LinkedHashSet<>();
        // The spot index runs across all soul types and advances even when a spawn fails, so every
        // type shares one ring layout and no two attempts reuse a slot.
        int spotIndex = 0;
        for (Map.Entry<String, Integer> entry : plan.entrySet()) {
            String type = entry.getKey();
            int want = entry.getValue();
            for (int i = 0; i < want && raised < headroom && souls.count(type) > 0; i++) {
                Vec3 spot = ringSpot(center, spotIndex++, spin, rng);
                if (!souls.spendOne(type)) break;
                Mob mob = MinionSupport.spawnRising(player, type, spot);
                if (mob == null) {
                    // A failed spawn gives back the soul that was just spent.
                    souls.add(type, 1, 100);
                } else {
                    SummonFx.gather(level, mob.position());
                    raised++;
                    raisedTypes.add(type);
                }
            }
        }
        if (raised == 0) return fail(player, "awakened.summon.no_ground");
        raisedTypes.forEach(souls::recordUse);
        player.setData(SummonAttachments.SOULS, souls);
        player.displayClientMessage(Component.translatable("awakened.souls.raised", raised), true);
        return true;
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return "summon";
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boosts("minion_health").boosts("minion_damage").build();
    }

    private Vec3 ringSpot(Vec3 center, int index, double spin,
                          RandomSource rng) {
        double jitterX = (rng.nextDouble() - 0.5) * RING_SPACING * 0.6;
        double jitterZ = (rng.nextDouble() - 0.5) * RING_SPACING * 0.6;
        if (index == 0) return center.add(jitterX, 0, jitterZ);
        // Index 0 is the centre, so ring 1 is never used. Indexes 1 to 3 fall on ring 2, which has
        // 12 slots, and index 4 starts ring 3, which has 18. Index 1 lands at spin plus 30
        // degrees, give or take about 11, at radius 3.2 scaled by 0.85 to 1.15, and is then
        // shifted by up to 0.48 on each axis.
        int ring = (int) Math.ceil(Math.sqrt(index + 1));
        int perRing = Math.max(6, ring * 6);
        double angle = spin + Math.PI * 2 * (index % perRing) / perRing + (rng.nextDouble() - 0.5) * 0.4;
        double radius = RING_SPACING * ring * (0.85 + rng.nextDouble() * 0.3);
        return center.add(Math.cos(angle) * radius + jitterX, 0, Math.sin(angle) * radius + jitterZ);
    }
}
