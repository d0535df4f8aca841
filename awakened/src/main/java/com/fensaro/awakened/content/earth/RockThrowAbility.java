package com.fensaro.awakened.content.earth;

import com.fensaro.awakened.core.net.AbilityActionPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/**
 * EARTH skill — ROCK THROW: tear a rock of the ground underfoot and park it in the air beside you; punching a parked
 * rock (the secondary action, claimed on the client when one is in reach ahead) hurls it along your look. The rock's
 * material sets its damage, splash, speed and side effects ({@link EarthMaterial}).
 */
public final class RockThrowAbility extends Ability {
    private static final float COST = 6F;
    /** Parked rocks one player may keep at once. */
    private static final int MAX_PARKED = 3;
    private static final float ROCK_SIZE = 0.8F;
    /** Reach for punching a parked rock. */
    private static final double PUNCH_DIST = 4.0;

    public RockThrowAbility() {
        super("rock_throw", COST, 0);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override
    public boolean requiresFootingWhenRealistic() {
        return true;
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return null;
    }

    /** Raises a rock beside the player. */
    @Override
    public boolean activate(ServerPlayer player) {
        if (!EarthMaterial.standingOnEarth(player)) {
            return fail(player, "ability.awakened.rock_throw.no_ground");
        }
        int n = parked(player).size();
        if (n >= MAX_PARKED) {
            return fail(player, "ability.awakened.rock_throw.full");
        }
        EarthMaterial mat = EarthMaterial.under(player);
        Vec3 look = player.getLookAngle().multiply(1.0, 0.0, 1.0).normalize();
        Vec3 right = new Vec3(-look.z, 0.0, look.x);
        // Further rocks park to alternating sides, so they don't stack: 0, left, right.
        double side = (n % 2 == 0 ? 1 : -1) * ((n + 1) / 2) * 0.9;
        Vec3 at = player.position().add(look.scale(1.4)).add(right.scale(side)).add(0.0, player.getBbHeight() * 0.7, 0.0);
        HoverRockEntity.spawn(player.level(), player, at, mat, ROCK_SIZE);
        EarthFx.rockThrow(player.level(), at, mat);
        return true;
    }

    /** Action 0: punch the nearest parked rock in reach along the look. */
    @Override
    public void onSecondaryAction(ServerPlayer player, int action) {
        if (action != AbilityActionPayload.FLING) {
            return;
        }
        Vec3 eye = player.getEyePosition();
        HoverRockEntity rock = parked(player).stream()
                .filter(r -> r.position().distanceTo(eye) <= PUNCH_DIST)
                .min(Comparator.comparingDouble(r -> r.position().distanceToSqr(eye)))
                .orElse(null);
        if (rock == null) {
            return;
        }
        // The rock's block tells its material back.
        EarthMaterial mat = EarthMaterial.of(BuiltInRegistries.BLOCK.byId(rock.blockId()).defaultBlockState(), rock.level());
        rock.launch(player.getLookAngle().scale(mat.launchSpeed()),
                MasteryScaling.scaledDamage(mat.damage(), player, balanceKey()));
        EarthFx.rockThrow(player.level(), rock.position(), mat);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    /** The player's rocks still hanging nearby. */
    private static List<HoverRockEntity> parked(ServerPlayer player) {
        return player.level().getEntitiesOfClass(HoverRockEntity.class, player.getBoundingBox().inflate(8.0),
                r -> !r.launched() && player.getUUID().equals(r.ownerId()));
    }
}
