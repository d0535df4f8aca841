package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for net.minecraft.client.multiplayer.ClientLevel: the client's copy of a level; its blocks are the server level's the host connects it to (the chunks the server sends). */
public class ClientLevel extends Level {
    private Level server;

    public ClientLevel() { super(OVERWORLD, true); }

    /** The level whose chunks this one receives. */
    public void receiveChunksFrom(Level server) { this.server = server; }

    @Override
    public BlockState getBlockState(BlockPos pos) { return server != null ? server.getBlockState(pos) : super.getBlockState(pos); }

    @Override
    public List<AbstractClientPlayer> players() { return getEntitiesOfClass(AbstractClientPlayer.class, null); }

    public Iterable<Entity> entitiesForRendering() { return getEntities(null, null); }

    /** Drops an entity the server no longer has. */
    public void removeEntity(Entity entity, Entity.RemovalReason reason) {
        entity.remove(reason);
        forgetGone();
    }

    /** The particle is made through the client's particle engine, which keeps it. */
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    /** A sound the client plays for itself (or the local player's own). */
    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, random, x, y, z));
    }

    @Override
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (except == Minecraft.getInstance().player) playLocalSound(x, y, z, sound, source, volume, pitch, false);
    }

    @Override
    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    @Override
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }
}
