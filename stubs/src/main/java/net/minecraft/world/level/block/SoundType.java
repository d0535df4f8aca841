package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

/** Stand-in for net.minecraft.world.level.block.SoundType, the host's class of that name: the sounds a block makes. */
public class SoundType {
    /**
     * Every sound here is null, where the game's sound types carry real sound events. The volume
     * and pitch values match the game's.
     */
    public static final SoundType STONE = new SoundType(1, 1, null, null, null, null, null);
    public static final SoundType METAL = new SoundType(1, 1.5F, null, null, null, null, null);
    public static final SoundType DEEPSLATE = new SoundType(1, 1, null, null, null, null, null);
    private final float volume, pitch;
    private final SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume; this.pitch = pitch;
        this.breakSound = breakSound; this.stepSound = stepSound; this.placeSound = placeSound; this.hitSound = hitSound; this.fallSound = fallSound;
    }

    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getStepSound() { return stepSound; }
    public SoundEvent getPlaceSound() { return placeSound; }
    public SoundEvent getHitSound() { return hitSound; }
    public SoundEvent getFallSound() { return fallSound; }
}
