package com.fensaro.awakened.content.spider;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.net.SpiderSpinPayload;

import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Swing-tricks — tracks tricks performed during a swing. A trick started mid-air counts once its
 * chain window has passed; the run ends on a hit, on landing, in water or when gliding, and the
 * number of distinct landed tricks is cashed in when the swing is released.
 */
final class SwingTricks {

    /** Ticks added to the server's game time to approximate the client's view of now. */
    private static final int LATENCY_SLACK = 2;

    private final Map<UUID, Run> runs;

    SwingTricks(Map<UUID, Run> runs) {
        this.runs = runs;
    }

    void begin(ServerPlayer player) {
        runs.put(player.getUUID(), new Run(player.hurtTime));
    }

    /** Starts a trick — only counts while a run is live, airborne, and no trick is in progress. */
    void start(ServerPlayer player, SpiderTrick trick) {
        Run run = runs.get(player.getUUID());
        long now = player.level().getGameTime();
        long clientNow = now + LATENCY_SLACK; // the client's view of now
        if (run == null || player.onGround() || run.busy(clientNow)) {
            return;
        }
        run.settle(clientNow);
        run.current = trick;
        run.currentStart = now;
        PowerService.playAnimation(player, trick.animation());
        // A spin also turns the spinner's whole model while the trick runs, a turn every 10 ticks;
        // left turns the yaw down.
        if (trick == SpiderTrick.SPIN_LEFT || trick == SpiderTrick.SPIN_RIGHT) {
            PacketDistributor.sendToPlayer(player, new SpiderSpinPayload(9, trick == SpiderTrick.SPIN_LEFT ? -36F : 36F));
        }
        SpiderFx.trick(player.level(), player.position().add(0, player.getBbHeight() * 0.5, 0));
    }

    /** Drops the trick in progress without crediting it. */
    void cancelCurrent(ServerPlayer player) {
        Run run = runs.get(player.getUUID());
        if (run != null) {
            run.current = null;
        }
    }

    void tick(ServerPlayer player) {
        Run run = runs.get(player.getUUID());
        if (run == null) {
            return;
        }
        // A rising hurtTime is a hit this tick.
        boolean hit = player.hurtTime > run.lastHurtTime;
        run.lastHurtTime = player.hurtTime;
        if (hit || player.onGround() || player.isInWater() || WebWingsAbility.isGliding(player)) {
            runs.remove(player.getUUID());
            return;
        }
        run.settle(player.level().getGameTime());
    }

    /**
     * Ends the run and returns the number of distinct tricks landed, capped at three.
     */
    int cashIn(ServerPlayer player) {
        Run run = runs.remove(player.getUUID());
        if (run == null) {
            return 0;
        }
        run.settle(player.level().getGameTime());
        return Math.min(run.landed.size(), 3);
    }

    /** One swing's combo ledger. */
    static final class Run {
        final EnumSet<SpiderTrick> landed = EnumSet.noneOf(SpiderTrick.class);
        SpiderTrick current;
        long currentStart;
        int lastHurtTime;

        Run(int hurtTime) {
            this.lastHurtTime = hurtTime;
        }

        /** A trick stays in progress for 9 ticks after it starts. */
        boolean busy(long now) {
            return current != null && now - currentStart < 9L;
        }

        /** Settle the in-flight trick if the chain window has passed (it landed clean). */
        void settle(long now) {
            if (current != null && !busy(now)) {
                landed.add(current);
                current = null;
            }
        }
    }
}
