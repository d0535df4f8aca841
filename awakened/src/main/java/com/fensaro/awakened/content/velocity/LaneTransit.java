package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.content.brawler.BrawlerLift;
import com.fensaro.awakened.core.AbilityGate;
import com.fensaro.awakened.core.TeleportUtil;
import com.fensaro.awakened.core.net.LaneTransitPayload;
import com.fensaro.awakened.core.quest.TravelGate;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Carries a player along a straight lane from one point to another over several ticks. One ride per
 * player, driven off the server tick. The destination is streamed in shortly before arrival, and
 * every way a ride ends puts the player down on safe footing unless they died on the way.
 */
public final class LaneTransit {

    /** Blocks flown per tick. */
    public static final double TRANSIT_SPEED = 5.0;
    /** The shortest ride, in ticks. */
    public static final int MIN_TICKS = 15;
    /** How many ticks before arrival the destination is streamed in. */
    private static final int STREAM_LEAD_TICKS = 5;
    /** The landing search around the target when the end does not vouch for it. */
    private static final double LOOSE_SEARCH_RADIUS = 8.0;
    private static final int LOOSE_MAX_DROP = 8;
    /** The landing search when the end vouches for the target. */
    private static final double MOUTH_SEARCH_RADIUS = 2.0;
    private static final int MOUTH_MAX_DROP = 3;
    private static final double DRIFT_SNAP = 0.6;

    /**
     * One ride per player. A present entry is what the ability and travel gates test.
     */
    private static final Map<UUID, LaneTransit> RIDES = new ConcurrentHashMap<>();

    /**
     * Called once per finished ride, including a death, with the final position and whether the
     * landing was at the far end.
     */
    @FunctionalInterface
    interface Arrival {
        void arrive(ServerPlayer player, Vec3 at, boolean toFarMouth);
    }

    private enum End {
        /** Reached the far end. */
        ARRIVED(true),
        /** Ended early on the ride's level: lands at the far end. */
        RECALLED(true),
        /** Left the ride's level: lands where the player stands. */
        STRANDED(false),
        /** Died in transit: no landing. */
        LOST(false);

        /**
         * Chooses both the landing target and the tight search radius.
         */
        private final boolean toFarMouth;

        End(boolean toFarMouth) {
            this.toFarMouth = toFarMouth;
        }
    }

    private final ServerLevel level;
    private final UUID rider;
    private final Vec3 from;
    private final Vec3 to;
    private final int duration;
    private final Arrival arrival;
    /**
     * Flight ticks so far. The streamed flag keeps the destination stream to one per ride.
     */
    private int ticks;
    private boolean streamed;

    private LaneTransit(ServerLevel level, UUID rider, Vec3 from, Vec3 to, int duration, Arrival arrival) {
        this.level = level;
        this.rider = rider;
        this.from = from;
        this.to = to;
        this.duration = duration;
        this.arrival = arrival;
    }

    static void register(IEventBus gameBus) {
        gameBus.addListener(LaneTransit::onServerTick);
        gameBus.addListener(LaneTransit::onLoggedOut);
        // LOWEST priority runs after every other death handler. A death cancelled earlier never
        // reaches this listener, so the ride goes on.
        gameBus.addListener(EventPriority.LOWEST, LaneTransit::onDeath);
        gameBus.addListener(LaneTransit::onDimensionChange);
        gameBus.addListener(LaneTransit::onLevelUnload);
        gameBus.addListener(LaneTransit::onServerStopped);

        // No other ability can be used mid-ride.
        AbilityGate.register(p -> RIDES.containsKey(p.getUUID()));
        // Travel commands are refused mid-ride too.
        TravelGate.register(p -> RIDES.containsKey(p.getUUID()));
    }

    /** Ticks for a stroke of this length at {@link #TRANSIT_SPEED}, floored at {@link #MIN_TICKS}. */
    static int duration(double blocks) {
        // Example: 100 blocks takes ceil(20) = 20 ticks; 30 blocks takes 6 ticks, raised to 15.
        return Math.max(MIN_TICKS, (int) Math.ceil(blocks / TRANSIT_SPEED));
    }

    /** Whether this entity is on a ride. */
    public static boolean riding(Entity entity) {
        return entity != null && RIDES.containsKey(entity.getUUID());
    }

    /**
     * Puts the player on the rails. Returns false if they are already riding or inside a tunnel body.
     */
    static boolean start(ServerPlayer player, ServerLevel level, Vec3 from, Vec3 to, Arrival arrival) {
        UUID id = player.getUUID();
        if (RIDES.containsKey(id) || TunnelBody.inside(player)) {
            return false;
        }
        int duration = duration(from.distanceTo(to));
        // The ride is stored before the body changes, so the gates block other abilities from the
        // start.
        RIDES.put(id, new LaneTransit(level, id, from, to, duration, arrival));
        // Hide the body, let it pass through blocks and fly for the length of the ride.
        TunnelBody.hide(player);
        TunnelBody.phase(player);
        TunnelBody.fly(player);
        VelocityVisualState.setTransit(player, true);
        // Dismounting and zeroing velocity keep a mount or leftover motion from carrying the
        // player off the lane. hurtMarked pushes the new velocity to the client.
        player.stopRiding();
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        player.resetFallDistance();
        // The client receives the same endpoints and duration to run the ride on its side.
        send(player, LaneTransitPayload.begin(from, to, duration));
        return true;
    }

    /** Ends a ride early: at the far end if still on the ride's level, stranded otherwise. */
    static void deliver(ServerPlayer player) {
        LaneTransit ride = RIDES.get(player.getUUID());
        if (ride != null) {
            // Levels are compared by reference. A rider on another level lands where they stand.
            ride.finish(player, ride.level == player.level()
                    ? End.RECALLED : End.STRANDED);
        }
    }

