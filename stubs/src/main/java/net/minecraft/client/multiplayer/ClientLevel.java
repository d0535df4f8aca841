package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.client.multiplayer.ClientLevel: the client's copy of a level. */
public class ClientLevel extends Level {
    public ClientLevel() { super(OVERWORLD, true); }

    @Override
    public List<AbstractClientPlayer> players() { return getEntitiesOfClass(AbstractClientPlayer.class, null); }

    public Iterable<Entity> entitiesForRendering() { return getEntities(null, null); }

    /** The particle is made through the client's particle engine, which keeps it. */
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }
}
