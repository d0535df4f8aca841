package net.minecraft.world.entity.player;

/** Stand-in for net.minecraft.world.entity.player.Abilities, the host's player abilities: flight, creative building, speeds. */
public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
    private float flyingSpeed = 0.05f, walkingSpeed = 0.1f;

    public float getFlyingSpeed() { return flyingSpeed; }
    public void setFlyingSpeed(float v) { flyingSpeed = v; }
    public float getWalkingSpeed() { return walkingSpeed; }
    public void setWalkingSpeed(float v) { walkingSpeed = v; }
}
