package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Stand-in for net.minecraft.commands.CommandSourceStack: who runs a command, where, with which permissions; messages go to a player source. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final Vec3 position;
    private final PermissionSet permissions;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, Vec3 position, PermissionSet permissions) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.position = position;
        this.permissions = permissions;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Entity getEntity() { return entity; }
    public Vec3 getPosition() { return position; }
    public PermissionSet permissions() { return permissions; }
    public boolean hasPermission(int level) { return permissions.level() >= level; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new SimpleCommandExceptionType(Component.translatableWithFallback("permissions.requires.player", "A player is required to run this command here")).create();
    }

    /**
     * This stub ignores broadcastToOps and sends only to a player source, while the real method
     * also relays the message to operators when asked.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        if (entity instanceof Player p) p.sendSystemMessage(message.get());
    }

    /**
     * Only a player source sees the message here, while the real method also reports to a console
     * source.
     */
    public void sendFailure(Component message) {
        if (entity instanceof Player p) p.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
