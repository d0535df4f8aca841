package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Stand-in for net.minecraft.commands.arguments.EntityArgument: a target read as a player name or "@s" (the source). */
public class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {}

    public static EntityArgument player() { return new EntityArgument(); }
    public static EntityArgument entity() { return new EntityArgument(); }

    /**
     * This stub keeps the raw word up to a space, while the real argument parses names, UUIDs and
     * full selectors.
     */
    @Override public String parse(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        String target = ctx.getArgument(name, String.class);
        ServerPlayer p = target.equals("@s") ? ctx.getSource().getPlayer() : ctx.getSource().getServer().getPlayerList().getPlayerByName(target);
        if (p == null) throw new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.notfound.player", "No player was found")).create();
        return p;
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        String target = ctx.getArgument(name, String.class);
        if (target.equals("@s") && ctx.getSource().getEntity() != null) return ctx.getSource().getEntity();
        return getPlayer(ctx, name);
    }
}
