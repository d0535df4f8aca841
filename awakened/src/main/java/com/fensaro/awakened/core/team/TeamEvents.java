package com.fensaro.awakened.core.team;

import com.fensaro.awakened.Config;

import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The engine's side of team PvP: one place where a harmful effect meets the team's answer. */
public final class TeamEvents {
    private TeamEvents() {}

    public static void register(IEventBus gameBus) {
        // Highest priority, so the team check runs before other listeners.
        gameBus.addListener(EventPriority.HIGHEST, TeamEvents::onIncomingDamage);
        // Both harm paths run at the same highest priority, so a cancel happens before other
        // listeners.
        gameBus.addListener(EventPriority.HIGHEST, TeamEvents::onProjectileImpact);
        gameBus.addListener(TeamEvents::onServerTick);
        gameBus.addListener(TeamEvents::onServerStopped);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // Runs every 20th tick, once a second at the normal tick rate. While teams are disabled,
        // expired invites are not announced.
        if (!Config.TEAMS_ENABLED.get() || event.getServer().getTickCount() % 20 != 0) {
            return; // once a second is cheaper than once a tick
        }
        TeamActions.tickInvites(event.getServer());
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        TeamService.clearInvites(); // pending invites do not outlive the server
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // The source entity is null for harm with no entity behind it, and it is passed to
        // harmForbidden as it is.
        if (Teams.harmForbidden(event.getSource().getEntity(), event.getEntity())) {
            event.setCanceled(true);
            // Feedback comes only from this damage path. A blocked projectile impact stays silent.
            TeamFeedback.blocked(event.getSource().getEntity(), event.getEntity());
        }
    }

    /** Cancel a projectile before it hits a protected target. */
    private static void onProjectileImpact(ProjectileImpactEvent event) {
        // Only hits on an entity are checked. A block hit goes through unchanged.
        if (event.getRayTraceResult() instanceof EntityHitResult hit
            && Teams.harmForbidden(event.getProjectile(), hit.getEntity())) {
            event.setCanceled(true);
        }
    }
}
