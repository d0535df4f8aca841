/*
 * Toggles a rideable stone mech. Activating while already piloting ends the ride. Otherwise it
 * checks for earth underfoot and for room for the mech's bounding box, then spawns the mech, seats
 * the player and hands control to StoneMechControl. Stamina cost, the active state, the per-tick
 * work and player cleanup all ask StoneMechControl whether this player pilots a mech, so its pilot
 * map is the state they share.
 */
package com.fensaro.awakened.content.earth;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * EARTH skill — STONE MECH: the ground under you heaves up into a stone giant and you climb in. While seated you steer
 * it ({@link StoneMechControl}); pressing again steps out and lets it crumble.
 */
public final class StoneMechAbility extends Ability {
    private static final float COST = 30F;
    private static final int UNLOCK = 15;

    public StoneMechAbility() {
        super("stone_mech", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public boolean requiresFootingWhenRealistic() {
        return true;
    }

    @Override
    public float staminaCost(ServerPlayer player) {
        // Stepping out is free.
        return StoneMechControl.mechOf(player) != null ? 0F : staminaCost();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        if (StoneMechControl.mechOf(player) != null) {
            StoneMechControl.end(player);
            return true;
        }
        // The ground check runs before any entity is created, so a failure leaves nothing to clean
        // up.
        if (!EarthMaterial.standingOnEarth(player)) {
            return fail(player, "ability.awakened.stone_mech.no_ground");
        }
        ServerLevel level = player.level();
        StoneMechEntity mech = new StoneMechEntity(AwakenedEntities.STONE_MECH.get(), level);
        mech.setPos(player.getX(), player.getY(), player.getZ());
        mech.setYRot(player.getYRot());
        mech.setYBodyRot(player.getYRot());
        // The collision test uses a mech that has not yet been added to the level, so when there
        // is no room nothing appears in the world.
        if (!level.noCollision(mech, mech.getBoundingBox())) {
            return fail(player, "ability.awakened.stone_mech.no_room");
        }
        // assemble stamps the current game time, which opens the assembly window: during it
        // StoneMechControl ignores actions and holds the mech still.
        mech.assemble();
        level.addFreshEntity(mech);
        // If seating fails, the mech that was just added is discarded at once instead of standing
        // empty until its unpiloted countdown crumbles it.
        if (!player.startRiding(mech, true, true)) {
            mech.discard();
            return fail(player, "ability.awakened.stone_mech.no_room");
        }
        // The pilot is registered only after riding succeeds, so mechOf reports a mech only once
        // the player has been seated in it.
        StoneMechControl.begin(player, mech);
        EarthFx.mechAssemble(level, mech.position());
        return true;
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return null;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        StoneMechControl.tick(player);
    }

    @Override
    public boolean isActive(ServerPlayer player) {
        return StoneMechControl.mechOf(player) != null || super.isActive(player);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // end returns at once for a player with no registered mech, so clearing a non-pilot only
        // runs the base cleanup.
        StoneMechControl.end(player);
        super.clearPlayer(player);
    }
}
