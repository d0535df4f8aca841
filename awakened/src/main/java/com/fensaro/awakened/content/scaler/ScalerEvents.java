package com.fensaro.awakened.content.scaler;

import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.PowerData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Game-side wiring the Scaler needs which no single power owns: the Jar's per-tick
 * control, the ray's incoming-damage scaling, knockback scaling for Scaler players,
 * {@linkplain LivingEvent.LivingVisibilityEvent detection} scaling (specks/mites are
 * harder to see), and blocking tiny players from certain mechanisms.
 */
@EventBusSubscriber(modid = "awakened")
public final class ScalerEvents {
    private ScalerEvents() {}

    /** Drives the Jar's control each server player tick. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs after the player's tick and only for server players, so the Jar is driven
        // server-side only.
        if (event.getEntity() instanceof ServerPlayer sp) JarControl.tick(sp);
    }

    /** Specks are invisible to detection; mites are harder to detect. */
    @SubscribeEvent
    public static void onVisibility(LivingEvent.LivingVisibilityEvent event) {
        LivingEntity seen = event.getEntity();
        // Speck is tested first, so a speck always gets 0 even if it would also count as a mite. A
        // mite's detection is multiplied by 0.3.
        if (Scaling.isSpeck(seen)) event.modifyVisibility(0.0);
        else if (Scaling.isMite(seen)) event.modifyVisibility(0.3);
    }

    /** Scales incoming damage by the multiplier the ray's effects give the victim. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        float mult = RayEffects.damageTakenMult(event.getEntity());
        // Skipped at exactly 1 so unaffected entities keep their amount untouched.
        if (mult != 1f) event.setAmount(event.getAmount() * mult);
    }

    /** Scales knockback taken by a Scaler player according to their size stage. */
    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        PowerData data = AwakenedAttachments.get(victim);
        // Only players whose current power is Scaler get stage-based knockback. Ray-scaled targets
        // are handled only through damage.
        if (!ScalerPower.ID.equals(data.powerId())) return;
        float mult = Scaling.stage(data).knockbackTakenMult();
        if (mult != 1f) event.setStrength(event.getStrength() * mult);
    }

    /**
     * A player at scale 0.15 or below can't operate buttons, levers, doors, trapdoors
     * or fence gates; the interaction is cancelled with a message.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player p = event.getEntity();
        // The bound is inclusive: a scale of exactly 0.15 is still blocked.
        if (p.getScale() > 0.15f) return;
        BlockState state = event.getLevel().getBlockState(event.getPos());
        if (!isMechanismOutOfReach(state)) return;
        // Cancelled on whichever side fires the event. The message is sent only from the server,
        // where the player is a ServerPlayer.
        event.setCanceled(true);
        if (p instanceof ServerPlayer sp)
            sp.displayClientMessage(Component.translatable("awakened.scaler.too_small"), true);
    }

    /** The mechanisms a tiny player can't operate. */
    private static boolean isMechanismOutOfReach(BlockState state) {
        return state.is(BlockTags.BUTTONS)
                || state.is(Blocks.LEVER)
                || state.is(BlockTags.DOORS)
                || state.is(BlockTags.TRAPDOORS)
                || state.is(BlockTags.FENCE_GATES);
    }
}
