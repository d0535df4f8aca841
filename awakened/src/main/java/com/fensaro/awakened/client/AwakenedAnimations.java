package com.fensaro.awakened.client;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.client.npc.NpcClipLibrary;
import com.fensaro.awakened.client.render.HydroHands;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.ProneFlight;
import com.fensaro.awakened.core.npc.ClipBearer;
import com.zigythebird.playeranim.accessors.IAnimatedPlayer;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.layered.modifier.AdjustmentModifier;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.easing.EasingType;
import com.zigythebird.playeranimcore.math.Vec3f;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The ability clips on players, played through the player-animation library on one layer: the clip each
 * entity runs (sent by the server, or held client-side by a {@link #holdLoop} predicate), its start and
 * generation, the blend settings per clip, which clips hand the first person to vanilla arms, and the
 * pose modifiers added on top of every clip. NPC clip bearers answer the same queries from their own
 * clip state. Clip lengths come from the same {@code player_animations} files the library reads.
 */
public final class AwakenedAnimations {
    /** The library layer the ability clips play on. */
    public static final Identifier LAYER = AwId.of("abilities");
    /** Above the heat posture (900), so a clip's pose wins. */
    private static final int PRIORITY = 1000;

    private static final Identifier FIRE_JETS = AwId.of("fire_jets");
    private static final Identifier AERO_GLIDE = AwId.of("aero_glide");

    /** A bone adjustment added on top of whatever the clip writes; empty leaves the bone alone. */
    @FunctionalInterface
    public interface PoseModifier {
        Optional<AdjustmentModifier.PartModifier> bone(String bone, Entity avatar, boolean firstPerson, float partialTick);
    }

    private record Transition(int inTicks, EasingType inEase, int outTicks, EasingType outEase) {
    }

    /** One entity's triggered clip: since which game tick, its play number, and whether a hold loop owns it. */
    private record Run(Identifier clip, long start, int generation, boolean held) {
    }

    private static final Map<Identifier, Transition> TRANSITIONS = new HashMap<>();
    private static final Map<Identifier, Predicate<Player>> HOLDS = new LinkedHashMap<>();
    private static final Map<Identifier, Predicate<Player>> VANILLA_FIRST_PERSON = new HashMap<>();
    private static final List<PoseModifier> MODIFIERS = new CopyOnWriteArrayList<>();
    private static final Int2ObjectMap<Run> RUNS = new Int2ObjectOpenHashMap<>();
    private static int generation;
    private static ClientLevel lastLevel;
    private static boolean logged;

    // Jet posture, degrees unless noted: hover values blend into the prone cruise by the cruise factor.
    private static final float HOVER_LEAN = 8f, HOVER_ARM = 12f, HOVER_ARM_SPLAY = 24f, CRUISE_ARM_SPLAY = 10f;
    private static final float HOVER_LEG = -6f, HOVER_LEG_SPLAY = 8f, CRUISE_LEG_SPLAY = 4f;
    /** How far the hip drops when prone, in blocks, to lie inside the low prone box. */
    private static final float CRUISE_SINK = 0.45f;
    /** Travel per tick (blocks) where the cruise posture starts and where it is full — the jet engine's hysteresis band. */
    private static final double CRUISE_FROM = 0.30, CRUISE_FULL = 0.55;
    /** First-person arms track the camera pitch up to this angle. */
    private static final float FP_ARM_LIMIT = 55f;
    /** Vanilla's crouch arm offset (0.4 rad), added to aimed arms. */
    private static final float CROUCH_ARM_DEG = 22.918f;
    /** Glide bank per degree of yaw turned in a tick, and its cap. */
    private static final float BANK_PER_TURN = 2.5f, BANK_MAX = 35f;

    private AwakenedAnimations() {
    }

    /** Adds the clip layer to every avatar and starts the per-tick bookkeeping. */
    public static void register() {
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER, PRIORITY, avatar -> {
            PlayerAnimationController controller = new PlayerAnimationController();
            controller.addModifier(new AdjustmentModifier(bone -> Optional.ofNullable(
                    combined(bone, avatar, HydroHands.ownFirstPerson(avatar), partialTick()))));
            return controller;
        });
        NeoForge.EVENT_BUS.addListener(AwakenedAnimations::onClientTick);
    }

    /** Blend-in and blend-out length (ticks) and easing for a clip. */
    public static void transitions(Identifier clip, int inTicks, EasingType inEase, int outTicks, EasingType outEase) {
        TRANSITIONS.put(clip, new Transition(inTicks, inEase, outTicks, outEase));
    }

    /** Holds {@code clip} on every player for whom {@code holds} is true, and stops it when it turns false. */
    public static void holdLoop(Identifier clip, Predicate<Player> holds) {
        HOLDS.put(clip, holds);
    }

    /**
     * A first-person rule for {@code clip}: while {@code vanilla} holds, vanilla's arms show; otherwise no arms are
     * drawn (a caller may draw its own). Clips without a rule show their own arms through the library.
     */
    public static void vanillaFirstPerson(Identifier clip, Predicate<Player> vanilla) {
        VANILLA_FIRST_PERSON.put(clip, vanilla);
    }

    public static void addPoseModifier(PoseModifier modifier) {
        MODIFIERS.add(modifier);
    }

    /** Plays {@code clip} on the entity with this id; nothing when the entity isn't loaded. */
    public static void play(int entityId, Identifier clip) {
        Minecraft mc = Minecraft.getInstance();
        Entity entity = mc.level == null ? null : mc.level.getEntity(entityId);
        if (entity != null) start(entity, clip, false);
    }

    /** Stops whatever clip the entity runs. */
    public static void stop(int entityId) {
        RUNS.remove(entityId);
        Minecraft mc = Minecraft.getInstance();
        PlayerAnimationController controller = controller(mc.level == null ? null : mc.level.getEntity(entityId));
        if (controller != null) controller.stop();
    }

    /** Whether {@code clip} is the entity's current clip, including a one-shot blending out past its end. */
    public static boolean isTriggered(int entityId, Identifier clip) {
        ClipBearer bearer = ClipBearers.get(entityId);
        if (bearer != null) return clip.equals(bearer.activeClip());
        Run run = RUNS.get(entityId);
        return run != null && run.clip.equals(clip);
    }

    /** Whether {@code clip} is running on the entity: triggered, and held, looping or within its length. */
    public static boolean isPlaying(int entityId, Identifier clip) {
        if (!isTriggered(entityId, clip)) return false;
        Run run = RUNS.get(entityId);
        return run != null && run.held || running(clip, clipSeconds(entityId));
    }

    public static boolean isJetting(int entityId) {
        return isPlaying(entityId, FIRE_JETS);
    }

    /** Changes with every play, so a replay of the same clip reads as a restart. */
    public static int clipGeneration(int entityId) {
        ClipBearer bearer = ClipBearers.get(entityId);
        if (bearer != null) return bearer.clipSequence();
        Run run = RUNS.get(entityId);
        return run == null ? 0 : run.generation;
    }

    /** Seconds into the entity's current clip, or -1 when it runs none. */
    public static float clipSeconds(int entityId) {
        ClipBearer bearer = ClipBearers.get(entityId);
        if (bearer != null) return bearer.activeClip() == null ? -1f : bearer.clipAge(partialTick()) / 20f;
        Run run = RUNS.get(entityId);
        ClientLevel level = Minecraft.getInstance().level;
        if (run == null || level == null) return -1f;
        return (level.getGameTime() - run.start + partialTick()) / 20f;
    }

    /** Whether the library draws the local player's first-person arms right now (a playing clip without a rule). */
    public static boolean libraryOwnsFirstPerson() {
        Player player = Minecraft.getInstance().player;
        if (player == null) return false;
        Run run = RUNS.get(player.getId());
        return run != null && isPlaying(player.getId(), run.clip)
                && mode(player, run.clip) == FirstPersonMode.THIRD_PERSON_MODEL;
    }

    public static int transitionInTicks(@Nullable Identifier clip) {
        Transition t = clip == null ? null : TRANSITIONS.get(clip);
        return t == null ? 0 : t.inTicks;
    }

    public static int transitionOutTicks(@Nullable Identifier clip) {
        Transition t = clip == null ? null : TRANSITIONS.get(clip);
        return t == null ? 0 : t.outTicks;
    }

    @Nullable
    public static EasingType transitionInEase(@Nullable Identifier clip, @Nullable EasingType fallback) {
        Transition t = clip == null ? null : TRANSITIONS.get(clip);
        return t == null ? fallback : t.inEase;
    }

    @Nullable
    public static EasingType transitionOutEase(@Nullable Identifier clip, @Nullable EasingType fallback) {
        Transition t = clip == null ? null : TRANSITIONS.get(clip);
        return t == null ? fallback : t.outEase;
    }

    /** The summed pose-modifier adjustment of {@code bone} as seen in third person, or null when none applies. */
    @Nullable
    public static AdjustmentModifier.PartModifier thirdPersonModifier(String bone, Entity entity, float partialTick) {
        return combined(bone, entity, false, partialTick);
    }

    /** The arm pitch of the library's first-person arms: they track the camera pitch within ±55°. */
    public static float firstPersonArmPitch(float viewPitch) {
        return Mth.clamp(viewPitch, -FP_ARM_LIMIT, FP_ARM_LIMIT);
    }

    /** Third-person arm pitch while channelling along the look: the look pitch, plus vanilla's crouch offset. */
    public static float aimedChannelArmPitch(LivingEntity entity, float pitch, boolean crouching) {
        return Mth.clamp(pitch + (crouching ? CROUCH_ARM_DEG : 0f), -90f, 90f);
    }

    /** 0 while hovering on the jets, 1 in the prone cruise; by travel speed for bodies without a prone pose. */
    public static float jetCruise(LivingEntity entity) {
        if (!isJetting(entity.getId())) return 0f;
        if (entity instanceof Player player && ProneFlight.holds(player)) return 1f;
        double dx = entity.getX() - entity.xo, dy = entity.getY() - entity.yo, dz = entity.getZ() - entity.zo;
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return (float) Mth.clamp((speed - CRUISE_FROM) / (CRUISE_FULL - CRUISE_FROM), 0.0, 1.0);
    }

    /** Body pitch on the jets: a slight lean in the hover, lying along the look in the cruise. */
    public static float jetBodyPitch(LivingEntity entity) {
        return Mth.lerp(jetCruise(entity), HOVER_LEAN, Mth.clamp(90f + entity.getXRot(), 0f, 180f));
    }

    /** Hip drop (blocks, negative = down) on the jets. */
    public static float jetBodySink(LivingEntity entity) {
        return -CRUISE_SINK * jetCruise(entity);
    }

    /** World arm pitch (0 = hanging down): the body pitch plus the hover's backward set. */
    public static float jetArmPitch(LivingEntity entity) {
        return jetBodyPitch(entity) + HOVER_ARM * (1f - jetCruise(entity));
    }

    public static float jetArmSplay(LivingEntity entity) {
        return Mth.lerp(jetCruise(entity), HOVER_ARM_SPLAY, CRUISE_ARM_SPLAY);
    }

    public static float jetLegPitch(LivingEntity entity) {
        return jetBodyPitch(entity) + HOVER_LEG * (1f - jetCruise(entity));
    }

    public static float jetLegSplay(LivingEntity entity) {
        return Mth.lerp(jetCruise(entity), HOVER_LEG_SPLAY, CRUISE_LEG_SPLAY);
    }

    /** Where the jets blow: straight down in the hover, back against the look in the cruise. */
    public static Vec3 jetExhaustAim(LivingEntity entity, Vec3 look) {
        float c = jetCruise(entity);
        Vec3 aim = new Vec3(-look.x * c, -look.y * c - (1f - c), -look.z * c);
        return aim.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : aim.normalize();
    }

    /** Roll of the glide into the entity's turn, in degrees; 0 when not gliding. */
    public static float surfBankDeg(int entityId) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity entity = level == null ? null : level.getEntity(entityId);
        if (entity == null || !isTriggered(entityId, AERO_GLIDE)) return 0f;
        float turn = Mth.wrapDegrees(entity.getYRot() - entity.yRotO);
        return Mth.clamp(turn * BANK_PER_TURN, -BANK_MAX, BANK_MAX);
    }

    /** Once a world is up, logs which declared clips the resources lack. */
    public static void logLoadedOnce() {
        if (logged || Minecraft.getInstance().level == null) return;
        logged = true;
        Set<Identifier> declared = new LinkedHashSet<>();
        declared.addAll(TRANSITIONS.keySet());
        declared.addAll(HOLDS.keySet());
        declared.addAll(VANILLA_FIRST_PERSON.keySet());
        // The names the code plays: each ability's own id (its clip by default) and each NPC kit's clips.
        com.fensaro.awakened.core.power.PowerRegistry.all().forEach(p -> p.abilities().forEach(a -> declared.add(AwId.of(a.id()))));
        com.fensaro.awakened.core.npc.NpcKits.all().forEach(kit -> declared.addAll(kit.clips()));
        declared.removeIf(id -> NpcClipLibrary.get(id) != null);
        Awakened.LOGGER.info("Animation clips: {} declared clips missing {}", declared.size(), declared);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != lastLevel) {
            RUNS.clear();
            lastLevel = level;
        }
        if (level == null) return;
        // Forget bodies that left; end one-shots once their blend-out is over.
        RUNS.int2ObjectEntrySet().removeIf(e -> {
            Run run = e.getValue();
            if (level.getEntity(e.getIntKey()) == null) return true;
            float seconds = clipSeconds(e.getIntKey());
            float over = seconds - length(run.clip);
            return !run.held && !running(run.clip, seconds)
                    && over * 20f >= transitionOutTicks(run.clip);
        });
        for (Player player : level.players()) {
            Run run = RUNS.get(player.getId());
            boolean busy = run != null && !run.held && isPlaying(player.getId(), run.clip);
            for (Map.Entry<Identifier, Predicate<Player>> hold : HOLDS.entrySet()) {
                boolean wanted = hold.getValue().test(player);
                boolean mine = run != null && run.held && run.clip.equals(hold.getKey());
                if (mine && !wanted) {
                    stop(player.getId());
                    run = null;
                } else if (wanted && !busy && (run == null || !run.held)) {
                    start(player, hold.getKey(), true);
                    run = RUNS.get(player.getId());
                }
            }
            PlayerAnimationController controller = controller(player);
            if (run != null && controller != null) controller.setFirstPersonMode(mode(player, run.clip));
        }
    }

    private static void start(Entity entity, Identifier clip, boolean held) {
        long now = entity.level().getGameTime();
        RUNS.put(entity.getId(), new Run(clip, now, ++generation, held));
        PlayerAnimationController controller = controller(entity);
        if (controller == null) return;
        controller.triggerAnimation(clip, now);
        controller.setHeld(held);
        if (entity instanceof Player player) controller.setFirstPersonMode(mode(player, clip));
    }

    @Nullable
    private static PlayerAnimationController controller(@Nullable Entity entity) {
        return entity instanceof IAnimatedPlayer animated
                && animated.playerAnimLib$getAnimation(LAYER) instanceof PlayerAnimationController c ? c : null;
    }

    /** The clip's own arms without a rule; with one, vanilla's arms while it holds and none otherwise. */
    private static FirstPersonMode mode(Player player, Identifier clip) {
        Predicate<Player> rule = VANILLA_FIRST_PERSON.get(clip);
        if (rule == null) return FirstPersonMode.THIRD_PERSON_MODEL;
        return rule.test(player) ? FirstPersonMode.VANILLA : FirstPersonMode.DISABLED;
    }

    /** A clip with no data runs until stopped; otherwise it runs while looping/held or within its length. */
    private static boolean running(Identifier clip, float seconds) {
        NpcClipLibrary.Clip data = NpcClipLibrary.get(clip);
        return seconds >= 0f && (data == null || data.loops() || seconds <= data.length());
    }

    private static float length(Identifier clip) {
        NpcClipLibrary.Clip data = NpcClipLibrary.get(clip);
        return data == null ? Float.MAX_VALUE : data.length();
    }

    @Nullable
    private static AdjustmentModifier.PartModifier combined(String bone, Entity avatar, boolean firstPerson, float partialTick) {
        float rx = 0, ry = 0, rz = 0, ox = 0, oy = 0, oz = 0;
        boolean any = false;
        for (PoseModifier modifier : MODIFIERS) {
            Optional<AdjustmentModifier.PartModifier> part = modifier.bone(bone, avatar, firstPerson, partialTick);
            if (part.isEmpty()) continue;
            any = true;
            Vec3f r = part.get().rotation(), o = part.get().offset();
            rx += r.x();
            ry += r.y();
            rz += r.z();
            ox += o.x();
            oy += o.y();
            oz += o.z();
        }
        return any ? new AdjustmentModifier.PartModifier(new Vec3f(rx, ry, rz), new Vec3f(ox, oy, oz)) : null;
    }

    private static float partialTick() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }
}
