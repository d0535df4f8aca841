package com.fensaro.awakened.content.chronokinetic;

import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.net.ChronoFxPayload;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Chronokinetic game hooks: mirrors each living body's freeze state into the synced {@link ChronoHeld} attachment,
 * and shows a held impact wherever a held body is struck.
 */
public final class ChronoEvents {
    private ChronoEvents() {}

    public static void register(IEventBus gameBus) {
        // Ahead of the freeze itself, which cancels the tick of a frozen body.
        gameBus.addListener(EventPriority.HIGH, ChronoEvents::onEntityTick);
        gameBus.addListener(ChronoEvents::onIncomingDamage);
    }

    private static void onEntityTick(EntityTickEvent.Pre event) {
        Entity e = event.getEntity();
        if (e.level().isClientSide() || !(e instanceof LivingEntity)) {
            return;
        }
        boolean frozen = TickFreeze.isFrozen(e);
        // Only a change is written, so bodies never touched by time carry no attachment.
        if (frozen != ChronoHeld.isHeld(e)) {
            e.setData(AwakenedAttachments.CHRONO_HELD, frozen ? ChronoHeld.HELD : ChronoHeld.NONE);
        }
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide() || !TickFreeze.isFrozen(target)) {
            return;
        }
        Entity by = event.getSource().getDirectEntity();
        Vec3 chest = ChronoFx.chest(target, target.position());
        // The mark sits on the side the blow came from.
        Vec3 at = by == null ? chest
                : chest.add(by.position().subtract(target.position()).multiply(1.0, 0.0, 1.0).normalize()
                        .scale(target.getBbWidth() * 0.5));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, new ChronoFxPayload(ChronoFxPayload.Kind.HELD_IMPACT,
                target.getId(), at.x, at.y, at.z, 0.0F, 0, target.getRandom().nextInt(), List.of()));
    }
}
