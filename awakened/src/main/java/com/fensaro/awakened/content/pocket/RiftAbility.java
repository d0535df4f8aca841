package com.fensaro.awakened.content.pocket;

import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <em>Rift</em>, used three ways off one ability:
 * <ul>
 *   <li><b>Portal:</b> a gate opens ahead of you; stepping in takes you into
 *       the rift, or back home when opened from inside. Other entities that
 *       step in are sent along.</li>
 *   <li><b>Swallow:</b> an aimed foe close by is swallowed into the rift;
 *       from inside, an aimed foe is evicted back out.</li>
 *   <li><b>Stash:</b> crouch-activate from anywhere to open the rift stash
 *       as a chest.</li>
 * </ul>
 */
public final class RiftAbility extends Ability {

    /** Base cost passed to the ability. */
    private static final float ENTER_COST = 12f;
    /** Cost of activating while inside the rift. */
    private static final float RETURN_COST = 8f;
    /** Share of the maximum stamina a swallow costs. */
    private static final float ENTITY_COST_FRACTION = 0.5f;
    private static final int UNLOCK = 0;
    private static final double ENTITY_RANGE = 22;
    private static final double SEND_RANGE = 5.5;
    private static final int PORTAL_TICKS = 120;
    /** Remaining gate time once the caster has passed through. */
    private static final int FOLLOW_TICKS = 40;
    private static final double PORTAL_FORWARD = 2.0;
    private static final double PORTAL_HALF_WIDTH = 1.0;
    private static final double PORTAL_HEIGHT = 3.0;
    /** Radius of the gate visual. */
    private static final double PORTAL_RADIUS = 1.1;

    private final Map<UUID, RiftPortal> portals = playerState();
    private final Map<UUID, PendingSwallow> swallows = playerState();

    public RiftAbility() {
        super("rift", ENTER_COST, UNLOCK);
    }

    /**
     * Branches follow the same order as activate(): stash, in-rift, swallow within SEND_RANGE,
     * then portal. The price therefore matches the action taken.
     */
    @Override
    public float staminaCost(ServerPlayer player) {
        if (player.isShiftKeyDown()) {
            return 0f;     // opening the stash is free
        }
        if (RiftSpace.isInRift(player)) {
            return RETURN_COST;
        }
        // Uses SEND_RANGE, the outside swallow range. Inside the rift the RETURN_COST branch above
        // applies, even to an eviction at ENTITY_RANGE.
        if (swallowTarget(player, SEND_RANGE) != null) {
            return StaminaSystem.baseMax() * ENTITY_COST_FRACTION;
        }
        // Opening a portal from outside costs the full base stamina maximum.
        return StaminaSystem.baseMax();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        ServerLevel level = player.level();
        if (player.isShiftKeyDown()) {
            openStash(player, level);
            return true;
        }
        if (RiftSpace.isInRift(player)) {
            // Inside the rift: evict an aimed foe, or open a return portal.
            LivingEntity trapped = swallowTarget(player, ENTITY_RANGE);
            if (trapped != null) {
                // Only one swallow at a time.
                if (swallows.containsKey(player.getUUID())) {
                    return fail(player, "awakened.fail.busy");
                }
                beginSwallow(player, level, trapped, false);
                player.displayClientMessage(
                        Component.translatable("awakened.pocket.evicted", trapped.getDisplayName()), true);
                return true;
            }
            open(player, level, true);
            return true;
        }
        LivingEntity foe = swallowTarget(player, SEND_RANGE);
        if (foe != null) {
            if (swallows.containsKey(player.getUUID())) {
                return fail(player, "awakened.fail.busy");
            }
            beginSwallow(player, level, foe, true);
            return true;
        }
        open(player, level, false);
        return true;
    }

    private static LivingEntity swallowTarget(ServerPlayer player, double range) {
        return AimUtil.aimedLivingEntity(player, range, e -> Harm.allowed(player, e));
    }

