package com.fensaro.awakened.client;

import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.TickFreeze;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Frozen bodies, client half: which living bodies are cold this frame, how far in the cold is, and the dust motes
 * they shed.
 *
 * <p>The cold is read off the {@link TickFreeze} divisor already on the entity, so nothing here has to be kept in step
 * with the server. The scan does not run while the game is paused.
 */
public final class TimelessColdBodies {

    /**
     * The ticks the cold takes to settle on a body or to thaw off it.
     */
    public static final int FADE_TICKS = 4;

    /**
     * How many motes a frozen body sheds a second at full freeze.
     */
    public static final float MOTES_PER_SECOND = 2.5f;

    /**
     * How far a mote may sit off the body's bounding box.
     */
    private static final double MOTE_SPREAD = 0.35;
    /**
     * The largest speed of a mote's drift.
     */
    private static final double MOTE_DRIFT = 0.012;

    /**
     * How large a mote is.
     */
    private static final float MOTE_SIZE = 0.42f;

    /**
     * The grey most motes are mixed from.
     */
    private static final int MOTE_GREY = 0x9FB2C8;

    /**
     * How much of the body tint is mixed into the grey.
     */
    private static final float MOTE_TINT = 0.3f;

    /**
     * One mote in this many carries the body's own tint unmixed; the rest are the tinted grey.
     */
    private static final int MOTE_COLOURED_ONE_IN = 4;

    /**
     * A frozen body's state, as render code reads it.
     */
    public record Cold(float intensity, int divisor, int bodyColor, int seed) {
    }

    /**
     * Why a body is cold and how cold it is, kept until the cold has thawed out of it.
     */
    private static final class Body {
        float intensity;
        float prevIntensity;
        int divisor;
        int bodyColor;
        /**
         * Whether this body appeared in the current scan: the pass ending, the bodies still unseen are the ones gone.
         */
        boolean seen;
    }

    /**
     * Who is cold this frame, by entity id. Concurrent because render code reads it while the client tick writes it.
     */
    private static final Map<Integer, Body> BODIES = new ConcurrentHashMap<>();
    /**
     * The mote scatter, client-side only.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Client ticks run while unpaused, for {@link #clock()}.
     */
    private static int ticks;

    private TimelessColdBodies() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(TimelessColdBodies::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        tick(Minecraft.getInstance());
    }

