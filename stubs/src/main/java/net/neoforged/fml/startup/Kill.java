/*
 * Registers a /kill, needing permission level 2, that kills the sender or one named player,
 * whereas the game's /kill accepts any number of entities.
 */
package net.neoforged.fml.startup;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for the game's /kill [player]: the one who types it, or the player named, takes a killing blow (the game's generic kill). */
final class Kill {
    private Kill() {}

    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("kill").requires(s -> s.hasPermission(2)).executes(c -> kill(c.getSource(), c.getSource().getEntity()))
                .then(Commands.argument("targets", EntityArgument.player()).executes(c -> kill(c.getSource(), EntityArgument.getPlayer(c, "targets")))));
    }

    private static int kill(CommandSourceStack source, Entity target) {
        if (target instanceof LivingEntity living) living.hurtServer(source.getLevel(), living.damageSources().source(DamageTypes.GENERIC_KILL), Float.MAX_VALUE);
        else target.discard();
        source.sendSuccess(() -> Component.translatableWithFallback("commands.kill.success.single", "Killed %s", target.getDisplayName()), true);
        return 1;
    }
}
