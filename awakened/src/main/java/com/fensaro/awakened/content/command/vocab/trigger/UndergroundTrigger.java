package com.fensaro.awakened.content.command.vocab.trigger;

import com.fensaro.awakened.content.command.vocab.Trigger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** True when no sky is visible above the caster's eyes, looking past any fluid overhead. */
public final class UndergroundTrigger implements Trigger {
    /**
     * Caps the upward fluid climb at 64 blocks, bounding the block reads per check.
     */
    private static final int MAX_FLUID_CLIMB = 64;

    @Override public String id() { return "underground"; }
    @Override public int unlockLevel() { return 2; }

    @Override public boolean live(ServerPlayer caster) {
        return underground(caster);
    }

    @Override public boolean liveOnClient(Player caster) {
        return underground(caster);
    }

    private static boolean underground(Player caster) {
        Level level = caster.level();
        BlockPos.MutableBlockPos ceiling = BlockPos.containing(caster.getEyePosition()).mutable();
        // Climb out of any fluid so a swimmer near the surface sees the sky.
        for (int climbed = 0; climbed < MAX_FLUID_CLIMB
            && !level.getFluidState(ceiling).isEmpty(); climbed++) {
            ceiling.move(0, 1, 0);
        }
        // The sky test runs from the first non-fluid block above the eyes, or from 64 blocks up if
        // the fluid goes higher.
        return !level.canSeeSky(ceiling);
    }
}
