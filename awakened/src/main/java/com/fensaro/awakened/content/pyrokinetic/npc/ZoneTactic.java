package com.fensaro.awakened.content.pyrokinetic.npc;

import com.fensaro.awakened.core.npc.NpcContext;
import com.fensaro.awakened.core.npc.NpcFooting;
import com.fensaro.awakened.core.npc.NpcMove;
import com.fensaro.awakened.core.npc.NpcStep;
import com.fensaro.awakened.core.npc.NpcTactic;

import net.minecraft.world.entity.LivingEntity;

/**
 * Opens with a barrage when the target is behind cover, shielded, bunched with others, standing
 * still, or at a comfortable range, then follows up with a beam or fireballs for a short window.
 */
final class ZoneTactic extends NpcTactic {

    /**
     * These scores rank the triggers. Cover outranks a shield, which outranks a bunch, then
     * standing still, then an open range.
     */
    private static final float COVER = 1.7f, SHIELD = 1.5f, BUNCH = 1.4f, STILL = 1.2f, OPEN = 1.0f;
    /** How long after losing sight the last-seen spot is still worth a barrage. */
    private static final int COVER_MEMORY = 100;
    /** Ticks the target must have been shielded before the barrage is used to get around it. */
    private static final int SHIELD_TICKS = 8;
    /** Ticks the target must have stood still. */
    private static final int STILL_TICKS = 20;
    private static final double BUNCH_RADIUS = 4;
    /** Range band for opening on a target that is not closing in. */
    private static final double OPEN_MIN = 10, OPEN_MAX = 24;
    private static final float OPEN_STAMINA = 0.5f;
    /** Base length of the follow-up window after the barrage starts. */
    private static final int FOLLOW = 30;
    /** Target speed below which the follow-up prefers the beam. */
    private static final double SLOW = 0.08;
    /**
     * Phase 0 waits for the barrage to start. Phase 1 runs the follow-up window. Phase 2 ends the
     * tactic.
     */
    private int phase, followUntil;

    ZoneTactic() {
        super("zone", 7, 120);
    }

    @Override
    public float score(NpcContext ctx) {
        LivingEntity target = ctx.target();
        // Without a target or a usable barrage the tactic never scores.
        if (target == null || !ctx.usable(PyroNpcKit.BARRAGE_ID)) return 0f;
        if (!ctx.lineOfSight()) {
            // Target recently lost from sight: barrage the last-seen spot.
            return ctx.lastSeenPos() != null && ctx.unseenTicks() <= COVER_MEMORY
                    ? because("flush-cover", COVER) : 0f;
        }
        // A shield has to be held for SHIELD_TICKS, so a brief block does not trigger a barrage.
        if (ctx.read().shielded() && ctx.read().shieldTicks() >= SHIELD_TICKS) {
            return because("shield-bypass", SHIELD);
        }
        // The target must have two or more hostiles within BUNCH_RADIUS.
        if (ctx.hostilesNear(target.position(), BUNCH_RADIUS) >= 2) {
            return because("flush-bunch", BUNCH);
        }
        if (ctx.read().stillTicks() >= STILL_TICKS) return because("flush-still", STILL);
        // The open case needs a target that is not closing in, within 10–24 blocks, and at least
        // half stamina. It is the only case without a reason tag.
        return ctx.distance() >= OPEN_MIN && ctx.distance() <= OPEN_MAX && ctx.read().closing() < 0.1
                && ctx.stamina() >= OPEN_STAMINA ? OPEN : 0f;
    }

    @Override
    protected void begin(NpcContext ctx) {
        phase = 0;
    }

    @Override
    public NpcStep step(NpcContext ctx) {
        return switch (phase) {
            case 0 -> NpcStep.cast(PyroNpcKit.BARRAGE_ID, NpcFooting.BAND);
            case 1 -> {
                // Once the window has passed, the tactic ends even if no follow-up was cast.
                if (age(ctx) > followUntil) yield NpcStep.DONE;
                // A slow, visible target gets the beam if it is available.
                if (ctx.lineOfSight() && ctx.targetSpeed() < SLOW && PyroChecks.beamOk(ctx)) {
                    yield NpcStep.cast(PyroNpcKit.BEAM_ID, NpcFooting.BAND);
                }
                // Fireballs are thrown only at a visible, unshielded target; otherwise she keeps
                // juking until the window closes.
                yield ctx.lineOfSight() && !ctx.read().shielded()
                        ? NpcStep.cast(PyroNpcKit.FIREBALL_ID, NpcFooting.JUKE)
                        : NpcStep.move(NpcFooting.JUKE);
            }
            default -> NpcStep.DONE;
        };
    }

    @Override
    public void started(NpcContext ctx, NpcMove move) {
        if (phase == 0 && move.id().equals(PyroNpcKit.BARRAGE_ID)) {
            phase = 1;
            // The window is FOLLOW + 60 = 90 ticks after the barrage starts, which fits inside
            // maxTicks of 150.
            followUntil = age(ctx) + FOLLOW + 60;
        } else if (phase == 1) {
            phase = 2;
        }
    }

    /** The tactic breaks only while still waiting to open, if the barrage is no longer usable. */
    @Override
    public boolean broken(NpcContext ctx) {
        // Once the barrage has started, losing access to it no longer breaks the tactic.
        return phase == 0 && !ctx.usable(PyroNpcKit.BARRAGE_ID);
    }

    @Override
    public String opens() {
        return PyroNpcKit.BARRAGE_ID;
    }

    @Override
    public int maxTicks() {
        return 150;
    }
}
