/*
 * Draws the red technique's effect on the client in two stages through one shared RedShove: a
 * windup at each casting player's hand, then the fired RedBlastEntity. drawShot records each shot
 * with the handover, and drawCasts asks the handover whether a finished windup must keep drawing
 * until its shot appears. Ages are in ticks on one timeline. The windup is clamped to 0 to 13.999,
 * and the shot starts at 14 and grows from there. begin clears the record each frame, so an
 * arrival only affects drawCasts calls later in that same frame.
 */
package com.fensaro.awakened.client.limitless;

import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.red.RedCue;
import com.fensaro.awakened.client.render.limitless.red.RedShove;
import com.fensaro.awakened.content.limitless.LimitlessCast;
import com.fensaro.awakened.content.limitless.LimitlessHands;
import com.fensaro.awakened.content.limitless.red.RedBlastEntity;
import com.fensaro.awakened.core.AimUtil;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Plumbing into {@link RedShove}: the windup drawn at each casting player's hand,
 * and the shot once it has been fired.
 *
 * <p>{@link #begin} clears the handover at the top of every frame. A gather is drawn
 * with its age held just short of the shot's starting age, and a shot picks up from
 * there, so the two read as one continuous effect.
 */
final class RedFxClient {

    /**
     * The cue and age passed on each call choose what is drawn, so this one instance serves every
     * windup and every shot.
     */
    private static final RedShove LOOK = new RedShove();

    /** The windup's age is held just below the age a shot starts at. */
    private static final float GATHER_END = 13.999F;

    /**
     * Tracks which casts have had their shot arrive, so a finished windup keeps
     * drawing until its shot is seen.
     */
    private static final CastHandover HANDOVER = new CastHandover();

    private RedFxClient() {}

    /** Clears the handover, once, at the top of the frame. */
    static void begin() {
        HANDOVER.clear();
    }

    static void drawShot(LimitlessFrame f, RedBlastEntity shot) {
        // This is recorded before drawing, so a drawCasts call later in the frame sees this
        // caster's shot as arrived.
        HANDOVER.arrived(shot.casterId(), shot.fireTick());
        // The age is clamped at 14, so a shot sampled before its fire tick never drops back into
        // the windup's range. For example, 2.5 ticks after firing the age is 16.5.
        float age = 14F + Math.max(0F, f.since(shot.fireTick()));
        LOOK.draw(f, shot(shot), age);
    }

    /**
     * Draws every casting player's own windup, and holds a finished one while the
     * handover is still waiting on its shot. Nothing casting and nothing pending
     * keeps this silent.
     */
    static void drawCasts(LimitlessFrame f) {
        for (Player p : f.level.players()) {
            LimitlessCast cast = LimitlessCast.of(p, LimitlessCast.RED);
            if (!cast.live() && !HANDOVER.waiting(f, p, cast)) continue;
            // For example, 5 ticks into the cast the age is 5. At 20 ticks it is held at 13.999,
            // so a windup waiting on its shot freezes on its last frame.
            float age = Math.min(Math.max(0F, f.since(cast.start())), GATHER_END);
            LOOK.draw(f, gather(p, cast, f.partialTick), age);
        }
    }

    /** Ticks the shot's look with its age counted from the end of the windup. */
    static void tickShot(ClientLevel level, RedBlastEntity shot) {
        // This counts whole game ticks, so ticking sees ages 14, 15, 16 and so on, while drawShot
        // sees fractional ages between them.
        LOOK.tick(level, shot(shot), 14 + (int) Math.max(0L, level.getGameTime() - shot.fireTick()));
    }

    /**
     * A live windup at the player's hand, aimed along their view. The seed comes from
     * the player's id and the cast's start, so every screen draws the same cast.
     */
    private static RedCue gather(Player p, LimitlessCast cast, float pt) {
        float yaw = p.getViewYRot(pt), pitch = p.getViewXRot(pt);
        boolean fp = LimitlessArms.firstPerson(p);
        // The tip and aim are computed once here, so the cue below returns fixed values for this
        // frame.
        var tip = LimitlessHands.redTip(p.getEyePosition(pt), yaw, LimitlessArms.armPitch(p, pt, fp), fp);
        var fwd = AimUtil.direction(yaw, pitch);
        long seed = LimitlessCast.seed(p.getId(), cast.start());
        return new RedCue() {
            public net.minecraft.world.phys.Vec3 fireFrom() { return tip; }
            public net.minecraft.world.phys.Vec3 fwd() { return fwd; }
            // A gather has no burst and no hit yet.
            public net.minecraft.world.phys.Vec3 burst() { return null; }
            public int hitTick() { return -1; }
            // The floor is a fixed offset below the tip rather than a value read from the world.
            public double floorY() { return tip.y - 1.35; }
            public long seed() { return seed; }
        };
    }

    /**
     * Each accessor reads the entity at call time, so the cue follows the shot's current values.
     */
    private static RedCue shot(RedBlastEntity shot) {
        return new RedCue() {
            public net.minecraft.world.phys.Vec3 fireFrom() { return shot.from(); }
            public net.minecraft.world.phys.Vec3 fwd() { return shot.fwd(); }
            public net.minecraft.world.phys.Vec3 burst() { return shot.burst(); }
            public int hitTick() { return shot.hitAge(); }
            public double floorY() { return shot.floorY(); }
            public long seed() { return shot.seed(); }
        };
    }
}