    /**
     * Starts a swallow: the visual opens now and the transfer happens a few
     * ticks later. Non-player foes are frozen in the meantime.
     */
    private void beginSwallow(ServerPlayer player, ServerLevel level, LivingEntity foe, boolean intoRift) {
        Vec3 center = RiftFx.swallowOpen(level, foe.position(),
                foe.getBbWidth(), foe.getBbHeight(), -player.getYRot());
        // Players are not frozen. They are only moved when the countdown ends.
        if (!(foe instanceof ServerPlayer)) {
            TickFreeze.freeze(foe);
        }
        // Size is captured now so the vanish visual matches the opening one. The transfer lands on
        // the fourth tickSwallow call that finds this entry.
        swallows.put(player.getUUID(), new PendingSwallow(level, foe, center,
                foe.getBbWidth(), foe.getBbHeight(), intoRift, 4));
        player.swing(InteractionHand.MAIN_HAND);
    }

    private void tickSwallow(ServerPlayer player) {
        PendingSwallow s = swallows.get(player.getUUID());
        if (s == null) {
            return;
        }
        LivingEntity foe = s.foe;
        // A foe that changed level is dropped: the transfer and visual are tied to the level the
        // swallow started in.
        if (!foe.isAlive() || foe.isRemoved() || foe.level() != s.level) {
            TickFreeze.release(foe);    // died, despawned or left the level mid-swallow
            swallows.remove(player.getUUID());
            return;
        }
        if (--s.ticksLeft > 0) {
            return;
        }
        // Cleared and released before the move, so a refused move still frees the slot and leaves
        // the foe unfrozen.
        swallows.remove(player.getUUID());
        TickFreeze.release(foe);
        // Move the foe first; effects and mastery only when the move succeeded.
        boolean ok = s.intoRift
                ? RiftSpace.sendEntity(foe, player.getUUID(), s.level.getServer(), true)
                : RiftSpace.evict(foe, player, true);
        if (ok) {
            RiftFx.swallowVanish(s.level, s.center, s.width, s.height);
            MasterySystem.award(player, MasteryReason.HIT, foe);
        } else {
            player.displayClientMessage(
                    Component.translatable("awakened.pocket.rift_refused"), true);
        }
    }

