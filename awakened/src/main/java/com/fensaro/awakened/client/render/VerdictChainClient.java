/*
 * Each frame after translucent blocks, builds one chain per whirling Verdict Chain user and per
 * thrown hook, then draws them and the whirl trails. Per-entity state lives in maps keyed by
 * entity id and survives between frames, so a vanished hook becomes a short ghost and a stopped
 * whirl gets a release fade from its last stored end. The order inside draw matters: scanning
 * entities fills HOOK_OWNERS and the frame's chains before ghosts and releases read them, and
 * whirls are pruned only after releases. All maps reset when the client level object changes.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.VerdictHookEntity;
import com.fensaro.awakened.content.item.VerdictChainItem;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Every living Verdict Chain on the client — the whirl around a caster using
 * the item and the chain out to each thrown hook. All of them render through
 * {@link ChainLinks}.
 *
 * <p>
 * A chain that disappears (a whirl released, a hook gone) fades out over a few
 * ticks from where its end was last seen.
 */
public final class VerdictChainClient {

    /**
     * Horizontal radius of the circle the whirl's free end travels around its centre.
     */
    private static final double WHIRL_RADIUS = 2.5;

    /**
     * How far above eye height the whirl's centre sits.
     */
    private static final double WHIRL_HEIGHT = 0.55;

    /** Ticks for the whirl to reach full charge. */
    private static final float WHIRL_CHARGE_TICKS = 8f;

    /**
     * Thickness given to every chain built here, whirl, hook, release and ghost alike.
     */
    private static final float THICKNESS = 1.3f;

    /**
     * Number of samples handed to each whirl's trail.
     */
    private static final int TRAIL_LEN = 8;

    /** Half-height of the whirl's trail ribbon. */
    private static final float TRAIL_HALF_HEIGHT = 0.16f;

    /** How long the whirl flashes after its free end touches an entity. */
    private static final float WHIRL_FLASH_TICKS = 5f;

    /**
     * Greatest distance from the whirl's free end to a target's box that still counts as a bite.
     */
    private static final double WHIRL_BITE_REACH = 0.55;

    /**
     * Lets the free end bite from up to this far above a target's top, and widens the search box
     * by the same amount.
     */
    private static final double WHIRL_BITE_DROP = 1.2;
    /**
     * A whirl that stops being seen fades out over this many ticks, unless its owner now has a
     * hook out.
     */
    private static final float RELEASE_TICKS = 3f;
    /**
     * Ticks over which a hook's chain pays out in mode 0.
     */
    private static final float PAYOUT_TICKS = 6f;
    private static final float CRACK_TICKS = 2.5f;
    /**
     * Ticks over which a hook's bite flash decays.
     */
    private static final float BITE_FLASH_TICKS = 6f;
    /**
     * Period of the pulse that runs along the chain while the hook is in mode 2.
     */
    private static final float REEL_PULSE_TICKS = 5f;
    /**
     * Lifetime of a ghost chain left by a vanished hook.
     */
    private static final float GHOST_TICKS = 4f;
    /**
     * A whirl unseen for more than this many ticks is dropped from WHIRLS.
     */
    private static final int PRUNE_TICKS = 60;

    /**
     * Per-player whirl state that persists across frames so trail, bites and release fade have
     * history.
     */
    private static final class Whirl {
        final ChainLinks.Trail trail = new ChainLinks.Trail(TRAIL_LEN);
        /**
         * Half of Long.MIN_VALUE, so now minus biteTick stays a large positive number with no
         * overflow, and the flash reads as long expired.
         */
        long biteTick = Long.MIN_VALUE / 2;
        long lastSeen;
        double hx, hy, hz;
        float charge;
        /**
         * Starts below any game time so the first bites check always runs.
         */
        long checkedTick = Long.MIN_VALUE;
    }

    /**
     * Per-hook state keyed by the hook entity's id; mode starts at -1 so the first observed mode
     * always counts as a change.
     */
    private static final class Hook {
        byte mode = -1;
        long modeSince;
        /**
         * Stays negative until the hook first enters mode 1, 2 or 5, which lets that flash fire
         * only once per hook.
         */
        long biteTick = Long.MIN_VALUE / 2;
        int ownerId;
        double hx, hy, hz;
        float charge;
        long lastSeen;
    }

    /**
     * Snapshot of a hook that disappeared; seed is the old hook id so the fading chain keeps the
     * same link pattern.
     */
    private static final class Ghost {
        final Hook last;
        final long born;
        final int seed;

        Ghost(Hook last, long born, int seed) {
            this.last = last;
            this.born = born;
            this.seed = seed;
        }
    }

