package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.minecraft.world.phys.Vec3;

/** Stand-in for net.minecraft.server.level.ServerPlayer, the host's server-side player: game mode, client input and the packets it is sent. */
public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public Connection connection = new Connection();
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private Input lastClientInput = Input.EMPTY;
    private boolean sentForward;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) { super(level, profile); }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    @Override public boolean isCreative() { return gameMode.isCreative(); }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        getAbilities().instabuild = getAbilities().mayfly = getAbilities().invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        if (!getAbilities().mayfly) getAbilities().flying = false;
        return true;
    }
    /**
     * The drop key: one item of the selected stack (all of it when fullStack) leaves the inventory as an item entity thrown
     * along the look; ItemTossEvent may cancel it, and then nothing enters the world.
     */
    public boolean drop(boolean fullStack) {
        ItemStack held = getInventory().getSelectedItem();
        if (held.isEmpty()) return false;
        ItemStack thrown = held.split(fullStack ? held.getCount() : 1);
        if (held.isEmpty()) getInventory().setSelectedItem(ItemStack.EMPTY);
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), thrown);
        item.setPickUpDelay(40);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        if (NeoForge.EVENT_BUS.post(new ItemTossEvent(item, this)).isCanceled()) return false;
        level().addFreshEntity(item);
        return true;
    }
    public PlayerAdvancements getAdvancements() { return level().getServer().getPlayerList().getPlayerAdvancements(this); }
    public ServerStatsCounter getStats() { return stats; }
    @Override public void awardStat(Stat<?> stat) { stats.increment(stat, 1); }
    /** The movement keys the client last sent (the host hands them over each tick). */
    public Input getLastClientInput() { return lastClientInput; }
    public void setLastClientInput(Input in) { lastClientInput = in; }
    /**
     * The host's server moves its player itself (server authoritative; the client follows): the keys the client sent walk it
     * (forward/back, left/right, slower sneaking), jump it on the ground, and start sprinting (sprint held with forward) or stop
     * it (forward let go, or a wall), at the movement speed (30 % more sprinting).
     */
    @Override public void aiStep() {
        Input in = lastClientInput;
        float slow = isShiftKeyDown() ? (float) getAttributeValue(Attributes.SNEAKING_SPEED) : 1f;
        zza = ((in.forward() ? 1 : 0) - (in.backward() ? 1 : 0)) * slow;
        xxa = ((in.left() ? 1 : 0) - (in.right() ? 1 : 0)) * slow;
        setJumping(in.jump());
        if (in.sprint() && in.forward() && !isShiftKeyDown()) setSprinting(true);
        else if (isSprinting() && (sentForward && !in.forward() || horizontalCollision || isShiftKeyDown())) setSprinting(false);
        sentForward = in.forward();
        setSpeed((float) (getAttributeValue(Attributes.MOVEMENT_SPEED) * (isSprinting() ? 1.3 : 1)));
        super.aiStep();
    }
    /** What the player moved in its last tick (the game's last movement the client reported). */
    @Override public Vec3 getKnownMovement() { return new Vec3(getX() - xo, getY() - yo, getZ() - zo); }
    public boolean hasDisconnected() { return false; }
    /** Opens the menu and tells the client to open its screen, titled with the provider's display name. */
    @Override public OptionalInt openMenu(MenuProvider provider) {
        OptionalInt id = super.openMenu(provider);
        if (id.isPresent() && containerMenu != null) connection.send(new ClientboundOpenScreenPacket(id.getAsInt(), containerMenu.getType(), provider.getDisplayName()));
        return id;
    }

    /** The player's network connection: keeps the packets sent, in order. */
    public static class Connection {
        public final List<Packet> sent = new ArrayList<>();

        public void send(Packet packet) { sent.add(packet); }
        public void markClientLoaded() {}
    }
}
