package com.fensaro.awakened.content.pyrokinetic.npc;

import com.fensaro.awakened.content.pyrokinetic.BackdraftEngine;
import com.fensaro.awakened.content.pyrokinetic.PyroBurningGround;
import com.fensaro.awakened.core.npc.NpcContext;
import com.fensaro.awakened.core.npc.NpcMove;
import com.fensaro.awakened.core.npc.PoweredNpc;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Backdraft for the NPC. It only ever lands around the caster, so the AI never aims it: it arms it when
 * several foes crowd close, or as a last stand against an adjacent foe at low health. Live fires nearby
 * raise the score. The {@link BackdraftEngine.Cast} lifecycle is driven from here ({@link #start}/
 * {@link #tick}/{@link #stop}), and the NPC holds its ground while it runs.
 */
final class BackdraftMove extends NpcMove {

    private static final int COOLDOWN = 700;
    /** How long the move runs once started. */
    private static final int CLIP_TICKS = 64;

    private static final double CROWD_RADIUS = 8.0;
    private static final int CROWD = 3;
    private static final float LAST_STAND_HEALTH = 0.35f;
    private static final double LAST_STAND_RANGE = 4.0;
    private static final float CROWD_SCORE = 2.6f;
    private static final float LAST_STAND_SCORE = 2.0f;
    private static final float FIRE_BONUS = 0.10f;
    private static final float FIRE_BONUS_CAP = 1.0f;
    private static final int FIRE_SCAN = 8;

    @Nullable private BackdraftEngine.Cast cast;
    private int age;

    BackdraftMove() {
        // The range band runs from 0 to CROWD_RADIUS, so the move has no minimum distance;
        // backdraft lands around the caster.
        super("backdraft", 10, 0, CROWD_RADIUS, COOLDOWN);
    }

    @Override public float staminaCost() { return 35; }
    @Override public String balanceKey() { return BackdraftEngine.BALANCE_KEY; }
    @Override public boolean needsLineOfSight() { return false; }

    @Override
    public boolean canStart(NpcContext ctx) {
        return BackdraftEngine.hasAir(ctx.caster());
    }

    @Override
    public boolean committed() {
        return true;
    }

    @Override
    public boolean usable(NpcContext ctx) {
        return ctx.target() != null && ctx.distance() <= CROWD_RADIUS;
    }

    @Override
    public double footworkWhileRunning() {
        // hold ground while the move runs
        return 0.0;
    }

    @Override
    public float score(NpcContext ctx) {
        LivingEntity target = ctx.target();
        if (target == null) return 0;
        PoweredNpc npc = ctx.npc();

        float base;
        // The crowd check comes first, so three or more hostiles score 2.6 even at full health.
        // The last stand counts only when there is no crowd and the adjacent foe is within 4
        // blocks.
        if (ctx.hostilesNear(npc.position(), CROWD_RADIUS) >= CROWD) {
            base = CROWD_SCORE;                                // a crowd close by
        } else if (ctx.healthFraction() < LAST_STAND_HEALTH && ctx.distance() <= LAST_STAND_RANGE) {
            base = LAST_STAND_SCORE;                           // the last stand
        } else {
            return 0;
        }
        // The fire bonus is 0.10 per fire, capped at 1.0. For example, 4 fires add 0.4, and 12
        // fires are capped at 1.0, so a crowd scores at most 3.6.
        return base + Math.min(FIRE_BONUS_CAP, FIRE_BONUS * fires(npc));
    }

    @Override
    public void start(NpcContext ctx) {
        cast = BackdraftEngine.begin(ctx.caster());
        age = 0;
        ctx.npc().showClip(PyroNpcKit.BACKDRAFT);
    }

    @Override
    public boolean tick(NpcContext ctx) {
        // Age keeps counting after the engine ends the cast, so the move always runs the full 64
        // ticks and the NPC holds its ground for the whole clip.
        age++;
        BackdraftEngine.Cast c = cast;
        if (c != null) {
            if (BackdraftEngine.tick(ctx.caster(), c)) {
                c.takeBlast();
            } else {
                // Clearing the cast stops later ticks from calling the engine again.
                cast = null;                                   // the engine ended the cast
            }
        }
        return age < CLIP_TICKS;
    }

    @Override
    public void stop(NpcContext ctx, boolean interrupted) {
        // The cast is dropped on every stop, interrupted or not, so a new start always begins a
        // fresh cast.
        cast = null;
        super.stop(ctx, interrupted);
    }

    /** Live fires around the NPC: fire blocks in the scan box, burning entities nearby, and burning-ground
     *  patches. */
    private static int fires(PoweredNpc npc) {
        // The cast assumes this only runs on the server side.
        ServerLevel level = (ServerLevel) npc.level();
        Vec3 center = npc.position();
        BlockPos base = npc.blockPosition();
        int count = 0;
        // The box spans 17 × 9 × 17 = 2601 block lookups on every call, around the NPC's block
        // position.
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-FIRE_SCAN, -4, -FIRE_SCAN),
                base.offset(FIRE_SCAN, 4, FIRE_SCAN))) {
            if (level.getBlockState(pos).is(BlockTags.FIRE)) count++;
        }
        // Any burning living entity other than the NPC counts, friend or foe.
        count += level.getEntitiesOfClass(LivingEntity.class, npc.getBoundingBox().inflate(CROWD_RADIUS),
                e -> e != npc && e.isOnFire()).size();
        count += PyroBurningGround.patchesNear(level, center, CROWD_RADIUS);
        return count;
    }
}