    /** One tick of flight. Returns false once the ride is over. */
    private boolean tick(ServerPlayer player) {
        // Phasing is reapplied every tick so blocks never stop the flight.
        TunnelBody.phase(player);
        ticks++;

        // Stream the destination in shortly before arrival.
        if (!streamed && ticks >= duration - STREAM_LEAD_TICKS) {
            streamed = true;
            TeleportUtil.streamIn(level, to);
        }
        // The last tick does no lerp. Placing the player at the far end is left to finish.
        if (ticks >= duration) {
            return false;
        }

        Vec3 mark = from.lerp(to, (double) ticks / duration);
        double stride = from.distanceTo(to) / duration;
        Vec3 step = mark.subtract(player.position());
        // Example: a 100-block ride takes 20 ticks, a stride of 5, so the player snaps back once
        // more than 8 blocks off the mark.
        if (step.length() > stride * 1.6) {
            // Pushed too far off the lane: snap back onto it.
            player.setDeltaMovement(Vec3.ZERO);
            player.teleportTo(mark.x, mark.y, mark.z);
        } else {
            // Move along the lane by velocity rather than position.
            player.setDeltaMovement(step);
            player.hurtMarked = true;
        }
        player.resetFallDistance();
        return true;
    }

    /**
     * Ends the ride: lands the player unless they were lost, tells the client, and calls the arrival
     * callback.
     */
    private void finish(ServerPlayer player, End end) {
        // The ride is removed first, so the ability and travel gates open and the arrival callback
        // sees the player as no longer riding.
        RIDES.remove(rider);
        TunnelBody.release(player);
        // For a lost ride this stays the spot of death and is what the callback receives.
        Vec3 at = player.position();
        if (end != End.LOST) {
            Vec3 target = end.toFarMouth ? to : at;
            // The target is streamed in before the safe-spot search so the search reads loaded
            // terrain.
            TeleportUtil.streamIn(player.level(), target);
            at = footing(player, target, end.toFarMouth);
            player.teleportTo(at.x, at.y, at.z);
            player.setDeltaMovement(Vec3.ZERO);
            player.hurtMarked = true;
            player.resetFallDistance();
            BrawlerLift.coverFall(player, 60);
        }
        // The end packet goes out for every end, including death.
        send(player, LaneTransitPayload.end());
        if (arrival != null) {
            arrival.arrive(player, at, end.toFarMouth);
        }
    }

    /**
     * Where the player lands: a safe spot near the target (a tight search when the end vouches for the
     * target, a loose one otherwise). Without one, a vouched end keeps the target and any other end
     * falls back to the surface above it.
     */
    private Vec3 footing(ServerPlayer player, Vec3 target, boolean vouched) {
        Vec3 near = vouched
                ? TeleportUtil.nearestSafeSpot(player, target, MOUTH_SEARCH_RADIUS, MOUTH_MAX_DROP)
                : TeleportUtil.nearestSafeSpot(player, target, LOOSE_SEARCH_RADIUS, LOOSE_MAX_DROP);
        if (near != null) {
            return near;
        }
        // A vouched end keeps its target even without a safe spot found.
        if (vouched) {
            return target;
        }
        Vec3 surface = TeleportUtil.surfaceSpot(player, target.x, target.z);
        return surface != null ? surface : target;
    }

    /* ─── wiring ───────────────────────────────────────────────────────── */

    private static void send(ServerPlayer player, LaneTransitPayload payload) {
        // Players without a connection get no packet.
        if (player.connection != null) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (RIDES.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Iterates a copy because finish removes entries from RIDES.
        for (Map.Entry<UUID, LaneTransit> entry : new ArrayList<>(RIDES.entrySet())) {
            LaneTransit ride = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // A rider who is gone or removed is dropped without a landing, an end packet or the
            // callback.
            if (player == null || player.isRemoved()) {
                RIDES.remove(entry.getKey());
                continue;
            }
            // The level check runs before the flight tick, so a rider on another level never moves
            // toward the lane.
            if (player.level() != ride.level) {
                ride.finish(player, End.STRANDED);
                continue;
            }
            if (!ride.tick(player)) {
                ride.finish(player, End.ARRIVED);
            }
        }
    }

    /** Logging out mid-ride ends it like {@link #deliver}. */
    private static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        LaneTransit ride = RIDES.get(player.getUUID());
        if (ride != null) {
            ride.finish(player, ride.level == player.level() ? End.RECALLED : End.STRANDED);
        }
    }

    /** Died in transit: the ride ends without a landing. */
    private static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        LaneTransit ride = RIDES.get(player.getUUID());
        if (ride != null) {
            ride.finish(player, End.LOST);
        }
    }

    /** A dimension change mid-ride strands the player where they stand. */
    private static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        LaneTransit ride = RIDES.get(player.getUUID());
        if (ride != null) {
            ride.finish(player, End.STRANDED);
        }
    }

    /** A level unloading under a live ride strands its riders; rides without an online player are dropped. */
    private static void onLevelUnload(LevelEvent.Unload event) {
        if (RIDES.isEmpty() || !(event.getLevel() instanceof ServerLevel unloading)) {
            return;
        }
        for (Map.Entry<UUID, LaneTransit> entry : new ArrayList<>(RIDES.entrySet())) {
            LaneTransit ride = entry.getValue();
            if (ride.level != unloading) {
                continue;
            }
            ServerPlayer player = unloading.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                ride.finish(player, End.STRANDED);
            } else {
                // A ride on the unloading level with no online player is dropped without any
                // landing.
                RIDES.remove(entry.getKey());
            }
        }
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // Rides are cleared without landings or callbacks.
        RIDES.clear();
    }

}
