package com.fensaro.awakened.client.ruin;

import com.fensaro.awakened.content.ruin.RuinAttachments;
import com.fensaro.awakened.content.ruin.RuinDecay;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side display state of Ruin's decayed bodies — one small record per decayed creature,
 * ramping its stacks toward the synced value, fading the pulse responses, driving the dust and
 * the crumble on death. {@link #of} turns that state into the {@link RuinLook.Look} the
 * renderers use.
 */
public final class RuinDecayBodies {

    static final int DEATH_TICKS = 20;

    /** Mutable display state of one decayed entity plus a per-frame memo of its finished look. */
    static final class Body {
        final int id;
        int stacks;
        float level;
        float prevLevel;
        float flash;
        float prevFlash;
        float pop;
        float prevPop;
        int lastSeq = -1;
        boolean crumbling;
        /** Client ticks since the crumble began; only meaningful once {@code crumbling}. */
        int crumbleTicks;
        boolean mine;
        boolean seen;
        long expiresAt;
        @Nullable RuinLook.Look memo;
        int memoTick = -1;
        float memoPt = Float.NaN;

        Body(int id) { this.id = id; }
    }

    private static final Int2ObjectOpenHashMap<Body> BODIES = new Int2ObjectOpenHashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();
    /** Client ticks counted while a level is loaded and not paused: the memo key and animation clock. */
    private static int ticks;

    private RuinDecayBodies() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(RuinDecayBodies::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        tick(Minecraft.getInstance());
    }

    static void tick(Minecraft mc) {
        if (mc.level == null || mc.isPaused()) {
            // A paused game keeps every body as it is; only leaving the level clears them.
            if (mc.level == null) BODIES.clear(); // leaving a level must not carry marks into the next one
            return;
        }
        ticks++;
        // Any body not marked seen again during this pass is dropped at the end.
        for (Body body : BODIES.values()) body.seen = false;
        long now = mc.level.getGameTime();
        // FLASH_TICKS 10 fades a full flash by 0.1 per tick.
        final float flashStep = 1F / Math.max(1, RuinLook.FLASH_TICKS.getI());
        final int crumbleTicks = Math.max(1, RuinLook.CRUMBLE_TICKS.getI()); // clamp guards a configured 0
        RuinDust.beginTick();

        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living)) continue;
            RuinDecay decay = living.hasData(RuinAttachments.DECAY) ? living.getData(RuinAttachments.DECAY) : RuinDecay.NONE;
            Body body = BODIES.get(living.getId());
            boolean dead = living.deathTime > 0 || living.isDeadOrDying();
            // A crumbling body whose entity is alive again starts over.
            if (body != null && body.crumbling && !dead) {
                BODIES.remove(body.id);
                body = null;
            }
            if (body == null) {
                // Entities already more than two ticks into their death are not picked up, so no
                // crumble starts midway.
                if (!decay.active() || (dead && living.deathTime > 2)) continue;
                body = new Body(living.getId());
                // Seed with the current sequence so an already-seen pulse doesn't fire on first sight.
                body.lastSeq = decay.pulseSeq();
                BODIES.put(body.id, body);
            }
            body.seen = true;
            body.mine = mc.player != null && decay.appliedBy(mc.player);
            body.expiresAt = decay.expiresAt();

            // The previous values are copied before any update so the renderer can interpolate
            // between the two ticks.
            body.prevFlash = body.flash;
            body.prevPop = body.pop;
            body.prevLevel = body.level;

            if (decay.pulseSeq() != body.lastSeq) {
                body.lastSeq = decay.pulseSeq();
                // Only recent pulses play.
                if (now - decay.pulseTick() <= 40L) pulse(living, body, decay);
            }

            body.flash = Math.max(0F, body.flash - flashStep);
            // A pop falls from 1 to 0 in 9 ticks.
            body.pop = Math.max(0F, body.pop - 0.12F);

            // Death starts the crumble from the current stacks.
            if (dead && !body.crumbling && (body.level > 0.5F || decay.active())) {
                body.crumbling = true;
                body.crumbleTicks = 0;
                body.stacks = Math.max(body.stacks, decay.stacks());
                // The crumble shows at least the full stack count, even if the ramp had not
                // reached it.
                body.level = Math.max(body.level, body.stacks);
            }
            if (body.crumbling) {
                body.crumbleTicks++;
                // With CRUMBLE_TICKS 20, the fifth crumble tick reports 0.25.
                RuinDust.crumble(mc, living, Math.min(1F, body.crumbleTicks / (float) crumbleTicks));
            } else {
                // Stacks follow the synced value only while not crumbling; a crumble keeps the
                // count it started with.
                body.stacks = decay.stacks();
                ramp(body, decay.stacks());
                RuinDust.tick(mc, living, body);
            }

            if (!body.crumbling && body.level <= 0F && !decay.active() && body.flash <= 0F) {
                BODIES.remove(body.id);
            }
        }

        // Bodies whose entity is no longer rendered are dropped.
        BODIES.values().removeIf(body -> !body.seen);
    }

    /** Plays one synced pulse: 1 pops, 2 flashes and pays out dust, 4 drops the level to zero. */
    private static void pulse(LivingEntity living, Body body, RuinDecay decay) {
        switch (decay.pulseKind()) {
            case 1 -> body.pop = 1F;
            case 2 -> {
                body.flash = 1F;
                RuinDust.payout(Minecraft.getInstance(), living, decay.pulseAmount());
            }
            case 4 -> body.level = 0F;
            default -> {
            }
        }
    }

    /** Smooth the level toward the stacks: rising quickly, falling slowly. */
    private static void ramp(Body body, int target) {
        if (target > body.level) {
            float gap = target - body.level;
            // Rising steps by at least 0.6 or 40% of the gap; 0 toward 5 goes 2.0, 3.2, 3.92 and
            // so on, never past the target.
            body.level = Math.min(target, body.level + Math.max(0.6F, gap * 0.4F));
        } else if (target < body.level) {
            float gap = body.level - target;
            // Falling steps by at least 0.2 or 14% of the gap, so marks fade slower than they
            // build.
            body.level = Math.max(target, body.level - Math.max(0.2F, gap * 0.14F));
        }
    }

    /**
     * The finished look of one body, or {@code null} if it shows nothing. Memoized per tick and
     * partial tick, so repeated calls within one frame get the same answer.
     */
    @Nullable
    public static RuinLook.Look of(LivingEntity entity) {
        Body body = BODIES.get(entity.getId());
        if (body == null) return null;
        float pt = partialTick();
        // memoPt starts as NaN, which never compares equal, so the first call always builds.
        if (body.memoTick == ticks && body.memoPt == pt) return body.memo;
        body.memo = build(body, pt);
        body.memoTick = ticks;
        body.memoPt = pt;
        return body.memo;
    }

    @Nullable
    private static RuinLook.Look build(Body body, float pt) {
        float level = Mth.lerp(pt, body.prevLevel, body.level);
        float flash = Mth.lerp(pt, body.prevFlash, body.flash);
        float pop = Mth.lerp(pt, body.prevPop, body.pop);
        float crumble = -1F; // crumble progress 0..1; -1 while not crumbling
        if (body.crumbling) {
            // crumbleTicks was already incremented this tick, so subtracting one makes progress
            // continuous: 0 at the first crumble tick with pt 0.
            float ticksIn = body.crumbleTicks - 1F + pt;
            crumble = Mth.clamp(ticksIn / Math.max(1, RuinLook.CRUMBLE_TICKS.getI()), 0F, 1F);
            // The level is held, not interpolated, while crumbling.
            level = body.level;
        }
        if (level <= 0F && flash <= 0F && crumble < 0F) return null;
        float depth = RuinLook.depthOf(level);
        float grey = RuinLook.greyOf(level, RuinLook.GREY_START.getF(), RuinLook.GREY_FULL.getF())
                * RuinLook.GREY_STRENGTH.getF();
        if (crumble >= 0F) grey = 1F; // a crumbling body is fully grey
        Minecraft mc = Minecraft.getInstance();
        // Ticks left until the decay expires, interpolated by the partial tick.
        float left = mc.level == null ? Float.MAX_VALUE : body.expiresAt - mc.level.getGameTime() - pt;
        return new RuinLook.Look(body.id, body.stacks, level, depth, grey, flash, crumble, body.mine, pop, left);
    }

    /** Fractional client ticks — the smooth animation clock. */
    public static float clock() {
        return ticks + partialTick();
    }

    /** The shared random source for Ruin's client effects. */
    static RandomSource random() {
        return RANDOM;
    }

    /** The current frame's partial tick. */
    private static float partialTick() {
        Minecraft mc = Minecraft.getInstance();
        return mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }
}