    private static final Int2ObjectMap<Whirl> WHIRLS = new Int2ObjectOpenHashMap<>();
    private static final Int2ObjectMap<Hook> HOOKS = new Int2ObjectOpenHashMap<>();
    /**
     * Rebuilt every frame from the hooks found; chainOut and releases read it, so between frames
     * it reflects the last draw.
     */
    private static final IntSet HOOK_OWNERS = new IntOpenHashSet();
    private static final List<Ghost> GHOSTS = new ArrayList<>();
    /**
     * Chains are reused across frames; FRAME holds this frame's chains, which are always the first
     * FRAME.size() entries of POOL.
     */
    private static final List<ChainLinks.Chain> POOL = new ArrayList<>();
    private static final List<ChainLinks.Chain> FRAME = new ArrayList<>();
    private static final List<ChainLinks.Trail> TRAILS = new ArrayList<>();

    /**
     * Compared by identity to detect a level change, which invalidates every stored entity id.
     */
    private static Object memoryLevel;

    private VerdictChainClient() {}

    /**
     * Whether this player has a chain out: whirling a Verdict Chain, or the
     * owner of a hook rendered this frame.
     */
    public static boolean chainOut(LivingEntity entity) {
        if (entity instanceof Player player) {
            if (player.isUsingItem() && player.getUseItem().getItem() instanceof VerdictChainItem) {
                return true;
            }
            // HOOK_OWNERS holds the ids from the most recent draw.
            return HOOK_OWNERS.contains(player.getId());
        }
        return false;
    }

    public static final ContextKey<Boolean> CHAIN_OUT =
            new ContextKey<>(AwId.of("verdict_chain_out"));

