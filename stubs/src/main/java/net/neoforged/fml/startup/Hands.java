package net.neoforged.fml.startup;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The host's part of the player's hands, as the game's client runs them each tick without a screen: the perspective key
 * (first person, third person back, third person front, in turn), the hotbar keys, the
 * drop key, the attack key (an entity in reach is attacked, else the block in reach is broken while the key is held) and
 * the use key (the host's use; let go, a held use is released). The attack and use clicks first pass through
 * InputEvent.InteractionKeyMappingTriggered: cancelled, the game does nothing more (but swing the hand, unless told not to).
 */
final class Hands {
    /** Left control: the drop key throws the whole stack while it is down. */
    private static final int CONTROL = 341;
    private final Minecraft mc = Minecraft.getInstance();
    private final Supplier<ServerPlayer> player;
    private final Consumer<ServerPlayer> use;

    Hands(Supplier<ServerPlayer> player, Consumer<ServerPlayer> use) {
        this.player = player;
        this.use = use;
    }

    void tick() {
        ServerPlayer p = player.get();
        Options o = mc.options;
        while (o.keyTogglePerspective.consumeClick()) o.setCameraType(CameraType.values()[(o.getCameraType().ordinal() + 1) % CameraType.values().length]);
        for (int i = 0; i < o.keyHotbarSlots.length; i++) while (o.keyHotbarSlots[i].consumeClick()) p.getInventory().setSelectedSlot(i);
        while (o.keyDrop.consumeClick()) if (p.drop(InputConstants.HELD.contains(CONTROL))) swing(p);
        while (o.keyAttack.consumeClick()) attack(p);
        if (mc.gameMode.isDestroying()) mc.gameMode.destroying = o.keyAttack.isDown() ? p.gameMode.continueDestroyBlock() : p.gameMode.abortDestroyBlock();
        while (o.keyUse.consumeClick()) if (!p.isUsingItem() && !claimed(p, 1)) use.accept(p);
        if (p.isUsingItem() && !o.keyUse.isDown()) p.releaseUsingItem();
    }

    /** The attack click on what the crosshair picks: an entity is attacked, a block starts breaking; the hand swings. */
    private void attack(ServerPlayer p) {
        HitResult hit = mc.hitResult = pick(p);
        if (claimed(p, 0)) return;
        if (hit instanceof EntityHitResult e) p.attack(e.getEntity());
        else if (hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK) mc.gameMode.destroying = p.gameMode.startDestroyBlock(b.getBlockPos(), b.getDirection());
        else p.resetAttackStrengthTicker();
        swing(p);
    }

    /** Posts InteractionKeyMappingTriggered for the button (0 attack, 1 use) and the main hand; true when a listener took the click. */
    private boolean claimed(ServerPlayer p, int button) {
        InputEvent.InteractionKeyMappingTriggered e = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button, InteractionHand.MAIN_HAND));
        if (e.isCanceled() && e.shouldSwingHand()) swing(p);
        return e.isCanceled();
    }

    /** The main hand swings on the client and (told by it) on the server. */
    private void swing(ServerPlayer p) {
        mc.player.swing(InteractionHand.MAIN_HAND);
        p.swing(InteractionHand.MAIN_HAND);
    }

    /** What the crosshair can pick (for the attack and the use key). */
    static final Predicate<Entity> PICKABLE = e -> !e.isSpectator() && (e.isPickable() || e instanceof LivingEntity);

    /** The crosshair's target: the nearest entity within entity reach along the look, unless a block within block reach is nearer. */
    private static HitResult pick(ServerPlayer p) {
        Vec3 eye = p.getEyePosition(), look = p.getLookAngle();
        BlockHitResult block = p.level().clip(new ClipContext(eye, eye.add(look.scale(p.blockInteractionRange())), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        double blockDist = block.getType() == HitResult.Type.BLOCK ? eye.distanceTo(block.getLocation()) : Double.MAX_VALUE;
        Vec3 end = eye.add(look.scale(Math.min(blockDist, p.entityInteractionRange())));
        Entity hit = nearestAlong(p, eye, end, PICKABLE);
        return hit == null ? block : new EntityHitResult(hit, hit.getBoundingBox().clip(eye, end).get());
    }

    /** The entity (other than the player) nearest the eyes whose box the line from eye to end crosses, among those taken; null when none. */
    static Entity nearestAlong(ServerPlayer p, Vec3 eye, Vec3 end, Predicate<Entity> taken) {
        return p.level().getEntities(p, new AABB(eye, end).inflate(1)).stream()
                .filter(e -> taken.test(e) && e.getBoundingBox().clip(eye, end).isPresent())
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(eye))).orElse(null);
    }
}
