/*
 * Event handlers that cancel or adjust vanilla actions around void fields. Two signals drive them:
 * the held flag on a body, which VoidControl sets while pinning and clears at the crack, and the
 * zones registered in VoidZones, which last until a field clears. The held flag blocks a player's
 * blocks, items, interactions and attacks anywhere. A zone protects its blocks from change and its
 * bodies from suffocation and listed environmental damage. onDamaged also links hits back to
 * VoidControl for mastery.
 */
package com.fensaro.awakened.content.limitless.domain;

import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.voidview.VoidZones;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * The Infinite Void's rules: held players cannot use blocks, items or attacks; blocks inside a
 * void zone cannot be changed; bodies inside a zone breathe and take no environmental harm.
 */
@EventBusSubscriber(modid = "awakened")
public final class VoidRules {

    /** Environmental damage refused to bodies inside a void zone. */
    private static final List<ResourceKey<DamageType>> WORLD_HARM = List.of(
            DamageTypes.IN_WALL,
            DamageTypes.IN_FIRE, DamageTypes.ON_FIRE, DamageTypes.LAVA, DamageTypes.HOT_FLOOR,
            DamageTypes.CACTUS, DamageTypes.SWEET_BERRY_BUSH, DamageTypes.FREEZE,
            DamageTypes.DROWN, DamageTypes.LIGHTNING_BOLT, DamageTypes.FALL,
            DamageTypes.FLY_INTO_WALL, DamageTypes.STALAGMITE,
            DamageTypes.FALLING_BLOCK, DamageTypes.FALLING_ANVIL, DamageTypes.FALLING_STALACTITE,
            DamageTypes.CRAMMING);

    private VoidRules() {
    }

    /** Refused if the player is held, or if a zone contains the player or the block. */
    private static boolean blockRefused(final Player body, final BlockPos pos) {
        final Level level = body.level();
        // A held player is refused anywhere. Otherwise zones are checked only when this level has
        // any, and refusal applies if either the player or the block is inside one. A player
        // outside a zone aiming at a block inside it is therefore still refused.
        return VoidBody.of(body).held()
                || VoidZones.any(level) && (VoidZones.inside(body) || VoidZones.inside(level, pos));
    }

    private static <E extends ICancellableEvent> void refuse(final E event, final boolean is) {
        // Only ever cancels, never uncancels, so a cancellation made by another handler stands.
        if (is) {
            event.setCanceled(true);
        }
    }

    // ---- Blocks -----------------------------------------------------------

    @SubscribeEvent
    public static void onLeftClickBlock(final PlayerInteractEvent.LeftClickBlock event) {
        refuse(event, blockRefused(event.getEntity(), event.getPos()));
    }

    @SubscribeEvent
    public static void onRightClickBlock(final PlayerInteractEvent.RightClickBlock event) {
        refuse(event, blockRefused(event.getEntity(), event.getPos()));
    }

    @SubscribeEvent
    public static void onBreak(final BlockEvent.BreakEvent event) {
        refuse(event, blockRefused(event.getPlayer(), event.getPos()));
    }

    @SubscribeEvent
    public static void onPlace(final BlockEvent.EntityPlaceEvent event) {
        // For a player placer, the player's held flag and position count as well; other placers
        // are judged by the block alone.
        if (event.getEntity() instanceof final Player player) {
            refuse(event, blockRefused(player, event.getPos()));
        } else if (event.getLevel() instanceof final Level level) {
            // Placements by anything else are refused only inside a zone.
            refuse(event, VoidZones.inside(level, event.getPos()));
        }
    }

    /** Mining is refused from the first hit, not just when the block would break. */
    @SubscribeEvent
    public static void onBreakSpeed(final PlayerEvent.BreakSpeed event) {
        final var where = event.getPosition();
        // Without a position the event is left alone.
        if (where.isPresent()) {
            refuse(event, blockRefused(event.getEntity(), where.get()));
        }
    }

    // ---- Actions ----------------------------------------------------------

    /** A held player cannot use items. */
    @SubscribeEvent
    public static void onRightClickItem(final PlayerInteractEvent.RightClickItem event) {
        // Item use depends only on the held flag; zones play no part here.
        refuse(event, VoidBody.of(event.getEntity()).held());
    }

    @SubscribeEvent
    public static void onEntityInteract(final PlayerInteractEvent.EntityInteract event) {
        refuse(event, VoidBody.of(event.getEntity()).held());
    }

    @SubscribeEvent
    public static void onEntityInteractSpecific(final PlayerInteractEvent.EntityInteractSpecific event) {
        refuse(event, VoidBody.of(event.getEntity()).held());
    }

    /** A held player cannot attack. */
    @SubscribeEvent
    public static void onAttack(final AttackEntityEvent event) {
        refuse(event, VoidBody.of(event.getEntity()).held());
    }

    // ---- Projectiles ------------------------------------------------------

    /** A projectile hitting a block inside a zone does not land. */
    @SubscribeEvent
    public static void onProjectileImpact(final ProjectileImpactEvent event) {
        final HitResult hit = event.getRayTraceResult();
        // Only block hits are affected; a projectile striking an entity inside a zone lands
        // normally.
        if (hit instanceof final BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            final Entity shot = event.getProjectile();
            refuse(event, VoidZones.inside(shot.level(), block.getBlockPos()));
        }
    }

    // ---- Environment ------------------------------------------------------

    /** Bodies inside a zone can always breathe. */
    @SubscribeEvent
    public static void onBreathe(final LivingBreatheEvent event) {
        // Only ever grants breath; outside a zone the event is left unchanged.
        if (VoidZones.inside(event.getEntity())) {
            event.setCanBreathe(true);
        }
    }

    /** Lightning does not strike bodies inside a zone. */
    @SubscribeEvent
    public static void onLightning(final EntityStruckByLightningEvent event) {
        refuse(event, VoidZones.inside(event.getEntity()));
    }

    /** Environmental damage to a body inside a zone is cancelled before it is applied. */
    @SubscribeEvent
    public static void onIncomingDamage(final LivingIncomingDamageEvent event) {
        final LivingEntity victim = event.getEntity();
        // The cheap any-zone check runs before the per-body zone test.
        if (!VoidZones.any(victim.level()) || !VoidZones.inside(victim)) {
            return;
        }
        final DamageSource source = event.getSource();
        // The first listed type that matches cancels the damage; other types, such as attacks,
        // pass.
        for (final ResourceKey<DamageType> damage : WORLD_HARM) {
            if (source.is(damage)) {
                event.setCanceled(true);
                return;
            }
        }
    }

    /**
     * Damage that landed inside a zone shows sparks, and a hit by a caster on a body their field
     * caught awards mastery.
     */
    @SubscribeEvent
    public static void onDamaged(final LivingDamageEvent.Post event) {
        final LivingEntity victim = event.getEntity();
        // Skips hits that dealt no damage after reduction, and any event on a client-side level.
        if (event.getNewDamage() <= 0.0f || !(victim.level() instanceof final ServerLevel level)
                || !VoidZones.any(level) || !VoidZones.inside(victim)) {
            return;
        }
        // Sparks appear at 60% of the victim's height, above the body's midpoint.
        VoidFx.hitSparks(level, victim.position().add(0.0, victim.getBbHeight() * 0.6, 0.0));
        // Mastery is awarded only when the attacker's uncracked field caught this victim as a mob
        // or foe; allies and non-foe players earn none.
        if (event.getSource().getEntity() instanceof final ServerPlayer caster
                && VoidControl.caughtBy(caster, victim)) {
            MasterySystem.award(caster, MasteryReason.HIT, victim);
        }
    }
}
