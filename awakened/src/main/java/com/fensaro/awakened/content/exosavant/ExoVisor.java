package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** The helmet's visor: open shows the face, closed runs the helmet HUD and reveals tagged foes. */
public final class ExoVisor {
    private ExoVisor() {}

    private static final String K_OPEN = "exo_visor_open";

    public static boolean open(PowerData data) {
        return data.var(K_OPEN, 0f) > 0.5f;
    }

    /** Opens or closes the visor; needs the suit deployed with the helmet built. */
    public static void toggle(ServerPlayer player) {
        if (!ExoSuit.isSuited(player) || !ExoLoadout.hasPiece(player, ExoPiece.HELMET)) {
            ExoLoadout.refuse(player, "awakened.exo_wheel.need_helmet");
            return;
        }
        PowerData data = PowerService.data(player);
        boolean open = !open(data);
        data.setVar(K_OPEN, open ? 1f : 0f);
        Fx.sound(player.level(), player.position(), SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.PLAYERS, 0.7f,
                open ? 1.3f : 1.0f);
        ExoVisualState.sync(player, data);
        PowerService.sync(player);
    }
}
