package net.minecraft.world.entity;

/** Stand-in for net.minecraft.world.entity.WalkAnimationState, the host's limb-swing tracker: keeps a speed and a position. */
public class WalkAnimationState {
    private float speedOld, speed, position;

    public void update(float target, float factor) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed;
    }
    public float speed() { return speed; }
    public float position() { return position; }
    public float speed(float pt) { return speedOld + (speed - speedOld) * pt; }
    public float position(float pt) { return position - speed * (1 - pt); }
}
