package net.minecraft.client;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;

/** Stand-in for net.minecraft.client.Options: the client settings and vanilla key mappings. */
public class Options {
    private static final KeyMapping.Category MOVE = new KeyMapping.Category(Identifier.withDefaultNamespace("movement"));
    private static final KeyMapping.Category PLAY = new KeyMapping.Category(Identifier.withDefaultNamespace("gameplay"));
    private static final KeyMapping.Category INVENTORY = new KeyMapping.Category(Identifier.withDefaultNamespace("inventory"));
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, MOVE);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, MOVE);
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, MOVE);
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, MOVE);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, MOVE);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, MOVE);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, MOVE);
    /**
     * Attack and use are unbound here (-1 gives the unknown key), while the client binds them to
     * the left and right mouse buttons.
     */
    public final KeyMapping keyAttack = new KeyMapping("key.attack", -1, PLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", -1, PLAY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 81, INVENTORY);
    /** key.hotbar.1 … 9 on the keys 1 … 9. */
    public final KeyMapping[] keyHotbarSlots = java.util.stream.IntStream.rangeClosed(1, 9).mapToObj(i -> new KeyMapping("key.hotbar." + i, 48 + i, INVENTORY)).toArray(KeyMapping[]::new);
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", 294, PLAY);
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Boolean> toggleSprint = new OptionInstance<>(false);
    private final OptionInstance<Boolean> toggleCrouch = new OptionInstance<>(false);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>(false);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { cameraType = type; }
    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Double> fovEffectScale() { return fovEffectScale; }
    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
    public OptionInstance<Boolean> toggleSprint() { return toggleSprint; }
    public OptionInstance<Boolean> toggleCrouch() { return toggleCrouch; }
    public OptionInstance<Boolean> hideLightningFlash() { return hideLightningFlash; }
    public OptionInstance<ParticleStatus> particles() { return particles; }
    /**
     * Fixed at 12 chunks here; the client derives it from the render distance option.
     */
    public int getEffectiveRenderDistance() { return 12; }
}
