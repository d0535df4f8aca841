package com.fensaro.awakened.mixin;

import com.fensaro.awakened.content.scaler.GripAnchorEntity;
import com.fensaro.awakened.core.BodyPinState;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

/** Stops a pinned or gripped player from being pushed or pushing others. Only the mutual push-apart is cancelled. Runs on both sides: BodyPinState is keyed by entity id on the client and by uuid on the server. */
@Mixin(Player.class)
public abstract class PinnedBodyMixin extends LivingEntity {

    /**
     * This constructor exists only to satisfy the LivingEntity superclass; the mixin is never
     * constructed.
     */
    protected PinnedBodyMixin(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isPushable() {
        // With false here, other entities cannot push this player.
        return !awakened$pinned() && !awakened$gripped() && super.isPushable();
    }

    @Override
    protected void pushEntities() {
        // Skipping the vanilla push stops this player from shoving others. Together with
        // isPushable, this cancels the push in both directions.
        if (!awakened$pinned() && !awakened$gripped()) {
            super.pushEntities();
        }
    }

    /** A gripped body rides a grip anchor. */
    private boolean awakened$gripped() {
        return getVehicle() instanceof GripAnchorEntity;
    }

    /** True when this body is currently pinned, by this side's kind of bookkeeping. */
    private boolean awakened$pinned() {
        // The side must be checked first, because each side keeps its own pin bookkeeping under a
        // different key.
        return level().isClientSide()
                ? BodyPinState.clientPinned(getId())
                : BodyPinState.serverPinned(getUUID());
    }
}
