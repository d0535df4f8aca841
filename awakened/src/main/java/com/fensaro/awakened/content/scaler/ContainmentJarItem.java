/*
 * Keeps all captive state in the stack's CUSTOM_DATA component, so an empty jar and a full jar are
 * the same item with different components. On capture, a mob is written to an entity tag with its
 * type id added, its paused effects are recorded, and it is discarded; a player is recorded by
 * UUID and name and handed to JarControl. On release, the data is copied and the jar is emptied
 * first, and only then is the mob rebuilt from the tag or the player looked up and freed, so a
 * failed restore still leaves an empty jar. Capture runs only while empty and release only while
 * filled, and the server does the work while the client only predicts.
 */
package com.fensaro.awakened.content.scaler;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.power.AbilityFeedback;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A jar that captures a small living entity and releases it later. Mobs are stored as their
 * saved data and respawned on release; players are stored as a UUID and held by
 * {@link JarControl} until released. Release happens by use on a block face or in mid-air.
 */
public final class ContainmentJarItem extends Item {
    /** Targets above this scale don't fit in the jar. */
    public static final float MAX_CAPTURE_SCALE = 0.27F;
    /**
     * Passed to RayEffects.resume on release as the cap for resumed effects; 100 ticks is five
     * seconds.
     */
    public static final int RESUME_CAP_TICKS = 100;
    /** How far ahead of the player a mid-air release puts the captive. */
    private static final double AIR_RELEASE_DISTANCE = 1.5;

    /** kept in the item stack's CUSTOM_DATA */
    private static final String K_ENTITY = "jar_entity";
    /**
     * Holds the captive player's UUID as a string; a mob capture writes K_ENTITY instead, and
     * release checks this key first.
     */
    private static final String K_PLAYER = "jar_player";
    /**
     * The captive's name as it read at capture time, shown in the filled item name.
     */
    private static final String K_NAME = "jar_name";

    public ContainmentJarItem(Item.Properties properties) {
        super(properties);
    }

    // -- captive state lives on the stack ------------------------------------------------

    public static boolean isFilled(ItemStack stack) {
        // Only the presence of the component is checked, not which keys it holds.
        return stack.has(DataComponents.CUSTOM_DATA);
    }