    /** Crouch-activate: the stash, opened as a chest. */
    private void openStash(ServerPlayer player, ServerLevel level) {
        RiftStashData stash = RiftAttachments.stash(player);
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.threeRows(id, inv, stash),
                Component.translatable("container.awakened.pocket_stash")));
        Fx.burst(level, ParticleTypes.PORTAL, player.getEyePosition(), 20, 0.5, 0.1);
        Fx.sound(level, player.position(), SoundEvents.ENDER_CHEST_OPEN, SoundSource.PLAYERS, 0.7f, 1.1f);
    }

    private void open(ServerPlayer player, ServerLevel level, boolean returnPortal) {
        // Flattened to the horizontal so looking up or down still places the gate straight ahead
        // at foot level.
        Vec3 forward = AimUtil.horizontalDir(player.position(), player.position().add(player.getLookAngle()));
        Vec3 base = player.position().add(forward.scale(PORTAL_FORWARD));
        // 0.495 of the 3-block height puts the visual 1.485 above the base, just below the trigger
        // box's centre at 1.5.
        Vec3 gateCenter = base.add(0, PORTAL_HEIGHT * 0.495, 0);
        // The gate visual, facing the caster.
        VfxEntity gate = RiftFx.gate(level, gateCenter, PORTAL_RADIUS, PORTAL_TICKS, -player.getYRot());
        // Replaces any earlier portal entry for this caster.
        RiftPortal previous = portals.put(player.getUUID(),
                new RiftPortal(level, base, PORTAL_TICKS, returnPortal, gate));
        if (previous != null) {
            previous.closeGate();
        }
        player.swing(InteractionHand.MAIN_HAND);
        Fx.sound(level, base, SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 0.35f, 0.7f);
        Fx.sound(level, base, SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 0.4f, 0.9f);
        player.displayClientMessage(Component.translatable(
                returnPortal ? "awakened.pocket.rift_return" : "awakened.pocket.rift_open"), true);
    }

    @Override
    public void serverTick(ServerPlayer player) {
        tickSwallow(player);
        RiftPortal portal = portals.get(player.getUUID());
        if (portal == null) {
            return;
        }
        ServerLevel level = portal.level;
        // Axis-aligned and not turned with the gate: ±1.3 on x, ±0.7 on z, and y from the base to
        // 3 blocks above it.
        AABB region = new AABB(portal.base.add(0, PORTAL_HEIGHT * 0.5, 0),
                portal.base.add(0, PORTAL_HEIGHT * 0.5, 0))
                .inflate(PORTAL_HALF_WIDTH + 0.3, PORTAL_HEIGHT * 0.5, PORTAL_HALF_WIDTH - 0.3);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, region, LivingEntity::isAlive)) {
            // Reached on every tick the caster stands in the box while the portal lasts.
            if (e == player) {
                if (portal.returnPortal) {
                    RiftSpace.returnHome(player);
                } else {
                    RiftSpace.enter(player);
                }
                // Once the caster has passed through, the gate closes sooner.
                if (portal.ticksLeft > FOLLOW_TICKS) {
                    portal.ticksLeft = FOLLOW_TICKS;
                }
            } else if (portal.returnPortal) {
                // Others stepping into a return portal are evicted from the rift.
                RiftSpace.evict(e, player, false);
            } else {
                RiftSpace.sendEntity(e, player.getUUID(), level.getServer(), false);
            }
        }
        // Counted down after the scan, so entities in the box on the last tick are still moved.
        if (--portal.ticksLeft <= 0) {
            portals.remove(player.getUUID());
            portal.closeGate();
            Fx.burst(level, ParticleTypes.REVERSE_PORTAL, portal.base.add(0, PORTAL_HEIGHT * 0.5, 0), 30, 0.6, 0.1);
        }
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Removed rather than read, so this ability keeps no portal or swallow for the player
        // afterwards.
        RiftPortal portal = portals.remove(player.getUUID());
        if (portal != null) {
            portal.closeGate();
        }
        PendingSwallow swallow = swallows.remove(player.getUUID());
        if (swallow != null) {
            TickFreeze.release(swallow.foe);   // the swallow is aborted with the player
        }
        super.clearPlayer(player);
    }

    /** A swallow waiting to land: the foe, the visual's placement, the countdown. */
    private static final class PendingSwallow {
        private final net.minecraft.server.level.ServerLevel level;
        private final LivingEntity foe;
        private final Vec3 center;
        private final double width;
        private final double height;
        private final boolean intoRift;
        private int ticksLeft;

        private PendingSwallow(net.minecraft.server.level.ServerLevel level, LivingEntity foe, Vec3 center,
                               double width, double height, boolean intoRift, int ticksLeft) {
            this.level = level;
            this.foe = foe;
            this.center = center;
            this.width = width;
            this.height = height;
            this.intoRift = intoRift;
            this.ticksLeft = ticksLeft;
        }
    }

    private static final class RiftPortal {
        private final ServerLevel level;
        private final Vec3 base;
        private final boolean returnPortal;
        private final VfxEntity gate;
        private int ticksLeft;

        private RiftPortal(ServerLevel level, Vec3 base, int ticksLeft, boolean returnPortal,
                           VfxEntity gate) {
            this.level = level;
            this.base = base;
            this.ticksLeft = ticksLeft;
            this.returnPortal = returnPortal;
            this.gate = gate;
        }

        /** Removes the gate visual if it is still there. */
        private void closeGate() {
            if (gate != null && gate.isAlive()) {
                gate.discard();
            }
        }
    }
}
