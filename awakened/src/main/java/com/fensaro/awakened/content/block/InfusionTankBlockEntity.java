package com.fensaro.awakened.content.block;

import com.fensaro.awakened.content.AwakenedBlockEntities;
import com.fensaro.awakened.content.regenerator.AdamantiumBonding;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.net.InfusionPosePayload;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The tank's state: its adamantium charge (one ingot per cell) and the player lying on it during
 * an infusion. A completed infusion spends the full charge for one coating layer; one cut short
 * (death, logout, tank broken) spends nothing.
 */
public final class InfusionTankBlockEntity extends BlockEntity {

    /** Ingots a full charge holds. */
    public static final int CAPACITY = 4;
    /** Length of one infusion (5 s). */
    private static final int DURATION = 100;

    private int charge;
    /** The player being infused; not saved, so a reload ends the infusion without a layer. */
    @Nullable
    private UUID occupant;
    private int progress;

    public InfusionTankBlockEntity(BlockPos pos, BlockState state) {
        super(AwakenedBlockEntities.INFUSION_TANK.get(), pos, state);
    }

    public int charge() {
        return charge;
    }

    public boolean busy() {
        return occupant != null;
    }

    /** Loads one ingot; false when already full. */
    boolean addCharge() {
        if (charge >= CAPACITY) return false;
        charge++;
        setChanged();
        return true;
    }

    /** Lays {@code player} on the tank and starts the infusion. */
    void start(ServerPlayer player) {
        occupant = player.getUUID();
        progress = 0;
        Vec3 bed = bed();
        player.teleportTo(bed.x, bed.y, bed.z);
        PacketDistributor.sendToPlayer(player, new InfusionPosePayload(true, player.getYRot()));
    }

    void serverTick(ServerLevel level) {
        if (occupant == null) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(occupant);
        if (player == null || !player.isAlive() || player.level() != level) {
            stop(player);
            return;
        }
        // Held on the tank for the whole infusion.
        Vec3 bed = bed();
        if (player.position().distanceToSqr(bed) > 0.0625) player.teleportTo(bed.x, bed.y, bed.z);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        if (++progress % 10 == 0) {
            Fx.burst(level, ParticleTypes.ENCHANT, bed.add(0, 0.3, 0), 24, 0.6, 0.3);
            Fx.sound(level, bed, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.35f, 0.6f + progress / (float) DURATION);
        }
        if (progress >= DURATION) {
            charge = 0;
            setChanged();
            stop(player);
            AdamantiumBonding.grantCoating(player, PowerService.data(player));
        }
    }

    /** Ends the infusion and stands the player back up. */
    private void stop(@Nullable ServerPlayer player) {
        occupant = null;
        progress = 0;
        if (player != null) PacketDistributor.sendToPlayer(player, new InfusionPosePayload(false, player.getYRot()));
    }

    private Vec3 bed() {
        return Vec3.atBottomCenterOf(worldPosition.above());
    }

    @Override
    public void setRemoved() {
        if (occupant != null && level instanceof ServerLevel server) {
            stop(server.getServer().getPlayerList().getPlayer(occupant));
        }
        super.setRemoved();
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        charge = Math.min(CAPACITY, in.getIntOr("charge", 0));
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("charge", charge);
    }
}
