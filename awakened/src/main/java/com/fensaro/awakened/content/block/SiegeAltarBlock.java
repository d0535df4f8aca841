package com.fensaro.awakened.content.block;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.entity.LeviathanEntity;
import com.fensaro.awakened.content.relic.RelicItem;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.Fx;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Siege Altar: a pedestal where the Leviathan is summoned by <strong>sacrificing a
 * relic</strong>. Using a relic on it takes the relic from the hand (outside creative)
 * and calls the boss, provided the altar sees the sky and its summoning frame is
 * complete. Without a relic, right-click only explains what is missing or what to offer.
 *
 * <p>The summon is marked by a pillar of light from the pedestal, a dome around the
 * arena, particle bursts and heavy sounds as the boss appears.</p>
 */
public final class SiegeAltarBlock extends Block {

    /** The frame the altar must stand in. */
    private static final SummonFrame.Spec FRAME = new SummonFrame.Spec(
            Blocks.CRYING_OBSIDIAN, Blocks.AMETHYST_BLOCK, Blocks.GLOWSTONE, "awakened.siege_altar.incomplete");

    /** Accepted sacrifices — any relic item. */
    private static boolean isSacrifice(ItemStack stack) {
        // Any item that is a RelicItem counts; count and NBT are not checked.
        return stack.getItem() instanceof RelicItem;
    }

    public SiegeAltarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Runs once per block instance at registration, so FrameHolograms learns which frame spec
        // belongs to this pedestal type before any altar is placed.
        FrameHolograms.trackPedestalType(this, FRAME);
    }

    /** Placing the altar shows the frame holograms as a build guide. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Holograms are only started on the server; a client-side placement does nothing here.
        if (level instanceof ServerLevel server) FrameHolograms.activate(server, pos);
    }

    // Held-item interaction fires first: the relic is what we offer.
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return offerRelic(stack, level, pos, player);
    }

    private InteractionResult offerRelic(ItemStack stack, Level level, BlockPos pos, Player player) {
        // Anything other than a relic is passed on to the empty-hand use, which explains the altar.
        if (!isSacrifice(stack)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // The client only acknowledges the use; the checks, the relic cost and the summon all run
        // on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (level instanceof ServerLevel server) {
            // The open sky is checked first, then the frame.
            if (!hasOpenSky(server, pos)) {
                player.displayClientMessage(Component.translatable("awakened.siege_altar.no_sky"), true);
                return InteractionResult.SUCCESS;
            }
            Component frameFault = frameFault(server, pos);
            if (frameFault != null) {
                FrameHolograms.activate(server, pos); // show the build guide again
                player.displayClientMessage(frameFault, true); // names the exact position of the missing piece
                return InteractionResult.SUCCESS;
            }
            // The relic is spent only after both checks pass, so a failed attempt never costs it.
            // In creative it is kept.
            if (!player.getAbilities().instabuild) stack.shrink(1); // survival: spend the relic
            summon(server, pos);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    // Hand interaction: with no sacrifice held, the pedestal explains itself —
    // in the action bar AND as the in-world hologram of the frame.
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel server) {
            FrameHolograms.activate(server, pos);
            // Same order as offerRelic: the sky fault first, then the first frame fault, else the
            // offer prompt.
            Component fault = !hasOpenSky(server, pos) ? Component.translatable("awakened.siege_altar.no_sky") : frameFault(server, pos);
            player.displayClientMessage(fault != null ? fault : Component.translatable("awakened.siege_altar.offer"), true);
        }
        return InteractionResult.SUCCESS; // server-only messaging; client echo is inert
    }

    private static boolean hasOpenSky(ServerLevel level, BlockPos pos) {
        // The block above the pedestal is tested, so the pedestal's own solid block does not count
        // as cover.
        return level.canSeeSky(pos.above());
    }

    /** The first frame fault; null when the frame is complete. */
    @Nullable
    private static Component frameFault(ServerLevel level, BlockPos pos) {
        return SummonFrame.firstFault(level, pos, FRAME);
    }

    // The summon: pillar + arena dome + particles and sounds, then the boss.
    private static void summon(ServerLevel level, BlockPos pos) {
        Vec3 center = Vec3.atCenterOf(pos);
        // The pillar's base sits 0.4 below the block center, which is 0.1 above the pedestal's
        // bottom face.
        Vfx.pillar(level, center.add(0, -0.4, 0), 1.4, 9.0, 0xFFB020, 40);  // the relic, burning upward
        Vfx.dome(level, center, 6.0, 0xFF6A16, 30);                          // the arena seals around it
        Fx.burst(level, ParticleTypes.REVERSE_PORTAL, center.add(0, 1.0, 0), 80, 1.5, 0.2);
        Fx.burst(level, ParticleTypes.LAVA, center, 30, 1.0, 0.1);
        Fx.sound(level, center, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 1.4f, 0.6f);
        Fx.sound(level, center, SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 1.6f, 0.5f);

        LeviathanEntity boss = new LeviathanEntity(AwakenedEntities.LEVIATHAN.get(), level);
        // The boss stands on top of the pedestal, centered on the block, facing a random yaw
        // between 0 and 360.
        boss.snapTo(center.x, pos.getY() + 1, center.z, level.getRandom().nextFloat() * 360f, 0f);
        // The effects above play before the boss is added to the world.
        level.addFreshEntity(boss);
    }
}
