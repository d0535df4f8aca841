package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The suit's deployed state (a power var, so it survives relogs) and the perks of the built parts
 * while deployed: gauntlets add attack damage, leggings speed, boots safe fall distance. The chip
 * summons the suit; recall is always allowed.
 */
public final class ExoSuit {
    private ExoSuit() {}

    private static final String K_SUITED = "exo_suited";
    private static final Identifier GAUNTLET_ATTACK_ID = AwId.of("exo_gauntlet_attack");
    private static final Identifier LEGS_SPEED_ID = AwId.of("exo_legs_speed");
    private static final Identifier BOOTS_FALL_ID = AwId.of("exo_boots_fall");
    private static final double GAUNTLET_ATTACK = 3.0;
    private static final double LEGS_SPEED = 0.10;
    private static final double BOOTS_FALL = 6.0;

    public static boolean isSuited(ServerPlayer player) {
        PowerData data = PowerService.data(player);
        return "exosavant".equals(data.powerId()) && data.var(K_SUITED, 0f) > 0.5f;
    }

    /** Summon (needs the chip) or recall the suit. */
    public static void toggle(ServerPlayer player) {
        PowerData data = PowerService.data(player);
        if (!"exosavant".equals(data.powerId())) return;
        boolean summon = !isSuited(player);
        if (summon && !ExoLoadout.hasPiece(player, ExoPiece.CHIP)) {
            ExoLoadout.refuse(player, "awakened.exo_wheel.need_chip");
            return;
        }
        data.setVar(K_SUITED, summon ? 1f : 0f);
        if (!summon) ExoFlight.land(player);
        Fx.sphereShell(player.level(), ExoFx.dust(), player.position().add(0, 1, 0), 1.1, 30);
        Fx.sound(player.level(), player.position(), summon ? SoundEvents.ARMOR_EQUIP_NETHERITE.value()
                : SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1f, summon ? 0.8f : 1.4f);
        update(player, data);
        ExoVisualState.sync(player, data);
        PowerService.sync(player);
    }

    /**
     * Reconciles the suit with the worn parts: a suit with no part left, or on someone who lost the
     * power, is recalled; the part perks follow what is built.
     */
    public static void update(ServerPlayer player, PowerData data) {
        boolean suited = data.var(K_SUITED, 0f) > 0.5f;
        int mask = ExoLoadout.builtMask(player);
        if (suited && (!"exosavant".equals(data.powerId()) || mask == 0)) {
            data.setVar(K_SUITED, 0f);
            ExoFlight.land(player);
            suited = false;
        }
        perk(player, suited && (mask & ExoPiece.GAUNTLETS.bit()) != 0, Attributes.ATTACK_DAMAGE,
                GAUNTLET_ATTACK_ID, GAUNTLET_ATTACK, AttributeModifier.Operation.ADD_VALUE);
        perk(player, suited && (mask & ExoPiece.LEGGINGS.bit()) != 0, Attributes.MOVEMENT_SPEED,
                LEGS_SPEED_ID, LEGS_SPEED, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        perk(player, suited && (mask & ExoPiece.BOOTS.bit()) != 0, Attributes.SAFE_FALL_DISTANCE,
                BOOTS_FALL_ID, BOOTS_FALL, AttributeModifier.Operation.ADD_VALUE);
    }

    /** Strips the part perks (they return with the next {@link #update} while suited). */
    public static void dropPerks(ServerPlayer player) {
        removeModifier(player, Attributes.ATTACK_DAMAGE, GAUNTLET_ATTACK_ID);
        removeModifier(player, Attributes.MOVEMENT_SPEED, LEGS_SPEED_ID);
        removeModifier(player, Attributes.SAFE_FALL_DISTANCE, BOOTS_FALL_ID);
    }

    private static void perk(ServerPlayer player, boolean on, Holder<Attribute> attr, Identifier id,
                             double amount, AttributeModifier.Operation op) {
        if (on) setModifier(player, attr, id, amount, op);
        else removeModifier(player, attr, id);
    }

    /** Adds or replaces a transient modifier by its id; an identical one is left alone. */
    public static void setModifier(ServerPlayer player, Holder<Attribute> attr, Identifier id,
                                   double amount, AttributeModifier.Operation op) {
        Attrs.set(player, attr, id, amount, op);
    }

    public static void removeModifier(ServerPlayer player, Holder<Attribute> attr, Identifier id) {
        AttributeInstance inst = player.getAttribute(attr);
        if (inst != null) inst.removeModifier(id);
    }
}
