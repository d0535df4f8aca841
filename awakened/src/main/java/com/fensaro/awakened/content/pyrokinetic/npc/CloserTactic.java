package com.fensaro.awakened.content.pyrokinetic.npc;

import com.fensaro.awakened.core.npc.NpcContext;
import com.fensaro.awakened.core.npc.NpcFooting;
import com.fensaro.awakened.core.npc.NpcMove;
import com.fensaro.awakened.core.npc.NpcRead;
import com.fensaro.awakened.core.npc.NpcStep;
import com.fensaro.awakened.core.npc.NpcTactic;

import net.minecraft.world.entity.LivingEntity;

/**
 * Close-range answer with backdraft: a target knocked back by our fireball, a target shielding close by,
 * or a crowd around the NPC. Steps {@code backdraft}.
 */
final class CloserTactic extends NpcTactic {

    private static final float MELEE = 2.1f;
    private static final float CROWD = 1.8f;
    /** Range window for a target still flying back from a fireball hit. */
    private static final double KNOCKED_MIN = 3.5;
    private static final double KNOCKED_MAX = 8.0;
    private static final double CROWD_RADIUS = 8;
    private static final double KNOCKED_AWAY = -0.15;   // closing below this = the target is moving away
    /** A shielding target within this range. */
    private static final double TURTLE_RANGE = 6.0;
    private static final float TURTLE = 1.75f;

    private boolean cast;

    CloserTactic() {
        super("closer", 10, 0);
    }

    @Override
    public float score(NpcContext ctx) {
        if (!ctx.ready("backdraft") || ctx.target() == null) return 0;
        NpcRead r = ctx.read();
        LivingEntity target = ctx.target();
        // A knocked target must be hurt, airborne for at least the NPC's read delay, and moving
        // away. The NPC's last move must also have been the fireball.
        boolean knocked = target.hurtTime > 0
                && r.airborne()
                && r.airTicks() >= ctx.skill().readDelay()
                && r.closing() < KNOCKED_AWAY
                && ctx.npc().npcBrain().lastMoveId().equals("fireball");
        // The knock-back rush applies only between 3.5 and 8 blocks.
        if (ctx.distance() >= KNOCKED_MIN && ctx.distance() <= KNOCKED_MAX && knocked) {
            return because("rush-closer", MELEE);
        }
        // The shield must have been held for at least the read delay before the bypass counts.
        if (ctx.distance() <= TURTLE_RANGE && r.seen() && r.shielded()
                && r.shieldTicks() >= ctx.skill().readDelay()) {
            return because("shield-bypass", TURTLE);
        }
        // The checks run in order: knock-back, then shield, then crowd. The crowd here needs only
        // 2 hostiles within 8 blocks.
        return ctx.hostilesNear(ctx.npc().position(), CROWD_RADIUS) >= 2 ? because("crowd", CROWD) : 0;
    }

    @Override
    protected void begin(NpcContext ctx) {
        cast = false;
    }

    @Override
    public NpcStep step(NpcContext ctx) {
        // HOLD footing matches backdraft, which keeps the NPC in place while it runs.
        return cast ? NpcStep.DONE : NpcStep.cast("backdraft", NpcFooting.HOLD);
    }

    @Override
    public void started(NpcContext ctx, NpcMove move) {
        cast = true;
    }

    @Override
    public boolean whileCooling() {
        return true;
    }

    @Override
    public int maxTicks() {
        return 12;
    }
}
