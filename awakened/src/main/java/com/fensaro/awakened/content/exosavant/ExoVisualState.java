package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.ExoVisual;
import com.fensaro.awakened.core.data.PowerData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Builds the suit's synced {@link ExoVisual} from the server state and writes it only when it
 * changed, so the attachment sync goes out on change rather than every tick.
 */
public final class ExoVisualState {
    private ExoVisualState() {}

    public static void sync(ServerPlayer player, PowerData data) {
        boolean suited = ExoSuit.isSuited(player);
        int mask = ExoLoadout.builtMask(player);
        boolean visorOpen = ExoVisor.open(data);
        boolean armed = Failsafe.armed(player, data);
        List<Integer> tagged = ExoTags.taggedIds(player);
        // A closed helmet outlines the tagged foes through walls.
        boolean reveals = suited && !visorOpen && (mask & ExoPiece.HELMET.bit()) != 0;
        ExoVisual next = new ExoVisual(
                suited,
                ExoFlight.flying(player),
                ExoFlight.jet(player),
                ExoFlight.afterburning(player),
                armed,
                armed && Failsafe.ready(player),
                ExoAnalysis.analyzing(player),
                (mask & ExoPiece.CHIP.bit()) != 0,
                mask,
                ExoDeploy.barraging(player),
                ExoDeploy.handCannonDeploying(player),
                visorOpen,
                ExoFlight.speed(player),
                ExoFlight.boostCd(player),
                ExoFlight.brakeLevel(player),
                tagged,
                reveals ? tagged : List.of());
        if (!next.equals(player.getData(AwakenedAttachments.EXO_VISUAL))) {
            player.setData(AwakenedAttachments.EXO_VISUAL, next);
        }
    }

    /** Back to the stowed look. */
    public static void clear(ServerPlayer player) {
        player.setData(AwakenedAttachments.EXO_VISUAL, ExoVisual.STOWED);
    }
}