    /**
     * Hides the held Verdict Chain in first person while the local player's
     * chain is out.
     */
    private static void hideHeldChain(RenderHandEvent event) {
        // Cancelling the hand render hides the held item only for the local player and only while
        // chainOut holds.
        if (event.getItemStack().getItem() instanceof VerdictChainItem && chainOut(Minecraft.getInstance().player)) {
            event.setCanceled(true);
        }
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(VerdictChainClient::hideHeldChain);
        // Chains are drawn at the after-translucent-blocks stage.
        gameBus.addListener(RenderLevelStageEvent.AfterTranslucentBlocks.class, VerdictChainClient::draw);
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Forgetting the level makes the next loaded level trigger a full reset.
        if (mc.level == null) {
            memoryLevel = null;
            return;
        }
        var pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        long now = mc.level.getGameTime();
        // Wrapping game time keeps the float small enough for smooth sine animation; at tick
        // 1,234,567 time is 34,567 plus the partial tick.
        float time = (now % 100_000L) + pt;

        if (memoryLevel != mc.level) {
            memoryLevel = mc.level;
            WHIRLS.clear();
            HOOKS.clear();
            GHOSTS.clear();
        }

        // Per-frame collections start empty; WHIRLS, HOOKS and GHOSTS keep their state.
        FRAME.clear();
        TRAILS.clear();
        HOOK_OWNERS.clear();

        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof VerdictHookEntity hook) {
                thrown(hook, now, pt, cam);
            } else if (entity instanceof Player player) {
                whirl(player, now, pt, time, cam);
            }
        }

        // Hooks not seen this tick are dropped. Since lastSeen is a tick, a hook gone mid-tick is
        // removed once the tick advances (difference 1) and leaves a ghost; a longer gap leaves
        // none.
        for (var it = HOOKS.int2ObjectEntrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            int id = e.getIntKey();
            Hook h = e.getValue();
            if (h.lastSeen != now) {
                it.remove();
                if (now - h.lastSeen <= 1) {
                    GHOSTS.add(new Ghost(h, now, id));
                }
            }
        }
        // Runs after the entity scan because releases skips players in HOOK_OWNERS, which must be
        // complete.
        ghosts(mc, now, pt, cam);
        releases(mc, now, pt, cam);
        // Pruning after releases keeps the stored end available for the fade, which ends long
        // before PRUNE_TICKS.
        WHIRLS.values().removeIf(w -> now - w.lastSeen > PRUNE_TICKS);
        if (FRAME.isEmpty() && TRAILS.isEmpty()) {
            return;
        }

        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Chains are drawn before trails.
        ChainLinks.draw(ps, buffers, cam, FRAME, time);
        trails(ps, buffers, cam);
    }

    private static void whirl(Player player, long now, float pt, float time, Vec3 cam) {
        if (!player.isUsingItem() || !(player.getUseItem().getItem() instanceof VerdictChainItem)) {
            return;
        }
        // Prefer the whirl animation clock; fall back to the use-item ticks
        // when it isn't playing.
        float age = VerdictHandAnchor.whirlAge(player, pt);
        float phase = VerdictHandAnchor.whirlPhase(player, pt);
        // Fallback phase loops every 10 ticks, matching whirlPhase; age 23.5 gives phase 0.35.
        if (age < 0f) {
            age = player.getTicksUsingItem() + pt;
            phase = (age / 10f);
            phase -= (float) Math.floor(phase);
        }
        Whirl w = WHIRLS.computeIfAbsent(player.getId(), id -> new Whirl());
        w.lastSeen = now;

        // Phase 0.8 gives turn 0, placing the free end WHIRL_RADIUS to the player's right; the end
        // then circles as phase advances.
        double turn = (phase - 0.8) * Math.PI * 2.0;
        float bodyYaw = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
        Vec3 right = AimUtil.horizontalRight(bodyYaw);
        Vec3 fwd = AimUtil.direction(bodyYaw, 0);
        // The whirl is centred above the eyes and oriented by the interpolated body yaw, not the
        // view yaw.
        Vec3 centre = player.getPosition(pt).add(0, player.getEyeHeight() + WHIRL_HEIGHT, 0);
        Vec3 head = centre.add(
                right.scale(Math.cos(turn) * WHIRL_RADIUS)).add(fwd.scale(-Math.sin(turn) * WHIRL_RADIUS));

        Vec3 hand = VerdictHandAnchor.hand(player, pt, cam);

        // The trail follows the whirling free end.
        w.trail.sample(head.x, head.y, head.z, now);
        TRAILS.add(w.trail);

        // Bite detection uses this tick's free end before the flash is computed from biteTick.
        bites(player, w, head, now);

        // Once charge reaches 1, ready swings between 0.76 and 1.0 for a shimmer.
        float charge = ChainLinks.span(age, 0, WHIRL_CHARGE_TICKS);
        float ready = charge >= 1f ? 0.88f + 0.12f * Mth.sin(time * 0.35f) : charge;
        // The flash fades over WHIRL_FLASH_TICKS after the last bite.
        float bite = 1f - ChainLinks.span(now - w.biteTick + pt, 0, WHIRL_FLASH_TICKS);

        ChainLinks.Chain ch = next().from(hand).to(head);
        ch.head = 2;
        ch.thickness = THICKNESS;
        ch.seed = player.getId();
        ch.brightness = light(head);
        float span = (float) hand.distanceTo(head);
        // Slack scales with length; a 3-block chain sags 0.075.
        ch.sag = span * 0.025f;
        // Charge runs from 0.12 at the start to 1.0 when fully ready.
        ch.charge = 0.12f + 0.88f * ready;
        ch.ember = 0.4f + 0.6f * charge;
        ch.tremble = 0.012f + 0.014f * charge + 0.03f * bite;
        ch.pulse = phase;
        ch.pulseWidth = 0.14f;
        ch.flash = bite;

        // The end and charge are kept for a release fade if the whirl stops.
        w.hx = head.x;
        w.hy = head.y;
        w.hz = head.z;
        w.charge = ch.charge;
    }

    /**
     * Fades each whirl that was not seen this tick, is younger than RELEASE_TICKS, and whose owner
     * has no hook out, since a hook chain replaces it.
     */
    private static void releases(Minecraft mc, long now, float pt, Vec3 cam) {
        for (var it = WHIRLS.int2ObjectEntrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            int id = e.getIntKey();
            Whirl w = e.getValue();
            // Because lastSeen is behind now here, age is at least 1 plus the partial tick.
            float age = now - w.lastSeen + pt;
            if (w.lastSeen == now || age >= RELEASE_TICKS || HOOK_OWNERS.contains(id)) {
                continue;
            }
            // The owner must still be a loaded player to anchor the hand end.
            if (!(mc.level.getEntity(id) instanceof Player owner)) {
                continue;
            }

            Vec3 hand = VerdictHandAnchor.hand(owner, pt, cam);
            Vec3 end = new Vec3(w.hx, w.hy, w.hz);
            ChainLinks.Chain ch = next().from(hand).to(end);
            ch.head = 2;
            ch.thickness = THICKNESS;
            ch.seed = id;
            ch.brightness = light(end);
            float t = age / RELEASE_TICKS;
            // The chain retracts towards the hand, quickly at first and gently near the end.
            ch.growth = 1f - AnimEnvelopes.easeOutCubic(t);
            ch.sag = (float) hand.distanceTo(end) * 0.03f;
            ch.charge = w.charge * (1f - t);
            ch.tremble = 0.02f;
        }
    }

    /**
     * Runs at most once per tick per whirl, however many frames are drawn.
     */
    private static void bites(Player player, Whirl w, Vec3 head, long now) {
        if (w.checkedTick == now) {
            return;
        }
        w.checkedTick = now;
        // The search box is wide enough for any hit the closer test below can accept.
        AABB near = new AABB(head, head).inflate(WHIRL_BITE_DROP + WHIRL_BITE_REACH);
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        for (LivingEntity e : mc.level.getEntitiesOfClass(
                LivingEntity.class, near, other -> other != player && other.isAlive() && !other.isSpectator())) {
            AABB bb = e.getBoundingBox();
            // Nearest point to the free end on the target's box stretched upward by
            // WHIRL_BITE_DROP; an end 1.0 above a mob's top clamps to its own height, so only
            // horizontal distance counts.
            double cx = Mth.clamp(head.x, bb.minX, bb.maxX);
            double cy = Mth.clamp(head.y, bb.minY, bb.maxY + WHIRL_BITE_DROP);
            double cz = Mth.clamp(head.z, bb.minZ, bb.maxZ);
            if (head.distanceToSqr(cx, cy, cz) <= WHIRL_BITE_REACH * WHIRL_BITE_REACH) {
                // The first hit is enough to restart the flash.
                w.biteTick = now;
                return;
            }
        }
    }

    /**
     * The chain from a thrown hook's owner to the hook, shaped by the hook's
     * mode and the time since that mode began.
     */
    private static void thrown(VerdictHookEntity hook, long now, float pt, Vec3 cam) {
        Player owner = hook.owner();
        if (owner == null) {
            return;
        }

        // Hook state persists across frames, so mode changes can be timed.
        Hook h = HOOKS.computeIfAbsent(hook.getId(), id -> new Hook());
        byte mode = hook.mode();
        // A mode change restarts the since clock; the first entry into mode 1, 2 or 5 also starts
        // the bite flash, and later changes never restart it.
        if (h.mode != mode) {
            h.mode = mode;
            h.modeSince = now;
            if ((mode == 1
                            || mode == 2
                            || mode == 5)
                            && h.biteTick < 0) {
                h.biteTick = now;
            }
        }
        h.lastSeen = now;
        h.ownerId = owner.getId();
        // Marks the owner so chainOut is true and their whirl gets no release fade.
        HOOK_OWNERS.add(owner.getId());

        Vec3 head = hook.renderPosition(pt);
        Vec3 hand = VerdictHandAnchor.hand(owner, pt, cam);
        // age counts from the hook's spawn, since from its latest mode change.
        float age = hook.tickCount + pt;
        float since = now - h.modeSince + pt;
        float bite = 1f - ChainLinks.span(now - h.biteTick + pt, 0, BITE_FLASH_TICKS);

        ChainLinks.Chain ch = next().from(hand).to(head);
        ch.head = 2;
        ch.thickness = THICKNESS;
        ch.seed = hook.getId();
        ch.brightness = light(head);
        float span = (float) hand.distanceTo(head);

        switch (mode) {
            case 0 -> {
                // The chain shows at least 30% at once and reaches full length over PAYOUT_TICKS.
                ch.growth = Math.max(0.3f, ChainLinks.span(age, 0, PAYOUT_TICKS));
                ch.charge = 0.45f;
                ch.ember = 0.85f;
                // Slack grows once the payout has run out.
                ch.sag = span * Mth.lerp(ChainLinks.span(age, PAYOUT_TICKS + 1, 13), 0.012f, 0.05f);
                ch.tremble = 0.012f;
                ch.flash = 1f - ChainLinks.span(age, 0, 2.5f);
            }
            case 1 -> {
                ch.charge = 1f;
                ch.ember = 1f;
                ch.sag = span * 0.02f;
                ch.tremble = 0.03f;
                // The flash never drops below 0.6 in this mode.
                ch.flash = Math.max(bite, 0.6f);
            }
            case 2 -> {
                ch.charge = 0.95f;
                ch.ember = 1f;
                ch.sag = span * 0.012f;
                ch.tremble = 0.035f;
                ch.flash = bite;
                float t = since / REEL_PULSE_TICKS;
                // Pulse repeats every REEL_PULSE_TICKS; since 7.5 gives t 1.5 and pulse 0.5.
                ch.pulse = t - (float) Math.floor(t);
                ch.pulseWidth = 0.14f;
            }
            case 3 -> {
                // Heavy sag with charge easing from 0.7 to 0.3 and tremble dying away over 6
                // ticks.
                ch.sag = span * 0.14f;
                ch.settle = ChainLinks.settle(since);
                ch.charge = Mth.lerp(ChainLinks.span(since, 0, 6), 0.7f, 0.3f);
                ch.ember = 0.5f;
                ch.tremble = 0.03f * (1f - ChainLinks.span(since, 0, 6));
                ch.flash = 1f - ChainLinks.span(since, 0, 4);
            }
            case 5 -> {
                ch.charge = 1f;
                ch.ember = 1f;
                ch.sag = span * 0.008f;
                // Tremble oscillates between 0.015 and 0.075.
                ch.tremble = 0.045f + 0.03f * Mth.sin(since * 2.3f);
                ch.flash = bite;
            }
            // Covers mode 4 and every other unlisted value.
            default -> {
                ch.sag = span * 0.06f;
                ch.settle = ChainLinks.settle(since) * 0.6f;
                ch.charge = Mth.lerp(ChainLinks.span(since, 0, 10), 0.4f, 0.15f);
                ch.ember = Mth.lerp(ChainLinks.span(since, 0, 10), 0.5f, 0.2f);
                ch.sway = 0.04f;
                ch.flash = bite * 0.5f;
            }
        }

        // The end and charge are kept so a ghost can fade from them.
        h.hx = head.x;
        h.hy = head.y;
        h.hz = head.z;
        h.charge = ch.charge;
    }

    private static void ghosts(Minecraft mc, long now, float pt, Vec3 cam) {
        Iterator<Ghost> it = GHOSTS.iterator();
        while (it.hasNext()) {
            Ghost g = it.next();
            float age = now - g.born + pt;
            // A ghost ends when expired or when its owner is no longer a player in the level.
            if (age >= GHOST_TICKS || !(mc.level.getEntity(g.last.ownerId) instanceof Player owner)) {
                it.remove();
                continue;
            }
            Vec3 hand = VerdictHandAnchor.hand(owner, pt, cam);
            Vec3 end = new Vec3(g.last.hx, g.last.hy, g.last.hz);
            ChainLinks.Chain ch = next().from(hand).to(end);
            ch.head = 2;
            ch.thickness = THICKNESS;
            ch.seed = g.seed;
            ch.brightness = light(end);
            float t = age / GHOST_TICKS;
            ch.growth = 1f - AnimEnvelopes.easeOutCubic(t);
            ch.sag = (float) hand.distanceTo(end) * 0.04f;
            ch.charge = g.last.charge * (1f - t);
        }
    }

    private static void trails(PoseStack ps, MultiBufferSource.BufferSource buffers, Vec3 cam) {
        if (TRAILS.isEmpty()) {
            return;
        }
        ps.pushPose();
        // Shifts the pose by the camera so trail vertices can be given in world coordinates.
        ps.translate(-cam.x, -cam.y, -cam.z);
        PoseStack.Pose pose = ps.last();
        // Each layer is begun once, fed every trail, then ended, with PAINT before LIGHT.
        VertexConsumer body = FxLayers.begin(buffers, FxLayer.PAINT);
        for (ChainLinks.Trail t : TRAILS) {
            t.ribbon(pose, body, TRAIL_HALF_HEIGHT, 55, 0x5E2B86);
        }
        FxLayers.end(buffers, FxLayer.PAINT);
        VertexConsumer glow = FxLayers.begin(buffers, FxLayer.LIGHT);
        for (ChainLinks.Trail t : TRAILS) {
            t.ribbon(pose, glow, TRAIL_HALF_HEIGHT, 100, 0xB026FF);
        }
        FxLayers.end(buffers, FxLayer.LIGHT);
        ps.popPose();
    }

    /**
     * Hands out the next pooled chain, growing the pool only when this frame needs more chains
     * than any before.
     */
    private static ChainLinks.Chain next() {
        int i = FRAME.size();
        if (i == POOL.size()) {
            POOL.add(new ChainLinks.Chain());
        }
        // Reset clears settings left from an earlier frame.
        ChainLinks.Chain c = POOL.get(i).reset();
        FRAME.add(c);
        return c;
    }

    /**
     * Maps the block's maximum local raw light, 0 to 15, to 0 to 1; level 12 gives 0.8, and no
     * level gives full brightness.
     */
    private static float light(Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 1f : mc.level.getMaxLocalRawBrightness(BlockPos.containing(at)) / 15f;
    }
}
