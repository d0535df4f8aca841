package com.fensaro.awakened.content.spider;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.SpiderForceStopPayload;
import com.fensaro.awakened.core.net.SpiderSwingPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Web wings. Like the swing it is <b>client-driven</b>: the client runs the
 * glide, while the server authorises the pose, spends stamina while it runs,
 * replicates the pose, shrinks the hitbox and keeps the fall meter at zero.
 */
@EventBusSubscriber(modid = "awakened")
public final class WebWingsAbility extends Ability {

    /**
     * Unlocks at mastery level 10 or higher, matching the level passed to the Ability constructor.
     */
    public static boolean isUnlocked(int masteryLevel) {
        return masteryLevel >= UNLOCK;
    }

    public static final String ID = "web_wings";
    private static final int UNLOCK = 10;
    // A lump sum to open the wings, then a steady per-tick drain.
    private static final float COST = 3.0F;
    /**
     * 5.0 stamina a second at 20 ticks. A ten-second glide costs 3 + 50 = 53.
     */
    private static final float GLIDE_DRAIN = 0.25F; // per held tick
    /**
     * Per-instance active state. GLIDING mirrors it statically for the size event and for
     * WebSwingAbility, and setGlideState keeps the two in step.
     */
    private final Map<UUID, Boolean> gliders = activeState();

    /**
     * Players currently gliding, server side. Their hitbox shrinks to
     * {@link #GLIDE_DIMENSIONS} through the size event.
     */
    private static final Set<UUID> GLIDING = ConcurrentHashMap.newKeySet();
    /**
     * A 0.6 × 0.6 box with eyes at 0.4. At player scale 2 this becomes 1.2 × 1.2 with eyes at 0.8.
     */
    private static final EntityDimensions GLIDE_DIMENSIONS =
            EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);

    public static boolean isGliding(Player player) {
        return GLIDING.contains(player.getUUID());
    }

    /** The glide box, scaled by the player's own scale. */
    public static EntityDimensions glideDimensions(Player player) {
        return GLIDE_DIMENSIONS.scale(player.getScale());
    }

    @SubscribeEvent
    static void onEntitySize(EntityEvent.Size event) {
        // Only server-side players get the glide box from this handler.
        if (event.getEntity() instanceof Player p
                && !p.level().isClientSide() && isGliding(p)) {
            event.setNewSize(glideDimensions(p));
        }
    }

    private static void setGlideState(ServerPlayer player, boolean gliding) {
        // The set is updated before refreshDimensions because the size event reads GLIDING.
        // Reversing the order would apply the old box.
        if (gliding) GLIDING.add(player.getUUID());
        else GLIDING.remove(player.getUUID());
        SpiderVisualState.setGliding(player, gliding);
        // Fires the size event, which applies or drops the glide box.
        player.refreshDimensions();
    }

    public WebWingsAbility() {
        super(ID, COST, UNLOCK);
    }

    /** The activation cost, for callers without the instance. */
    public static float cost() {
        return COST;
    }

    /** The glide starts and ends on client packets. */
    @Override
    public boolean clientDriven() {
        return true;
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    /** Gliding leaves both hands free. */
    @Override
    public boolean occupiesHands(ServerPlayer player) {
        return false;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        return false; // a client-driven power fires from its packet
    }

    // --- client intent ------------------------------------------------------

    public static void handleClientWings(ServerPlayer player, SpiderSwingPayload payload) {
        WebWingsAbility wings = SpiderClientFire.resolve(player, payload.slot(), WebWingsAbility.class);
        if (wings != null) {
            wings.handle(player, payload);
        }
    }

    private void handle(ServerPlayer player, SpiderSwingPayload payload) {
        UUID id = player.getUUID();
        // 6 starts a glide and 7 ends it. Other codes are ignored here.
        if (payload.action() == 6) { // glide start
            if (gliders.containsKey(id)) {
                return;
            }
            PowerData data = PowerService.data(player);
            if (!StaminaSystem.canAfford(data, COST)) {
                // Tell the client to stop, or it keeps believing it is gliding.
                PacketDistributor.sendToPlayer(player, SpiderForceStopPayload.INSTANCE);
                fail(player, "awakened.feedback.no_stamina");
                return;
            }
            if (!data.infiniteStamina()) {
                data.setStamina(data.stamina() - COST);
            }
            data.setLastSpendTime(player.level().getGameTime());
            gliders.put(id, Boolean.TRUE);
            MasterySystem.awardUse(player);
            PowerService.playAnimation(player, "web_glide");
            setGlideState(player, true);
            PowerService.sync(player);
        } else if (payload.action() == 7) { // glide end
            // Idempotent: clearing the glide state is safe when not gliding.
            setGlideState(player, false);
            // The glide state above is cleared even when no glide was recorded. Only a recorded
            // glide also stops the animation and syncs.
            if (gliders.remove(id) != null) {
                PowerService.stopAnimation(player);
                PowerService.sync(player);
            }
        }
    }

    /**
     * A firework used while gliding: the vanilla use is cancelled, one rocket
     * is consumed (unless in creative) and the launch sound plays.
     */
    @SubscribeEvent
    static void onFireworkBoost(PlayerInteractEvent.RightClickItem event) {
        // Only the server consumes the rocket and plays the sound.
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !isGliding(player)) {
            return;
        }
        if (!event.getItemStack().is(Items.FIREWORK_ROCKET)) {
            return;
        }
        event.setCanceled(true);
        if (!player.getAbilities().instabuild) {
            event.getItemStack().shrink(1);
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Override
    public void serverTick(ServerPlayer player) {
        if (!gliders.containsKey(player.getUUID())) {
            return;
        }
        // Gliding takes no fall damage.
        player.resetFallDistance();
        PowerData data = PowerService.data(player);
        if (!data.infiniteStamina()) {
            // The glide ends once stamina falls below one tick's drain, for example 0.2 against
            // 0.25.
            if (data.stamina() < GLIDE_DRAIN) {
                // Stamina ran dry while the client thought it was gliding.
                endServerSide(player);
                return;
            }
            StaminaSystem.drainSustained(data, player.level().getGameTime(), GLIDE_DRAIN);
        }
        // Sync the stamina every third tick rather than every tick.
        if (player.tickCount % 3 == 0) {
            PowerService.sync(player);
        }
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        if (gliders.containsKey(player.getUUID())) {
            PowerService.stopAnimation(player);
            PacketDistributor.sendToPlayer(player, SpiderForceStopPayload.INSTANCE);
        }
        // Runs whether or not a glide was recorded, so a leftover GLIDING entry and the glide box
        // are always dropped.
        setGlideState(player, false);
        super.clearPlayer(player);
    }

    private void endServerSide(ServerPlayer player) {
        // This runs before the gliders check, so the box and pose are dropped even when no glide
        // was recorded.
        setGlideState(player, false);
        if (gliders.remove(player.getUUID()) == null) {
            return;
        }
        PowerService.stopAnimation(player);
        PacketDistributor.sendToPlayer(player, SpiderForceStopPayload.INSTANCE);
        SpiderFx.twang(player.level(), player.getEyePosition());
        PowerService.sync(player);
    }
}
