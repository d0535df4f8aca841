package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Cryokinetic — control cold and encase foes in ice.
 *
 * <p>Kit: Frost Breath (close-range cone, stacks Frostbite), Ice Shard, Frozen
 * Solid, Glacial Slide, and Blizzard (a freezing storm around the caster).
 */
public final class CryokineticPower extends Power {
    public CryokineticPower() {
        // List order sets the slots; signatureSlot 2 picks the third entry, FrozenSolidAbility.
        super(
                "cryokinetic",
                List.of(
                        new FrostBreathAbility(),
                        new IceShardAbility(),
                        new FrozenSolidAbility(),
                        new GlacialSlideAbility(),
                        new BlizzardAbility()));
    }

    @Override
    public int themeColor() {
        // Opaque ARGB form of CryoFx.FROST; change both together.
        return 0xFF66E0FF;
    }

    @Override
    public int signatureSlot() {
        return 2; // Frozen Solid
    }

    /** Sweep Frostbite while awakened. */
    @Override
    public void passiveTick(final ServerPlayer player, final PowerData data) {
        super.passiveTick(player, data);
        MinecraftServer server = player.level().getServer();
        if (server != null) {
            // tickAll sweeps every mark server-wide, and runs once per server tick however many
            // cryokinetics call it.
            Frostbite.tickAll(server);
        }
    }

    @Override
    public void onAwaken(final ServerPlayer player) {
        ServerLevel level = player.level();
        // Burst centered one block up, its ring just above the feet.
        Vec3 c = player.position().add(0, 1.0, 0);
        // A contained frost blast, then a cloud of suspended crystals.
        CryoFx.frostBurst(level, c, 3.2, player.position().add(0, 0.1, 0));
        CryoFx.crystals(level, c, 60, 1.3);
        Fx.sound(level, player.position(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.2F, 0.5F);
    }
}
