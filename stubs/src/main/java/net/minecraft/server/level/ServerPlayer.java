package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.Relative;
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
    private Moved moved;
    private boolean fromClient;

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
    /** Sends the player's abilities to his client, as the game's abilities packet does (the host's local player takes them). */
    @Override public void onUpdateAbilities() { connection.send(new ClientboundPlayerAbilitiesPacket(getAbilities())); }
    /**
     * The drop key: one item of the selected stack (all of it when fullStack) leaves the inventory as an item entity thrown
     * along the look, with this player as its thrower and a 40-tick pickup delay; ItemTossEvent may cancel it, and then nothing enters the world.
     */
    public boolean drop(boolean fullStack) {
        ItemStack held = getInventory().getSelectedItem();
        if (held.isEmpty()) return false;
        ItemStack thrown = held.split(fullStack ? held.getCount() : 1);
        if (held.isEmpty()) getInventory().setSelectedItem(ItemStack.EMPTY);
        ItemEntity item = createItemStackToDrop(thrown, true);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        if (NeoForge.EVENT_BUS.post(new ItemTossEvent(item, this)).isCanceled()) return false;
        level().addFreshEntity(item);
        return true;
    }
    public PlayerAdvancements getAdvancements() { return level().getServer().getPlayerList().getPlayerAdvancements(this); }
    public ServerStatsCounter getStats() { return stats; }
    @Override public void awardStat(Stat<?> stat) { stats.increment(stat, 1); }
    /** The movement keys the client last sent (the host hands them over each tick); the server keeps them but does not walk by them. */
    public Input getLastClientInput() { return lastClientInput; }
    public void setLastClientInput(Input in) { lastClientInput = in; }
    /** The client's movement packet: where its player went, its rotation, motion and ground state, taken in this player's next tick (dropped while a teleport waits for the client). */
    public void handleMovePlayer(Vec3 pos, float yRot, float xRot, Vec3 motion, boolean onGround, boolean horizontalCollision) {
        fromClient = true;
        if (!connection.awaitingTeleport) moved = new Moved(pos, yRot, xRot, motion, onGround, horizontalCollision);
    }
    /**
     * The server does not walk its player: it takes what the client sent (a rider only its rotation), its fall building or
     * landing, and keeps the motion it gave him itself (marked hurt) until his client has it.
     */
    @Override public void aiStep() {
        Moved m = moved;
        moved = null;
        if (m != null) {
            setYRot(m.yRot());
            setXRot(m.xRot());
            if (!isPassenger()) {
                double dy = m.pos().y - getY();
                setPos(m.pos());
                if (!hurtMarked) setDeltaMovement(m.motion());
                setOnGround(m.onGround());
                horizontalCollision = m.horizontalCollision();
                checkFallDamage(dy, m.onGround(), level().getBlockState(getOnPosLegacy()), getOnPosLegacy());
            }
        }
        super.aiStep();
    }
    /** A player whose client sends its movement is moved by it; one with no client in the host (joined by a line) the server moves. */
    @Override public boolean isControlledByLocalInstance() { return !fromClient; }
    /** A teleport puts the client's player there too (the host does it when the client next handles packets). */
    @Override public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> rel, float yRot, float xRot, boolean resetCamera) {
        if (!super.teleportTo(level, x, y, z, rel, yRot, xRot, resetCamera)) return false;
        connection.awaitingTeleport = true;
        return true;
    }
    @Override public void teleportTo(double x, double y, double z) {
        super.teleportTo(x, y, z);
        connection.awaitingTeleport = true;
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
        /** A teleport the client has not yet been told of: its movement packets are ignored until then. */
        public boolean awaitingTeleport;

        public void send(Packet packet) { sent.add(packet); }
        public void markClientLoaded() {}
    }

    private record Moved(Vec3 pos, float yRot, float xRot, Vec3 motion, boolean onGround, boolean horizontalCollision) {}
}
