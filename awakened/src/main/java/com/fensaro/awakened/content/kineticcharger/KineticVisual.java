package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.data.AwakenedAttachments;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The Kinetic Charger's per-player presentation state, kept as an attached value
 * ({@link AwakenedAttachments#KINETIC_VISUAL}) with a stream codec so it can be synced.
 */
public record KineticVisual(boolean stomping) {

    /**
     * The not-stomping value.
     */
    public static final KineticVisual NONE = new KineticVisual(false);
    public static final int STYLE_CHARGED = 1;

    /**
     * Only the one boolean goes over the wire, so any new record field must also be added to this
     * codec or it will not sync.
     */
    public static final StreamCodec<ByteBuf, KineticVisual> STREAM_CODEC =
            ByteBufCodecs.BOOL.map(KineticVisual::new, KineticVisual::stomping);

    public static KineticVisual of(Entity entity) {
        return entity.getData(AwakenedAttachments.KINETIC_VISUAL);
    }

    /** Flips the flag only on change, so an unchanged stance writes nothing. */
    static void setStomping(ServerPlayer player, boolean stomping) {
        if (of(player).stomping() != stomping) {
            player.setData(AwakenedAttachments.KINETIC_VISUAL, new KineticVisual(stomping));
        }
    }
}
