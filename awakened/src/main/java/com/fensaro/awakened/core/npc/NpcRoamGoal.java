package com.fensaro.awakened.core.npc;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Idle: how an NPC behaves while it has nobody to fight.
 *
 * <p>A roamer picks a destination, walks to it, stops, and looks at whatever
 * its kit finds interesting. Every so often it performs its kit's idle
 * flourish. If its kit avoids water, it heads for dry land whenever wet.</p>
 */
public final class NpcRoamGoal extends Goal {
    /** Minimum horizontal distance of a walk. */
    private static final int WALK_MIN = 16;
    private static final int WALK_REACH = 32;
    private static final int WALK_VERTICAL = 10;

    private static final int CANDIDATES = 10;
    /** Higher destinations score better. */
    private static final double HEIGHT_PULL = 0.35;
    private static final double PATH_PULL = 1.5;
    private static final double JITTER = 2;

    private static final double PACE = 0.8;
    private static final double WATER_PACE = 1.25;
    private static final int WALK_TIMEOUT = 600;

    /** Standing around between walks: three to ten seconds. */
    private static final int PAUSE_MIN = 60;
    private static final int PAUSE_SPAN = 140;
    private static final int RETRY_TICKS = 40;

    private static final int FLOURISH_MIN = 100;
    private static final int FLOURISH_SPAN = 100;

    private static final int WATER_REPATH = 20;
    private static final int WATER_REACH = 12;

    private final PoweredNpc npc;

    private boolean walking;
    private int walkUntil;
    private int pauseUntil;
    private int flourishAt;
    private int waterRepathAt;
    @Nullable
    private Vec3 interest;
    @Nullable
    private Vec3 land;

    public NpcRoamGoal(PoweredNpc npc) {
        this.npc = npc;
        // Only MOVE is claimed, so goals that need other flags can run alongside this one.
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return npc.getTarget() == null;
    }

    @Override
    public boolean canContinueToUse() {
        return npc.getTarget() == null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        walking = false;
        interest = null;
        // The first pause is 20 to 59 ticks before the first walk.
        pauseUntil = npc.tickCount + 20 + npc.getRandom().nextInt(40);
        flourishAt = npc.tickCount + FLOURISH_MIN + npc.getRandom().nextInt(FLOURISH_SPAN);
    }

    @Override
    public void stop() {
        npc.getNavigation().stop();
        walking = false;
    }

    @Override
    public void tick() {
        int now = npc.tickCount;

        if (now >= flourishAt) {
            // Flourishes repeat every 100 to 199 ticks, whether the NPC is walking or paused.
            flourishAt = now + FLOURISH_MIN + npc.getRandom().nextInt(FLOURISH_SPAN);
            npc.kit().idleFlourish(npc.caster());
        }

        // Kits that avoid water head for the nearest dry land, re-picking it periodically.
        if (npc.kit().avoidsWater() && NpcNav.wet(npc)) {
            if (now >= waterRepathAt) {
                // Dry land is searched for at most once every 20 ticks. The last pick is kept in
                // between, and a null pick means no wading until the next search.
                waterRepathAt = now + WATER_REPATH;
                land = NpcNav.dryLand(npc, WATER_REACH);
            }
            if (land != null) {
                NpcFootwork.wadeTo(npc, land, WATER_PACE);
            }
            // The pause ends now, so once on land the NPC picks a fresh destination right away.
            walking = false;
            pauseUntil = now;
            return;
        }

        if (walking) {
            // A walk ends when navigation finishes or after 600 ticks, whichever comes first.
            if (npc.getNavigation().isDone() || now >= walkUntil) {
                walking = false;
                // The pause after a walk lasts 60 to 199 ticks.
                pauseUntil = now + PAUSE_MIN + npc.getRandom().nextInt(PAUSE_SPAN);
                interest = npc.kit().pointOfInterest(npc.caster());
            }
            return;
        }

        // Standing still: look at the point of interest until the pause is over.
        if (interest != null) {
            npc.getLookControl().setLookAt(interest.x, interest.y, interest.z);
        }
        if (now < pauseUntil) {
            return;
        }

        Vec3 dest = pickDestination();
        if (dest == null) {
            pauseUntil = now + RETRY_TICKS;
            return;
        }
        interest = null;
        walking = npc.getNavigation().moveTo(dest.x, dest.y, dest.z, PACE);
        walkUntil = now + WALK_TIMEOUT;
        // moveTo returns false when no path was found, so the goal waits 40 ticks before trying
        // again.
        if (!walking) {
            pauseUntil = now + RETRY_TICKS;
        }
    }

    @Nullable
    private Vec3 pickDestination() {
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < CANDIDATES; i++) {
            Vec3 c = LandRandomPos.getPos(npc, WALK_REACH, WALK_VERTICAL);
            // Candidates under 16 blocks away horizontally are dropped. If all ten fail, the
            // result is null.
            if (c == null || NpcNav.flat(npc.position(), c) < WALK_MIN) {
                continue;
            }
            // For example, a spot 4 blocks higher gets 1.4 plus 0 to 2 of jitter, and standing on
            // a dirt path adds 1.5. Spots lower than the NPC score negative before jitter.
            double score = (c.y - npc.getY()) * HEIGHT_PULL + npc.getRandom().nextDouble() * JITTER;
            if (npc.level().getBlockState(BlockPos.containing(c).below()).is(Blocks.DIRT_PATH)) {
                score += PATH_PULL;
            }
            if (score > bestScore) {
                bestScore = score;
                best = c;
            }
        }
        return best;
    }
}