    public static UUID jarredPlayerId(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        // A missing key gives "", which maps to null, and a malformed UUID string is caught and
        // also returns null.
        String id = data.copyTag().getStringOr(K_PLAYER, "");
        try {
            return id.isEmpty() ? null : UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The captured mob's saved data. Null when none. */
    public static CompoundTag capturedEntityTag(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        // copyTag gives a separate copy, so changes to the result do not reach the stack; a
        // missing or non-compound entry yields null.
        return data.copyTag().getCompound(K_ENTITY).orElse(null);
    }

    private static String captiveName(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // An empty result makes getName fall back to the plain item name.
        return data == null ? "" : data.copyTag().getStringOr(K_NAME, "");
    }

    // -- capture / release ----------------------------------------------------------------

    /** Stores the captive data and switches the stack to the filled model. */
    private static void fill(ItemStack stack, CompoundTag root) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        // A single float of 1.0 in the model data; empty() removes it together with the captive
        // data, so model and contents change together.
        stack.set(DataComponents.CUSTOM_MODEL_DATA,
                new CustomModelData(List.of(1.0F), List.of(), List.of(), List.of()));
    }

    public static void empty(ItemStack stack) {
        stack.remove(DataComponents.CUSTOM_DATA);
        stack.remove(DataComponents.CUSTOM_MODEL_DATA);
    }

    @Override
    public Component getName(ItemStack stack) {
        String name = captiveName(stack);
        // For a captive named "Zombie" this gives the filled translation key with "Zombie" as its
        // argument.
        return name.isEmpty() ? super.getName(stack)
                : Component.translatable("item.awakened.containment_jar.filled", name);
    }

    // -- capture (right-click a mob while empty) ------------------------------------------

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player user,
            LivingEntity target, InteractionHand usedHand) {
        if (isFilled(stack)) {
            // PASS leaves the click free for other handling instead of consuming it.
            return InteractionResult.PASS; // filled: entity interactions do nothing extra
        }
        // A target of scale 0.25 fits and one of 0.3 does not; dead targets and bosses never fit.
        boolean fits = target.isAlive() && target.getScale() <= MAX_CAPTURE_SCALE
                && !RayEffects.isBoss(target);
        // The client predicts only from size, while the taken and harm checks run on the server,
        // so a predicted SUCCESS can still fail there.
        if (!(user instanceof ServerPlayer player)) {
            // client: predict only what the server will accept
            return fits ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
        if (!fits) {
            AbilityFeedback.fail(player, "awakened.scaler.jar_too_big");
            return InteractionResult.FAIL;
        }
        // Stops one entity from being held twice, by a seize and a jar or by two jars.
        if (SeizeControl.isSeizedVictim(target) || JarControl.isJarred(target)) {
            AbilityFeedback.fail(player, "awakened.scaler.jar_taken");
            return InteractionResult.FAIL;
        }
        if (!Harm.allowed(player, target)) {
            AbilityFeedback.fail(player, "awakened.feedback.teammate");
            return InteractionResult.FAIL;
        }
        return target instanceof ServerPlayer victim
                ? capturePlayer(player, stack, victim)
                : captureMob(player, stack, target);
    }

    private static InteractionResult captureMob(ServerPlayer player, ItemStack stack,
            LivingEntity target) {
        CompoundTag entityTag;
        // try-with-resources closes the collector, which reports save problems to the mod logger.
        try (ProblemReporter.ScopedCollector problems = new ProblemReporter.ScopedCollector(
                target.problemPath(), Awakened.LOGGER)) {
            TagValueOutput output = TagValueOutput.createWithContext(problems, target.registryAccess());
            target.saveWithoutId(output);
            entityTag = output.buildResult();
        }
        // saveWithoutId leaves out the type id, and loadEntityRecursive needs it to know what to
        // rebuild.
        entityTag.putString("id", EntityType.getKey(target.getType()).toString());
        // Riders stay in the world when the mob is taken, so they are not kept in the jar.
        entityTag.remove("Passengers");
        CompoundTag tag = new CompoundTag();
        tag.put(K_ENTITY, entityTag);
        tag.putString(K_NAME, target.getDisplayName().getString());
        fill(stack, tag);

        // Pause, not cure: the effects resume on release.
        RayEffects.pause(target.getUUID());
        captureFx(player, target.position().add(0.0, target.getBbHeight() * 0.5, 0.0));
        target.discard();
        return InteractionResult.SUCCESS;
    }

    private static InteractionResult capturePlayer(ServerPlayer player, ItemStack stack,
            ServerPlayer victim) {
        // Self or spectator capture fails with no message, and the stack stays empty because fill
        // comes later.
        if (victim == player || victim.isSpectator()) {
            return InteractionResult.FAIL;
        }
        CompoundTag tag = new CompoundTag();
        tag.putString(K_PLAYER, victim.getUUID().toString());
        tag.putString(K_NAME, victim.getName().getString());
        fill(stack, tag);
        // The stack is filled before JarControl takes the player, so both describe the same
        // capture once this returns.
        JarControl.capture(player, victim);
        captureFx(player, victim.position().add(0.0, victim.getBbHeight() * 0.5, 0.0));
        return InteractionResult.SUCCESS;
    }

    private static void captureFx(ServerPlayer player, Vec3 pos) {
        ServerLevel level = Dmg.serverLevel(player);
        Fx.burst(level, ParticleTypes.CLOUD, pos, 8, 0.25, 0.05);
        Fx.burst(level, Fx.dust(0x5BE0A8, 1.0F), pos, 6, 0.2, 0.03);
        Fx.sound(level, pos, SoundEvents.BOTTLE_FILL, SoundSource.PLAYERS, 0.9F, 1.3F);
    }

    // -- release (right-click a block face / in air) ---------------------------------------

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        if (!isFilled(stack)) {
            return InteractionResult.PASS;
        }
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            // The client returns SUCCESS for the hand animation; only the server releases.
            return InteractionResult.SUCCESS;
        }
        // Clicking the top face of the block at (10, 64, 5) gives the neighbour (10, 65, 5) and
        // the spot (10.5, 65, 5.5).
        Vec3 spot = Vec3.atBottomCenterOf(context.getClickedPos().relative(context.getClickedFace()));
        release(player, stack, spot);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult use(Level level, Player user, InteractionHand hand) {
        ItemStack stack = user.getItemInHand(hand);
        if (!isFilled(stack)) {
            return InteractionResult.PASS;
        }
        if (!(user instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        // Mid-air use: release a short way ahead of the player.
        Vec3 look = player.getLookAngle();
        // Only the horizontal look is used: looking due east with look (1, 0, 0) puts the captive
        // 1.5 blocks east and 0.1 above the feet.
        release(player, stack, player.position().add(look.x * AIR_RELEASE_DISTANCE,
                0.1, look.z * AIR_RELEASE_DISTANCE));
        return InteractionResult.SUCCESS;
    }

    private static void release(ServerPlayer player, ItemStack stack, Vec3 spot) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return;
        }
        // The tag and player id are read before empty() clears the component, since nothing can be
        // read after that.
        CompoundTag tag = data.copyTag();
        UUID playerId = jarredPlayerId(stack);
        // Emptying before restoring means a failed restore loses the captive instead of leaving a
        // jar that could release it twice.
        empty(stack);
        ServerLevel level = Dmg.serverLevel(player);
        if (playerId != null) {
            releasePlayer(player, level, playerId, spot);
            return;
        }
        CompoundTag entityTag = tag.getCompound(K_ENTITY).orElse(null);
        if (entityTag == null) {
            return; // corrupt capture state; the jar is emptied but nothing restored
        }
        // The callback moves the entity to the release spot but keeps its saved yaw and pitch.
        Entity restored = EntityType.loadEntityRecursive(entityTag, level, EntitySpawnReason.BUCKET,
                e -> {
                    e.snapTo(spot.x, spot.y, spot.z, e.getYRot(), e.getXRot());
                    return e;
                });
        if (restored == null) {
            player.displayClientMessage(Component.translatable("awakened.scaler.jar_gone"), true);
            return; // the jar stays emptied
        }
        // Any passengers in the restored data are spawned along with it.
        level.addFreshEntityWithPassengers(restored);
        if (restored instanceof LivingEntity living) {
            RayEffects.resume(living, RESUME_CAP_TICKS); // paused effects resume, capped
        }
        releaseFx(level, spot);
    }

    private static void releasePlayer(ServerPlayer player, ServerLevel level, UUID playerId,
            Vec3 spot) {
        // Only a player online on this server is found; an offline player gives null.
        ServerPlayer restored = level.getServer().getPlayerList().getPlayer(playerId);
        // A player who has already been freed some other way is reported as gone rather than
        // moved.
        if (restored == null || !JarControl.isJarred(restored)) {
            player.displayClientMessage(Component.translatable("awakened.scaler.jar_gone"), true);
            return;
        }
        // The player is placed at the spot before JarControl frees them.
        SeizeControl.pinTo(restored, spot);
        JarControl.free(restored, null);
        releaseFx(level, spot);
    }

    private static void releaseFx(ServerLevel level, Vec3 spot) {
        // The cloud rises 0.2 above the spot, while the sound plays at the spot itself.
        Fx.burst(level, ParticleTypes.CLOUD, spot.add(0.0, 0.2, 0.0), 8, 0.25, 0.05);
        Fx.sound(level, spot, SoundEvents.BOTTLE_EMPTY, SoundSource.PLAYERS, 0.9F, 1.1F);
    }
}
