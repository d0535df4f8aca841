/*
 * A press-and-hold ability that moves the full-release level up, or down when the player was
 * sneaking at press time. A short press changes the level by one step. Holding for JUMP_TICKS
 * jumps straight to the maximum (going up) or to zero (going down). activate records a Press for
 * the player. serverTick counts held ticks and performs the jump on the tenth tick, marking the
 * press spent so the later onRelease does nothing. Releasing before that performs a single step
 * instead. All level changes and their costs go through FullReleaseState.
 */
package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class FullReleaseAbility extends Ability {

    public static final String ID = "full_release";

    private static final int UNLOCK = 9;

    private static final int JUMP_TICKS = 10;

    private static final String STEP_CLIP = "full_release_step";

    /**
     * Holds one pending press per player. It is created in activate and removed in onRelease.
     */
    private final Map<UUID, Press> presses = playerState();

    public FullReleaseAbility() {
        super(ID, 0f, UNLOCK);
    }

    @Override
    public String activationAnimation(ServerPlayer player) {

        // No clip is returned here; STEP_CLIP is played from move, and only after the level
        // actually changes.
        return null;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // The sneak state is captured at press time, so sneaking or standing up mid-hold does not
        // change the direction.
        presses.put(player.getUUID(), new Press(player.isShiftKeyDown()));
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Press p = presses.get(player.getUUID());
        if (p == null || p.spent) return;
        // The counter starts at 0 and is pre-incremented, so the jump fires on the tenth server
        // tick of the hold.
        if (++p.ticks >= JUMP_TICKS) {
            p.spent = true;
            move(player, p.down, true);
        }
    }

    @Override
    public void onRelease(ServerPlayer player) {
        // Removing the press ends it even when it is already spent, so the next activation always
        // starts fresh.
        Press p = presses.remove(player.getUUID());
        if (p == null || p.spent) return;
        move(player, p.down, false);
    }

    private void move(ServerPlayer player, boolean down, boolean jump) {
        PowerData d = PowerService.data(player);
        int level = FullReleaseState.level(d);
        if (down) {
            if (level <= 0) {

                failSilently(player);
                return;
            }
            // Lowering never costs anything. A jump goes straight to 0, while a step goes to level
            // minus one.
            FullReleaseState.set(player, d, jump ? 0 : level - 1);

            PowerService.playAnimation(player, STEP_CLIP);
        } else {
            if (level >= FullReleaseState.MAX_LEVEL) {
                fail(player, "awakened.kinetic_charger.release_full");
                return;
            }
            // set returns false when the bank cannot pay for even one level. An upward jump that
            // can pay for only some levels still succeeds, stopping partway.
            if (!FullReleaseState.set(player, d, jump ? FullReleaseState.MAX_LEVEL : level + 1)) {
                fail(player, "awakened.kinetic_charger.no_charge");
                return;
            }
            PowerService.playAnimation(player, STEP_CLIP);
        }
    }

    @Override
    public String trayLabel(int resourceTier) {
        // Example: resource tier 3 gives the label "30%".
        return (resourceTier * FullReleaseState.STEP_PERCENT) + "%";
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Resets the release attribute modifiers to zero amounts before the base class clears its
        // per-player state.
        FullReleaseState.clear(player);
        super.clearPlayer(player);
    }

    private static final class Press {
        private final boolean down;
        private int ticks;
        private boolean spent;

        private Press(boolean down) {
            this.down = down;
        }
    }
}
