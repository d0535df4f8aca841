package com.fensaro.awakened.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Lights that belong to the <em>entities</em> carrying them.
 *
 * <p>One light per body, placed through {@link LightBlocks}, moved as the body moves and
 * put out as soon as the body stops asking for it.
 */
public final class CarriedLights {

    /** How long a light survives without being touched, in ticks. */
    private static final int LEASE_TICKS = 1;

    /** Per body: where its light is, and when {@link #carry} last vouched for it. */
    private record Lit(ServerLevel level, BlockPos pos, int touched) {
    }

    /** A light whose chunk was unloaded when it was let go, waiting for its chunk back. */
    private record Stray(ServerLevel level, BlockPos pos) {
    }

    private static final Map<UUID, Lit> LIT = new HashMap<>();
    private static final List<Stray> STRAYS = new ArrayList<>();

    private CarriedLights() {
    }

    /** Registers the server hooks on the game bus. */
    public static void register(IEventBus gameBus) {
        gameBus.addListener(CarriedLights::onServerTick);
        gameBus.addListener(CarriedLights::onServerStopping);
        gameBus.addListener(CarriedLights::onServerStarting);
    }

    /**
     * Keeps a light at {@code body}, moving it when the body moves.
     *
     * @return whether a new light was placed
     */
    public static boolean carry(Entity body) {
        if (!(body.level() instanceof ServerLevel level)) {
            return false;
        }
        UUID id = body.getUUID();
        Lit lit = LIT.get(id);
        int now = level.getServer().getTickCount();
        // The current light is passed in so its own block is not treated as an obstruction.
        BlockPos spot = spot(level, body, lit);
        // Levels are compared by identity, so a body that changed level always gets a new light.
        if (lit != null && lit.level() == level && lit.pos().equals(spot)) {
            // Same spot: refresh the lease only.
            LIT.put(id, new Lit(level, spot, now));
            return false;
        }
        // Left the level, left its spot, or found no free spot: the old light comes out
        // here and now.
        if (lit != null) {
            // The old light goes out whether or not a new one can be placed.
            putOut(lit);
            LIT.remove(id);
        }
        // If placement fails the body has no entry, and the next carry tries again from scratch.
        if (spot != null && LightBlocks.placeInAir(level, spot)) {
            LIT.put(id, new Lit(level, spot.immutable(), now));
            return true;
        }
        return false;
    }

    /** Lets go of a body's light, wherever it is, right now. */
    public static void drop(Entity body) {
        drop(body.getUUID());
    }

    /** As {@link #drop(Entity)}, by UUID. */
    public static void drop(UUID bodyId) {
        Lit lit = LIT.remove(bodyId);
        if (lit != null) {
            putOut(lit);
        }
    }

    /**
     * The first free spot among the body's eyes, its feet and the block above its eyes.
     * The body's own light counts as free.
     */
    @org.jetbrains.annotations.Nullable
    private static BlockPos spot(ServerLevel level, Entity body, @org.jetbrains.annotations.Nullable Lit lit) {
        BlockPos eyes = BlockPos.containing(body.getEyePosition());
        for (BlockPos pos : new BlockPos[] { eyes, body.blockPosition(), eyes.above() }) {
            // A light of ours standing here is not an obstruction to our own light.
            boolean ours = lit != null && lit.level() == level && lit.pos().equals(pos);
            if (ours || level.getBlockState(pos).isAir()) {
                return pos;
            }
        }
        return null;
    }

    private static void putOut(Lit lit) {
        putOut(lit.level(), lit.pos());
    }

    private static void putOut(ServerLevel level, BlockPos pos) {
        // A light in an unloaded chunk is queued rather than loading the chunk mid-game.
        if (level.isLoaded(pos)) {
            LightBlocks.remove(level, pos);
        } else {
            // Unloaded: remember it, and put it out once the chunk is back.
            STRAYS.add(new Stray(level, pos));
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (LIT.isEmpty() && STRAYS.isEmpty()) {
            return;
        }
        int now = event.getServer().getTickCount();
        Iterator<Lit> lights = LIT.values().iterator();
        while (lights.hasNext()) {
            Lit lit = lights.next();
            // A light touched at tick T survives the check at T+1 and goes out at T+2, so one
            // missed carry is tolerated.
            if (now - lit.touched() > LEASE_TICKS) {
                // Not vouched for within the lease: put it out.
                lights.remove();
                putOut(lit);
            }
        }
        // Strays never expire; each one is retried every tick until its chunk is loaded.
        STRAYS.removeIf(stray -> {
            if (!stray.level().isLoaded(stray.pos())) {
                return false;
            }
            LightBlocks.remove(stray.level(), stray.pos());
            return true;
        });
    }

    /** Puts out every light before the server stops, loading chunks where needed. */
    private static void onServerStopping(ServerStoppingEvent event) {
        for (Lit lit : LIT.values()) {
            // Live lights are turned into strays so one loop removes both kinds.
            STRAYS.add(new Stray(lit.level(), lit.pos()));
        }
        LIT.clear();
        for (Stray stray : STRAYS) {
            // Load the chunk so the light can be removed.
            stray.level().getChunkAt(stray.pos());
            LightBlocks.remove(stray.level(), stray.pos());
        }
        STRAYS.clear();
    }

    private static void onServerStarting(ServerAboutToStartEvent event) {
        // Clears anything left over from an earlier server run in the same process.
        LIT.clear();
        STRAYS.clear();
    }
}
