package net.minecraft.client.animation;

/** Stand-in for net.minecraft.client.animation.AnimationChannel: one bone property's keyframes. */
public record AnimationChannel(Target target, Keyframe... keyframes) {
    /**
     * Empty here; the real target applies a value to a model part.
     */
    public interface Target {
    }

    public interface Interpolation {
    }

    public static final class Targets {
        public static final Target POSITION = new Target() {}, ROTATION = new Target() {}, SCALE = new Target() {};
    }

    public static final class Interpolations {
        public static final Interpolation LINEAR = new Interpolation() {}, CATMULLROM = new Interpolation() {};
    }
}
