/*
 * Reads the JSON resources under player_animations from the client's resource manager on the first
 * non-null get call, then caches the map for every later lookup. Each file's "animations" object
 * yields one Clip per object entry, keyed by the file's namespace and the entry name; a later
 * entry with the same id replaces an earlier one. A Clip holds an optional rotation and position
 * Track per Bone. Sampling wraps time for looping clips, then the Track interpolates between
 * time-sorted keys, easing spans with functions from NpcEasing.
 */
package com.fensaro.awakened.client.npc;

import com.fensaro.awakened.Awakened;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.floats.Float2FloatFunction;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Parses {@code player_animations/*.json} into clips for the NPC pose pass. Each clip holds
 * per-bone rotation and position keyframe tracks that are interpolated when sampled.
 * Clips are loaded lazily on first lookup.
 */
public final class NpcClipLibrary {
    private static final String DIR = "player_animations";
    private NpcClipLibrary() {}

    /** Every bone a clip can drive; bones with other names are ignored. */
    public enum Bone {
        HEAD("head"), BODY("body"), TORSO("torso"),
        RIGHT_ARM("right_arm"), LEFT_ARM("left_arm"),
        RIGHT_LEG("right_leg"), LEFT_LEG("left_leg");

        public final String libName;
        Bone(String libName) { this.libName = libName; }

        @Nullable
        public static Bone of(String name) {
            // Linear scan with an exact, case-sensitive match; a null result makes Clip.parse skip
            // that bone entry.
            for (Bone b : values()) if (b.libName.equals(name)) return b;
            return null;
        }
    }

    /**
     * Null until the first lookup. Nothing in this class resets it, so resources that change after
     * the first load are not read again.
     */
    @Nullable private static Map<Identifier, Clip> clips;

    /** The clip bound to {@code id}, or null if {@code id} is null or no such clip exists. */
    @Nullable
    public static Clip get(@Nullable Identifier id) {
        if (id == null) return null;
        // The first lookup pays for scanning and parsing every matching resource.
        if (clips == null) clips = load();
        return clips.get(id);
    }

    private static Map<Identifier, Clip> load() {
        Map<Identifier, Clip> out = new HashMap<>();
        Map<Identifier, Resource> files = Minecraft.getInstance().getResourceManager()
                .listResources(DIR, id -> id.getPath().endsWith(".json"));
        for (var file : files.entrySet()) {
            // try-with-resources closes the reader even when parsing throws.
            try (var reader = file.getValue().openAsReader()) {
                // A root that is not a JSON object throws here, and the catch below skips the
                // whole file.
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject animations = root.getAsJsonObject("animations");
                // A file without an "animations" object adds no clips.
                if (animations == null) continue;
                for (var anim : animations.entrySet()) {
                    if (!anim.getValue().isJsonObject()) continue;
                    // Clips carry no namespace inside the file; resolve them within the namespace
                    // of the file they were read from.
                    out.put(Identifier.fromNamespaceAndPath(file.getKey().getNamespace(), anim.getKey()),
                            Clip.parse(anim.getValue().getAsJsonObject()));
                }
            } catch (Exception e) {
                // The catch sits outside the entry loop, so a failure partway through a file keeps
                // the clips already added from it and skips the rest. Loading then moves on to the
                // next file.
                Awakened.LOGGER.warn("Failed to read NPC clip {}: {}", file.getKey(), e.toString());
            }
        }
        return out;
    }

    /** A parsed clip: per-bone rotation (degrees) and position (px) tracks. */
    public static final class Clip {
        /**
         * Length in seconds, read from animation_length; 0 when absent, which turns off wrapping
         * in sample.
         */
        private final float length;
        private final boolean loop;
        /**
         * True for "loop" and for "hold_on_last_frame". loops() reports this flag, while time
         * wrapping uses only loop.
         */
        private final boolean keeps;
        /**
         * Indexed by Bone ordinal. A null slot means the clip does not drive that channel for that
         * bone.
         */
        private final Track[] rotation = new Track[Bone.values().length];
        private final Track[] position = new Track[Bone.values().length];

        private Clip(float length, boolean loop, boolean keeps) {
            this.length = length;
            this.loop = loop;
            this.keeps = keeps;
        }

        static Clip parse(JsonObject json) {
            float length = json.has("animation_length") ? json.get("animation_length").getAsFloat() : 0f;
            JsonElement loopEl = json.get("loop");
            // A missing "loop", or an object, array or null value, leaves both loop and hold
            // false.
            boolean prim = loopEl != null && loopEl.isJsonPrimitive();
            // Accepts a JSON boolean or the string "true". For example, "loop":
            // "hold_on_last_frame" gives loop false, hold true and keeps true.
            boolean loop = prim && (loopEl.getAsJsonPrimitive().isBoolean()
                    ? loopEl.getAsBoolean() : "true".equals(loopEl.getAsString()));
            // A boolean primitive reads as "true" or "false" here, so it never sets hold.
            boolean hold = prim && "hold_on_last_frame".equals(loopEl.getAsString());
            Clip clip = new Clip(length, loop, loop || hold);

            JsonObject bones = json.getAsJsonObject("bones");
            if (bones != null) {
                for (var e : bones.entrySet()) {
                    Bone bone = Bone.of(e.getKey());
                    if (bone == null || !e.getValue().isJsonObject()) continue;
                    JsonObject b = e.getValue().getAsJsonObject();
                    // Either channel may come back null when it is absent or has no usable keys.
                    // drives() then reports the bone as driven only if the other channel exists.
                    clip.rotation[bone.ordinal()] = Track.parse(b.get("rotation"));
                    clip.position[bone.ordinal()] = Track.parse(b.get("position"));
                }
            }
            return clip;
        }

        public float length() { return length; }

        /**
         * Hold clips also report true, so callers keep them past their length even though their
         * time is never wrapped.
         */
        public boolean loops() { return keeps; }

        /** Whether this clip drives {@code bone} at all. */
        public boolean drives(Bone bone) {
            return rotation[bone.ordinal()] != null || position[bone.ordinal()] != null;
        }

        /** Writes the sampled Euler rotation (degrees) of {@code bone} into {@code out[0..2]}. */
        public void rotation(Bone bone, float seconds, float[] out) {
            sample(rotation[bone.ordinal()], seconds, out);
        }

        /** Writes the sampled position (px) of {@code bone} into {@code out[0..2]}. */
        public void position(Bone bone, float seconds, float[] out) {
            sample(position[bone.ordinal()], seconds, out);
        }

        private void sample(@Nullable Track track, float seconds, float[] out) {
            // An undriven channel writes zeros instead of leaving out unchanged.
            if (track == null) {
                out[2] = out[1] = out[0] = 0f;
                return;
            }
            // With loop on and length 2, seconds 5.5 becomes t = 1.5. Hold clips pass seconds
            // through unchanged, and the Track clamps past its last key, which holds the final
            // pose. Java's % keeps the sign, so a negative seconds value stays negative and
            // returns the first key.
            float t = loop && length > 0f ? seconds % length : seconds;
            track.sample(t, out);
        }
    }

    /** One sampled channel: time-sorted keys, each span following the easing of the key it ends at. */
    private static final class Track {
        private final float[] times;
        private final float[][] values;                  // {x, y, z} per key
        private final Float2FloatFunction[] easings;     // easing of the span ending at key i

        private Track(float[] times, float[][] values, Float2FloatFunction[] easings) {
            this.times = times;
            this.values = values;
            this.easings = easings;
        }

        @Nullable
        static Track parse(@Nullable JsonElement el) {
            // An absent channel gives no track, so the clip does not drive that channel.
            if (el == null) return null;
            List<float[]> keys = new ArrayList<>();
            List<Float2FloatFunction> eases = new ArrayList<>();

            if (el.isJsonArray()) {                      // constant track: one value for the clip
                float[] v = vector(el);
                if (v != null) {
                    // Each key is packed as {time, x, y, z} so it can be sorted by its first slot.
                    keys.add(new float[]{0f, v[0], v[1], v[2]});
                    eases.add(null);
                }
            } else if (el.isJsonObject()) {
                for (var k : el.getAsJsonObject().entrySet()) {
                    float time;
                    try {
                        // A key such as "0.5" becomes time 0.5 seconds on the clip's clock.
                        time = Float.parseFloat(k.getKey());
                    } catch (NumberFormatException e) {
                        continue;                        // non-numeric keys are not keyframes
                    }
                    JsonElement value = k.getValue();
                    Float2FloatFunction ease = null;
                    float[] v;
                    if (value.isJsonObject()) {          // rich keyframe: grab vector or a pre/post side
                        JsonObject o = value.getAsJsonObject();
                        // Priority is "vector", then "post", then "pre". The value found must
                        // still be an array of at least three numbers.
                        JsonElement vec = o.has("vector") ? o.get("vector")
                                : o.has("post") ? o.get("post") : o.get("pre");
                        v = vector(vec);
                        // An unknown easing name yields null, which sample treats as linear.
                        if (o.has("easing")) ease = NpcEasing.named(o.get("easing").getAsString());
                    } else {
                        v = vector(value);
                    }
                    // Keys whose vector cannot be read are dropped together with their easing, so
                    // the two lists stay aligned.
                    if (v != null) {
                        keys.add(new float[]{time, v[0], v[1], v[2]});
                        eases.add(ease);
                    }
                }
            }
            // An empty track counts as absent, so sample never has to handle zero keys.
            if (keys.isEmpty()) return null;

            // Sorts indices rather than keys so each value stays paired with its easing. Object
            // sorting in Arrays.sort is stable, so keys with equal times keep their file order.
            Integer[] order = new Integer[keys.size()];
            for (int i = 0; i < order.length; i++) order[i] = i;
            Arrays.sort(order, (a, b) -> Float.compare(keys.get(a)[0], keys.get(b)[0]));
            float[] times = new float[order.length];
            float[][] values = new float[order.length][];
            Float2FloatFunction[] easings = new Float2FloatFunction[order.length];
            for (int i = 0; i < order.length; i++) {
                float[] k = keys.get(order[i]);
                times[i] = k[0];
                values[i] = new float[]{k[1], k[2], k[3]};
                easings[i] = eases.get(order[i]);
            }
            return new Track(times, values, easings);
        }

        @Nullable
        private static float[] vector(@Nullable JsonElement el) {
            if (el == null || !el.isJsonArray()) return null;
            JsonArray a = el.getAsJsonArray();
            // Fewer than three elements rejects the key; elements after the third are ignored.
            if (a.size() < 3) return null;
            float[] v = new float[3];
            for (int i = 0; i < 3; i++) {
                try {
                    v[i] = a.get(i).getAsFloat();
                } catch (RuntimeException e) {
                    // One unreadable component becomes 0 instead of dropping the whole key.
                    v[i] = 0f;                           // non-numeric component
                }
            }
            return v;
        }

        void sample(float t, float[] out) {
            int n = times.length;
            // Before the first key, or with a single key, the first value is held. times[0] always
            // exists because parse never builds an empty track.
            if (t <= times[0] || n == 1) { copy(values[0], out); return; }
            // Finds the first key later than t. The span from key i-1 to key i uses the easing
            // stored at i.
            for (int i = 1; i < n; i++) {
                if (t < times[i]) {
                    float span = times[i] - times[i - 1];
                    // Near-zero spans jump straight to the later value instead of dividing by
                    // almost nothing. Example: keys at 0 s (0,0,0) and 1 s (90,0,0), t = 0.25,
                    // give f = 0.25 and x = 22.5; with easeInQuad f = 0.0625 and x = 5.625.
                    float f = span <= 1.0e-5f ? 1f : (t - times[i - 1]) / span;
                    if (easings[i] != null) f = easings[i].get(f);
                    float[] a = values[i - 1], b = values[i];
                    out[0] = a[0] + (b[0] - a[0]) * f;
                    out[1] = a[1] + (b[1] - a[1]) * f;
                    out[2] = a[2] + (b[2] - a[2]) * f;
                    return;
                }
            }
            // Past the last key the final value is held.
            copy(values[n - 1], out);
        }

        private static void copy(float[] v, float[] out) {
            out[0] = v[0];
            out[1] = v[1];
            out[2] = v[2];
        }
    }
}
