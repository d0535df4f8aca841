/*
 * Plugs two denylist checks into PowerSuppression, each with its message key. One catches bodies
 * whose power is listed in powers.disabled; the other catches bodies standing in a listed
 * dimension. It also supplies the value choices offered for those two config keys. Unlike the
 * other rule classes, it takes no event bus.
 */
package com.fensaro.awakened.core.rules;

import com.fensaro.awakened.core.AwakenedConfigs;
import com.fensaro.awakened.core.PowerSuppression;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.npc.PoweredNpc;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The static availability denylists: powers and dimensions. */
final class PowerAvailability {
    private PowerAvailability() { }

    static void register() {
        PowerSuppression.register(
                PowerAvailability::holdsDisabledPower, "awakened.rules.power_disabled");
        PowerSuppression.register(
                PowerAvailability::inDisabledDimension, "awakened.rules.dimension_disabled");

        // Value choices offered for the two denylists.
        AwakenedConfigs.choices("powers.disabled",
                (Function<CommandSourceStack, Stream<String>>) src -> PowerRegistry.all().stream().map(Power::id));
        AwakenedConfigs.choices("powers.disabledDimensions",
                (Function<CommandSourceStack, Stream<String>>) src -> src.getServer().levelKeys().stream()
                        .map(PowerAvailability::id));
    }

    private static boolean holdsDisabledPower(LivingEntity body) {
        // NPCs are judged by the power of their kit.
        if (body instanceof PoweredNpc npc) return ServerRules.powerDisabled(npc.kit().powerId());
        // Bodies that are neither a powered NPC nor a player are never suppressed by this check.
        return body instanceof Player player
                && ServerRules.powerDisabled(AwakenedAttachments.get(player).powerId());
    }

    private static boolean inDisabledDimension(LivingEntity body) {
        // When no dimension is disabled this exits at once. Only players and powered NPCs are
        // checked at all.
        if (!ServerRules.anyDimensionDisabled() || !(body instanceof Player
                || body instanceof PoweredNpc)) return false;
        return ServerRules.dimensionDisabled(id(body.level().dimension()));
    }

    private static String id(ResourceKey<Level> dimension) {
        // The id is the location's namespace:path string, which is the form the dimension denylist
        // is matched against.
        return dimension.identifier().toString();
    }
}
