package com.fensaro.awakened.content.pocket;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Fx;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

/**
 * The Rift dimension, a pocket space with one cell per owner. Entering teleports a player to
 * their own cell and records where to return; entities sent in by an owner are tagged as that
 * owner's exiles. Return points are stored as per-player data vars.
 */
public final class RiftSpace {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, AwId.of("pocket"));
    public static final BlockPos ENTRY = new BlockPos(0, 65, 0);
    private static final int PLATFORM_RADIUS = 4;

    private static final String EXILE_PREFIX = "awakened_rift_exiled";
    /**
     * Cells sit on a grid up to 2047 * 512 = 1,048,064 blocks from the origin on each axis, so
     * neighbouring cells are 512 blocks apart.
     */
    private static final int CELL_SPACING = 512;
    private static final int CELLS_PER_AXIS = 2048;

    private static final String RET_DIM = "pocketReturnDim";
    private static final String RET_X = "pocketReturnX";
    private static final String RET_Y = "pocketReturnY";
    private static final String RET_Z = "pocketReturnZ";
    private static final String RET_YAW = "pocketReturnYaw";
    private static final String RET_PITCH = "pocketReturnPitch";

    private RiftSpace() {}

    /** The Rift level, null if absent. */
    public static ServerLevel riftLevel(MinecraftServer server) {
        return server == null ? null : server.getLevel(DIMENSION);
    }

    public static boolean isInRift(Entity entity) {
        return entity.level().dimension().equals(DIMENSION);
    }

    /** True only if the entity is in the Rift and carries {@code owner}'s exile tag. */
    public static boolean isExiledBy(Entity entity, UUID owner) {
        return isInRift(entity) && entity.getTags().contains(exileTag(owner));
    }

    /** Per-owner exile tag. */
    private static String exileTag(UUID owner) {
        return EXILE_PREFIX + "_" + owner;
    }

    /** Strip every exile tag, whoever cast it. */
    private static void clearExileMarks(Entity entity) {
        // Iterate a copy so removing tags does not change the set being looped over. Matching on
        // the prefix strips every owner's mark.
        for (String tag : List.copyOf(entity.getTags())) if (tag.startsWith(EXILE_PREFIX)) entity.removeTag(tag);
    }

    /** Your pocket cell — a stable spot scattered by owner hash, so each player has their own. */
    public static BlockPos entryFor(UUID owner) {
        // Cell X comes from the low 11 bits of the hash and cell Z from the next 11 bits, since
        // 2048 is 2^11. Owners whose hashes share those 22 bits share a cell. For example, h =
        // 6145 gives gx = 1 and gz = 3, so the cell is at (512, 65, 1536).
        int h = owner.hashCode();
        int gx = Math.floorMod(h, CELLS_PER_AXIS);
        int gz = Math.floorMod(h >>> 11, CELLS_PER_AXIS);
        return new BlockPos(gx * CELL_SPACING, ENTRY.getY(), gz * CELL_SPACING);
    }

    /** Enter your own pocket cell, building its platform first if needed. */
    public static boolean enter(ServerPlayer player) {
        ServerLevel rift = riftLevel(player.level().getServer());
        if (rift == null) return false;
        // Recorded before the teleport so it captures the spot the player is leaving.
        recordReturn(player); // where to head home later
        clearExileMarks(player); // your own entry is not an exile
        BlockPos home = entryFor(player.getUUID());
        ensurePlatform(rift, home);
        Vec3 dest = Vec3.atBottomCenterOf(home);
        boolean ok = teleport(player, rift, dest, player.getYRot(), player.getXRot());
        if (ok) arrivalFx(rift, dest);
        return ok;
    }

    /** Send the player back to their recorded return point (or overworld spawn) and clear any
     *  exile tag. False when there is no server or the teleport fails. */
    public static boolean returnHome(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) return false;
        // A player with no recorded return lands at the overworld spawn.
        Landing landing = recordedLanding(server, com.fensaro.awakened.core.PowerService.data(player),
                player.getYRot(), player.getXRot());
        Vec3 from = player.position();
        Fx.burst(player.level(), ParticleTypes.PORTAL, player.getEyePosition(), 40, 0.6, 0.4);
        boolean ok = teleport(player, landing.level(), landing.pos(), landing.yaw(), landing.pitch());
        if (ok) {
            clearExileMarks(player);
            player.resetFallDistance();
            arrivalFx(landing.level(), landing.pos());
        } else {
            Fx.burst(player.level(), ParticleTypes.PORTAL, from, 10, 0.4, 0.2);
        }
        return ok;
    }

    /** Send {@code foe} out of the Rift, just beside {@code owner}'s recorded return spot. False when
     *  there is no server or the teleport fails. */
    public static boolean evict(net.minecraft.world.entity.LivingEntity foe,
            net.minecraft.server.level.ServerPlayer owner, boolean dramatic) {
        MinecraftServer server = owner.level().getServer();
        if (server == null) return false;
        // The foe lands by the owner's return point, not its own. If no angles were recorded, the
        // foe keeps its own facing.
        Landing landing = recordedLanding(server, com.fensaro.awakened.core.PowerService.data(owner),
                foe.getYRot(), foe.getXRot());
        Vec3 spot = landing.pos().add(2.5, 0, 2.5); // a short step beside the return point
        // The moved entity can be a different instance after a dimension change, so marks are
        // cleared on it, not on foe.
        Entity out = teleportEntity(foe, landing.level(), spot, landing.yaw(), landing.pitch());
        if (out == null) return false;
        clearExileMarks(out);
        if (dramatic) arrivalFx(landing.level(), spot);
        return true;
    }

    /** Where the owner's recorded return point is (falling back to overworld spawn). */
    private static Landing recordedLanding(MinecraftServer server,
            com.fensaro.awakened.core.data.PowerData data, float defYaw, float defPitch) {
        float yaw = data.var(RET_YAW, defYaw), pitch = data.var(RET_PITCH, defPitch);
        String dimId = data.strVar(RET_DIM, "");
        // An empty id means nothing was ever recorded. An id naming an unloaded dimension also
        // falls through to spawn.
        if (!dimId.isEmpty()) {
            ServerLevel dest = server.getLevel(
                    ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimId)));
            if (dest != null) {
                return new Landing(dest, new Vec3(
                        data.var(RET_X, 0f), data.var(RET_Y, 64f), data.var(RET_Z, 0f)), yaw, pitch);
            }
        }
        ServerLevel overworld = server.overworld();
        return new Landing(overworld, Vec3.atBottomCenterOf(overworld.getRespawnData().pos()), yaw, pitch);
    }

    private record Landing(ServerLevel level, Vec3 pos, float yaw, float pitch) {}

    /** Pull a living thing into {@code owner}'s cell and tag it as {@code owner}'s exile, scattered
     *  around the platform centre. {@code grabbed} adds the departure burst and arrival FX. */
    public static boolean sendEntity(LivingEntity target, UUID owner, MinecraftServer server, boolean grabbed) {
        ServerLevel rift = riftLevel(server);
        if (rift == null) return false;
        // Only players get a return point. Other entities have nowhere recorded to go back to.
        if (target instanceof ServerPlayer victim) recordReturn(victim);
        BlockPos home = entryFor(owner);
        ensurePlatform(rift, home);
        Vec3 dest = scatteredSpot(rift, home);
        // The departure burst is drawn before the teleport, while target is still in its old
        // level.
        if (grabbed) Fx.burst((ServerLevel) target.level(), ParticleTypes.PORTAL, target.getEyePosition(), 40, 0.6, 0.4);
        Entity moved = teleportEntity(target, rift, dest, target.getYRot(), target.getXRot());
        if (moved == null) return false;
        clearExileMarks(moved); // only one mark at a time: theirs now
        moved.addTag(exileTag(owner));
        if (moved instanceof ServerPlayer victim) {
            victim.displayClientMessage(Component.translatable("awakened.pocket.cast_out"), false);
        }
        if (grabbed) arrivalFx(rift, dest);
        return true;
    }

    /** Remember where to bring the player home. */
    private static void recordReturn(ServerPlayer player) {
        var data = com.fensaro.awakened.core.PowerService.data(player);
        data.setStrVar(RET_DIM, player.level().dimension().identifier().toString());
        data.setVar(RET_X, (float) player.getX());
        data.setVar(RET_Y, (float) player.getY());
        data.setVar(RET_Z, (float) player.getZ());
        data.setVar(RET_YAW, player.getYRot());
        data.setVar(RET_PITCH, player.getXRot());
    }

    // ===== construction =====

    /** Build the pocket floor at {@code center} (obsidian with sea lantern corners), only if the
     *  block below {@code center} is air. */
    public static void ensurePlatform(ServerLevel level, BlockPos center) {
        BlockPos floor = center.below(); // `center` is where feet stand
        // Acts as a built-once check. Once the block under the centre is filled, later calls leave
        // the cell alone.
        if (!level.getBlockState(floor).isAir()) return;
        BlockState core = Blocks.OBSIDIAN.defaultBlockState();
        BlockState edge = Blocks.OBSIDIAN.defaultBlockState();
        BlockState lamp = Blocks.SEA_LANTERN.defaultBlockState();
        int y = floor.getY();
        // Radius 4 gives a 9 x 9 floor of 81 blocks, with the four corners as lanterns.
        for (int dx = -PLATFORM_RADIUS; dx <= PLATFORM_RADIUS; dx++) {
            for (int dz = -PLATFORM_RADIUS; dz <= PLATFORM_RADIUS; dz++) {
                BlockPos p = new BlockPos(center.getX() + dx, y, center.getZ() + dz);
                boolean rim = Math.abs(dx) == PLATFORM_RADIUS || Math.abs(dz) == PLATFORM_RADIUS;
                boolean corner = Math.abs(dx) == PLATFORM_RADIUS && Math.abs(dz) == PLATFORM_RADIUS;
                level.setBlockAndUpdate(p, corner ? lamp : rim ? edge : core);
            }
        }
    }

    /** The platform at the origin cell. */
    public static void ensurePlatform(ServerLevel level) {
        ensurePlatform(level, ENTRY);
    }

    /** A random spot 2 to 3.5 blocks from the platform centre, at the centre's height. */
    private static Vec3 scatteredSpot(ServerLevel rift, BlockPos center) {
        double angle = rift.random.nextDouble() * Math.PI * 2.0;
        // The radius runs from 2.0 to 2.0 + 1.5 = 3.5 from the centre of the middle block. The
        // floor reaches 4.5, so every spot is on the platform.
        double radius = 2.0 + rift.random.nextDouble() * (PLATFORM_RADIUS - 2.5);
        // Uses the centre's Y, which is foot level on top of the floor.
        return new Vec3(center.getX() + 0.5 + Math.cos(angle) * radius, center.getY(),
                center.getZ() + 0.5 + Math.sin(angle) * radius);
    }

    // ===== shared transport core =====

    /** Cross-dimension teleport with no portal transition. */
    static boolean teleport(Entity entity, ServerLevel level, Vec3 pos, float yaw, float pitch) {
        return teleportEntity(entity, level, pos, yaw, pitch) != null;
    }

    /** As {@link #teleport}, but returns the moved entity, which may differ from the argument. */
    static Entity teleportEntity(Entity entity, ServerLevel level, Vec3 pos, float yaw, float pitch) {
        // The entity arrives with zero velocity. An empty relative set makes pos, yaw and pitch
        // absolute. A null result is treated as a failed move.
        return entity.teleport(new TeleportTransition(level, pos, Vec3.ZERO, yaw, pitch, Set.of(),
                TeleportTransition.DO_NOTHING));
    }

    /** The violet arrival flare used by the pocket tools. */
    static void arrivalFx(ServerLevel level, Vec3 pos) {
        // Raised one block so the effects sit at body height rather than in the floor.
        Fx.burst(level, ParticleTypes.PORTAL, pos.add(0, 1.0, 0), 60, 0.7, 0.5);
        Fx.burst(level, ParticleTypes.REVERSE_PORTAL, pos.add(0, 1.0, 0), 30, 0.5, 0.3);
        Fx.sound(level, pos, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.5f, 0.9f);
    }
}