    /**
     * One tick of the scan and the fade: settle the cold into the bodies cold this tick, bleed it off the others, and
     * let each cold one drop its motes.
     */
    static void tick(Minecraft mc) {
        // Without a level every body is dropped, so no cold carries into the next world.
        if (mc.level == null) {
            BODIES.clear();
            return;
        }
        // When paused this returns before the clock advances and before seen is reset, so every
        // body holds its state and nothing is swept.
        if (mc.isPaused()) return;
        ticks++;
        // Every body is presumed gone until the scan finds it again.
        for (Body body : BODIES.values()) body.seen = false;

        // With FADE_TICKS at 4 the step is 0.25, so a body goes from clear to full cold, or back,
        // in 4 ticks.
        float step = 1f / FADE_TICKS;
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity)) continue;
            int divisor = TickFreeze.divisorOf(entity);
            // A divisor of 1 or less means not frozen. A dead or removed entity thaws even if its
            // divisor still says frozen.
            boolean cold = divisor > 1 && entity.isAlive() && !entity.isRemoved();
            Body body = BODIES.get(entity.getId());
            if (cold) {
                if (body == null) {
                    body = new Body();
                    BODIES.put(entity.getId(), body);
                }
                body.seen = true;
                body.divisor = divisor;
                // The colour follows whichever field holds the body this tick. After leaving every
                // field, the last colour is kept.
                TimelessFieldClient.Field field = TimelessFieldClient.fieldOf(entity);
                if (field != null) {
                    body.bodyColor = field.palette().body();
                } else if (body.bodyColor == 0) {
                    // Frozen outside any visible field and never coloured yet: fall back to the default palette.
                    body.bodyColor = VelocityPalette.DEFAULT.body();
                }
                // The previous value is saved before stepping, so of() can interpolate between the
                // two ticks.
                body.prevIntensity = body.intensity;
                body.intensity = Math.min(1f, body.intensity + step);
                // Motes are shed only while cold, never while thawing.
                motes(mc, entity, body);
            } else if (body != null) {
                // A thawing body is marked seen so the sweep below keeps it until it has faded
                // out.
                body.seen = true;
                body.prevIntensity = body.intensity;
                // This value is not clamped. The body is removed as soon as it reaches 0 or below.
                body.intensity -= step;
                if (body.intensity <= 0f) {
                    BODIES.remove(entity.getId());
                }
            }
        }
        // Whatever did not come back in this pass is gone: despawned, killed, or out of the world.
        for (Iterator<Body> it = BODIES.values().iterator(); it.hasNext();) {
            // A body not listed for rendering this tick is removed at once, without fading.
            if (!it.next().seen) it.remove();
        }
    }

    /**
     * Dust off one frozen body: now and then a mote at a random point in its slightly inflated bounding box, drifting
     * slowly. One mote in {@link #MOTE_COLOURED_ONE_IN} is the body's own tint, the rest a grey with some of the tint
     * mixed in.
     */
    private static void motes(Minecraft mc, Entity entity, Body body) {
        // The chance per tick is MOTES_PER_SECOND × intensity / 20. At full cold that is 0.125, or
        // 2.5 motes a second at 20 ticks a second. At half cold it is 1.25 a second.
        if (RANDOM.nextFloat() * 20f >= MOTES_PER_SECOND * body.intensity) return;
        AABB box = entity.getBoundingBox().inflate(MOTE_SPREAD);
        double x = Mth.lerp(RANDOM.nextDouble(), box.minX, box.maxX);
        double y = Mth.lerp(RANDOM.nextDouble(), box.minY, box.maxY);
        double z = Mth.lerp(RANDOM.nextDouble(), box.minZ, box.maxZ);
        // With MOTE_COLOURED_ONE_IN at 4, one mote in four carries the unmixed body colour.
        int colour = RANDOM.nextInt(MOTE_COLOURED_ONE_IN) == 0 ? body.bodyColor
                : VelocityPalette.mix(MOTE_GREY, body.bodyColor, MOTE_TINT);
        // The sideways drift lies within ±0.006. The vertical drift is 0 to 0.012, always upward.
        mc.level.addParticle(Fx.dust(colour, MOTE_SIZE), x, y, z,
                (RANDOM.nextDouble() - 0.5) * MOTE_DRIFT, RANDOM.nextDouble() * MOTE_DRIFT,
                (RANDOM.nextDouble() - 0.5) * MOTE_DRIFT);
    }

    /**
     * How cold an entity is right now, or null.
     *
     * <p>The intensity is interpolated between the last two ticks at the frame's partial tick, so it changes smoothly
     * rather than in per-tick steps.
     */
    public static Cold of(int entityId) {
        Body body = BODIES.get(entityId);
        if (body == null) return null;
        // Between ticks this moves smoothly from the previous intensity to the current one.
        float intensity = Mth.lerp(partialTick(), body.prevIntensity, body.intensity);
        // The entity id is passed as the seed, so anything derived from it stays the same for that
        // body from frame to frame.
        return intensity <= 0f ? null : new Cold(intensity, body.divisor, body.bodyColor, entityId);
    }

    /**
     * As {@link #of(int)}, by entity.
     */
    public static Cold of(Entity entity) {
        return of(entity.getId());
    }

    /**
     * Client ticks counted while unpaused, plus the frame's partial tick, as a fractional clock.
     */
    public static float clock() {
        // Ticks only count while unpaused, so this clock stands still during a pause.
        return ticks + partialTick();
    }

    private static float partialTick() {
        Minecraft mc = Minecraft.getInstance();
        return mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }
}
