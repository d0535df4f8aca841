package com.fensaro.awakened.client;

import com.fensaro.awakened.content.pyrokinetic.FlameTone;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/// Looping sound rig: while a caster is lit, a configured set of [Layer]s plays
/// on the client, following the caster, with volume and pitch shaped by an optional
/// throttle and faded out on release. [PyroBeamSound] and [PyroJetSound] build on this
/// with their own lit predicates.
public final class PyroLoopSound {

     /// Per-tick easing factor toward the target pitch and volume
     private static final float EASE = 0.3F;

    private final IntPredicate lit;
    private final Layer[] layers;
    private final ToDoubleFunction<LivingEntity> throttle;
    private final boolean bystanders;
    private final Texture texture;

    // One looping voice. Onset delays its rise until the throttle passes it; fadeTicks is
    // the length of the release fade.
    public record Layer(Supplier<SoundEvent> sound, float volume, float basePitch, float pitchRise, float volumeFloor,
                        float onset, boolean blueGated, int fadeTicks) {

         /**
          * Release length in ticks when tail is not called.
          */
         public static final int DEFAULT_FADE_TICKS = 6;

        public Layer(SoundEvent sound, float volume, float basePitch) {
            this(() -> sound, volume, basePitch);
        }

        public Layer(Supplier<SoundEvent> sound, float volume, float basePitch) {
            this(sound, volume, basePitch, 0F, 1F);
        }

        public Layer(SoundEvent sound, float volume, float basePitch, float pitchRise, float volumeFloor) {
            this(() -> sound, volume, basePitch, pitchRise, volumeFloor);
        }

        public Layer(Supplier<SoundEvent> sound, float volume, float basePitch, float pitchRise,
                     float volumeFloor) {
            this(sound, volume, basePitch, pitchRise, volumeFloor, 0F, false, DEFAULT_FADE_TICKS);
        }

        /// Layer that only starts sounding once the raw ramp crosses `onset` (0 = always)
        public Layer arrivesAt(float onset) {
            // Onset is capped below 1, so rise never divides by zero.
            return new Layer(sound, volume, basePitch, pitchRise, volumeFloor, Mth.clamp(onset, 0F, 0.99F), blueGated, fadeTicks);
        }

        /// The layer swells only in blue heat: the shared [FlameTone] scales its volume
        public Layer blueOnly() {
            return new Layer(sound, volume, basePitch, pitchRise, volumeFloor, onset, true, fadeTicks);
        }

        /// Release fade in ticks: longer for cues that should decay rather than cut
        public Layer tail(int ticks) {
            // At least 1 tick, so the release step in tick never divides by zero.
            return new Layer(sound, volume, basePitch, pitchRise, volumeFloor, onset, blueGated, Math.max(1, ticks));
        }

        /// Ramp mapped through the onset dead zone: 0 until onset, linear remap to 1 at full
        private float rise(float throttle) {
            // Example: with onset 0.55, throttle 0.775 gives (0.775 - 0.55) / 0.45 = 0.5.
            return onset <= 0F ? throttle : Mth.clamp((throttle - onset) / (1F - onset), 0F, 1F);
        }

        /// Pitch while lit at this throttle: base at full, down to base minus rise at none
        float pitchAt(float throttle) {
            // Example: base 0.7 and rise 0.25 give pitch 0.45 at zero throttle and 0.7 at full.
            return basePitch - pitchRise * (1F - rise(throttle));
        }

        /// Volume while lit: before onset a gated layer is silent; past it, linear from floor
        /// to 1, scaled by the tone's blue fraction when the layer is blue-gated
        float volumeAt(float throttle, FlameTone tone) {
            float t = rise(throttle);
            // A layer with an onset is silent until its rise is positive. A layer without one sits
            // at its floor even at throttle 0, for example 0.36 * 0.55 = 0.198.
            float ramp = onset > 0F && t <= 0F ? 0F : volumeFloor + (1F - volumeFloor) * t;
            return volume * ramp * (blueGated ? tone.blueFraction() : 1F);
        }
    }

    /// Optional per-entity tick run once per client tick while lit (inside `ride`), given
    /// the throttle and the rider's [FlameTone]
    @FunctionalInterface
    public interface Texture {
        void tick(LivingEntity rider, float throttle, FlameTone tone);
    }

    /**
     * Keyed by entity id. Each array slot holds the instance for the layer at the same index.
     */
    private final Map<Integer, Instance[]> playing = new HashMap<>();

    private PyroLoopSound(IntPredicate lit, ToDoubleFunction<LivingEntity> throttle, boolean bystanders,
                          Texture texture, Layer[] layers) {
        this.lit = lit;
        this.throttle = throttle;
        this.bystanders = bystanders;
        this.texture = texture;
        this.layers = layers;
    }

    /// Wires the layers to a caster's `trigger` animation: lit exactly while it plays
    public static void register(IEventBus gameBus, Identifier trigger, Layer... layers) {
        register(gameBus, trigger, null, false, null, layers);
    }

    /// As above, with a throttle shaping volume and pitch, optional bystander hearing and an
    /// optional texture tick
    public static void register(IEventBus gameBus, Identifier trigger, ToDoubleFunction<LivingEntity> throttle,
                                boolean bystanders, Texture texture, Layer... layers) {
        register(gameBus, id -> AwakenedAnimations.isPlaying(id, trigger), throttle, bystanders, texture, layers);
    }

