package com.fensaro.awakened.content.earth;

import com.fensaro.awakened.core.team.EntityOwners;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Earth damage handling: while a player pilots a stone mech, incoming damage is
 * absorbed by the mech as stamina instead of reaching the player.
 */
public final class EarthEvents {
    private EarthEvents() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(EarthEvents::onIncomingDamage);
        // Ownership reader for earth entities: a mech belongs to its pilot, a hover rock to its caster.
        EntityOwners.register("earth", e -> {
            // Returns null for entities this reader does not handle and for a mech with no pilot,
            // so other readers' results are never overridden.
            if (e instanceof StoneMechEntity mech) {
                ServerPlayer pilot = StoneMechControl.ownerOf(mech);
                return pilot == null ? null : pilot.getUUID();
            }
            return e instanceof HoverRockEntity rock ? rock.ownerId() : null;
        });
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Only server-side players are shielded; mobs and other entities take damage as usual.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        StoneMechEntity mech = StoneMechControl.mechOf(player);
        if (mech == null) return;
        DamageSource source = event.getSource();
        // Damage that bypasses invulnerability still reaches the player.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // The whole amount goes into the mech's stamina and the hit on the player is cancelled.
        ServerLevel level = player.level();
        // Absorbing happens before cancelling, so the mech pays for every hit it blocks.
        // Cancelling alone would make the mech a free shield.
        StoneMechEntity.absorbAsStamina(level, player, mech, source, event.getAmount(), mech.position());
        event.setCanceled(true);
    }
}