    /// Wires the layers to any lit predicate over entity ids; a null `throttle` means full
    /// output: the general form behind the trigger overloads
    public static void register(IEventBus gameBus, IntPredicate lit, ToDoubleFunction<LivingEntity> throttle,
                                boolean bystanders, Texture texture, Layer... layers) {
        PyroLoopSound loop = new PyroLoopSound(lit, throttle, bystanders, texture, layers);
        // Each registration owns its own tick listener and playing map.
        gameBus.addListener((ClientTickEvent.Post event) -> loop.onClientTick());
    }

    /// Plays a single cue at an entity's eye position, its pitch scaled by the tone
    public static void oneShot(LivingEntity rider, SoundEvent sound, float volume, float pitch, FlameTone tone) {
        Vec3 at = rider.getEyePosition();
        Minecraft.getInstance().getSoundManager().play(
                new SimpleSoundInstance(sound, sourceOf(rider), volume,
                        pitch * tone.soundPitch(), SoundInstance.createUnseededRandom(), at.x, at.y, at.z));
    }

    /**
     * Pruning runs before the level check, so finished entries are also cleared when no level is
     * loaded.
     */
    private void onClientTick() {
        Minecraft mc = Minecraft.getInstance();
        // Drop entities whose layers have all stopped
        playing.values().removeIf(set -> {
            for (Instance i : set) if (!i.isStopped()) return false;
            return true;
        });
        if (mc.level == null || mc.player == null) return;

        ClipBearers.forEachCaster(mc.level, player -> ride(mc, player));
    }

    /// Starts missing or finished layers for a lit caster and runs its texture tick.
    private void ride(Minecraft mc, LivingEntity player) {
        boolean local = player == mc.player;
        // Without bystanders, only the local player's own casting is heard.
        if (!local && !bystanders) return;
        // An unlit caster gets no new instances. Instances already playing handle their own
        // release in tick.
        if (!lit.test(player.getId())) return;
        Instance[] set = playing.get(player.getId());
        if (set == null) {
            set = new Instance[layers.length];
            playing.put(player.getId(), set);
        }
        for (int n = 0; n < layers.length; n++) {
            // A layer that is still fading out is not stopped, so it is kept and eased back up
            // instead of being doubled.
            if (set[n] == null || set[n].isStopped() || !mc.getSoundManager().isActive(set[n])) {
                set[n] = new Instance(this, layers[n], player, local);
                mc.getSoundManager().play(set[n]);
            }
        }
        // Runs on every client tick that the caster is lit and heard, after the layers are
        // ensured.
        if (texture != null) texture.tick(player, throttleOf(player), FlameTone.forHeat(PyroClientHeat.heat(player)));
    }

    /// Players sound on the player channel, everything else on hostile
    private static SoundSource sourceOf(LivingEntity rider) {
        return rider instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    private float throttleOf(LivingEntity player) {
        // A null throttle means full output.
        return throttle == null ? 1F : (float) throttle.applyAsDouble(player);
    }

    private static final class Instance extends AbstractTickableSoundInstance {
        private final PyroLoopSound owner;
        private final Layer layer;
        private final LivingEntity rider;
        private final boolean local;

        private Instance(PyroLoopSound owner, Layer layer, LivingEntity rider, boolean local) {
            super(layer.sound().get(), sourceOf(rider), SoundInstance.createUnseededRandom());
            this.owner = owner;
            this.layer = layer;
            this.rider = rider;
            this.local = local;
            // Local instances are relative with zero offset, so they stay at the listener. The
            // starting volume of 0.02 is above the 0.01 stop threshold.
            this.looping = true;
            this.delay = 0;
            this.relative = local;
            follow();
            // Start near silent and ease in
            this.volume = 0.02F;
            // Start at the pitch for the current throttle and tone
            this.pitch = layer.pitchAt(owner.throttleOf(rider)) * tone().soundPitch();
        }

        // Local sounds play relative to the listener; others track the rider's position
        private void follow() {
            if (local) {
                this.x = 0.0;
                this.y = 0.0;
                this.z = 0.0;
            } else {
                this.x = rider.getX();
                this.y = rider.getY();
                this.z = rider.getZ();
            }
        }

        /// Recomputed each tick so heat changes carry into pitch and volume
        private FlameTone tone() {
            return FlameTone.forHeat(PyroClientHeat.heat(rider));
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            // Stop once the rider is gone, the local player changed, or the level changed
            if (rider.isRemoved() || local && mc.player != rider || mc.level != rider.level()) {
                this.stop();
                return;
            }
            follow();
            boolean on = owner.lit.test(rider.getId());
            float throttle = owner.throttleOf(rider);
            FlameTone tone = tone();
            float targetPitch = layer.pitchAt(throttle) * tone.soundPitch();
            // Pitch eases 30% toward its target every tick, lit or releasing.
            this.pitch += (targetPitch - this.pitch) * EASE;
            // Volume eases toward the layer's target while lit
            if (on) {
                // The volume eases toward the target and then returns, so the release path below
                // runs only while unlit.
                this.volume += (layer.volumeAt(throttle, tone) - this.volume) * EASE;
                return;
            }
            // Release fades over the layer's tail instead of cutting
            this.volume -= layer.volume() / layer.fadeTicks();
            // The release step is a fixed fraction of the layer's full volume. For example, 0.36
            // with a tail of 10 drops 0.036 per tick, so a quieter voice ends sooner.
            if (this.volume <= 0.01F) this.stop();
        }
    }
}
