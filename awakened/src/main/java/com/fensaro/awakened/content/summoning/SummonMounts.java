package com.fensaro.awakened.content.summoning;

import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.progression.MasteryScaling;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Summoned <b>mounts</b> (the horse family) on top of the minion layer.
 *
 * <p><b>Ready on arrival:</b> {@link #prepare} tames the mount to its summoner and puts on a saddle; <b>mastery</b>
 * bumps its speed/jump. <b>Host control preserved:</b> interactions by anyone but the summoner are cancelled, as are
 * the summoner's attempts to add a chest, equip body gear or shear gear off. <b>Safe:</b> it can't be bred and its
 * saddle doesn't drop on death. All of that keys off the summon's minion-hood, never tamed status.
 */
public final class SummonMounts {

    private SummonMounts() {}

    /** Mastery bumps applied at the cap. */
    private static final double SPEED_BONUS_AT_CAP = 0.5D;
    private static final double JUMP_BONUS_AT_CAP = 0.43D;

    private static final Identifier SPEED_ID =
            Identifier.fromNamespaceAndPath("awakened", "mount_mastery_speed");
    private static final Identifier JUMP_ID =
            Identifier.fromNamespaceAndPath("awakened", "mount_mastery_jump");

    public static void register(IEventBus gameBus) {
        gameBus.addListener(SummonMounts::onEntityInteract);
        gameBus.addListener(SummonMounts::onDrops);
        gameBus.addListener(SummonMounts::onBreed);
    }

    /** True for a summoned mount (a horse family member that is a summon). */
    public static boolean isMount(Entity entity) {
        // This keys off minion state, not tamed status, so player-tamed horses are never affected.
        return entity instanceof AbstractHorse && SummonAttachments.minion(entity).isMinion();
    }

    /** At the moment of summon: tame, saddle, mastery-scale. */
    static void prepare(Mob mob, ServerPlayer owner) {
        if (!(mob instanceof AbstractHorse horse)) return;
        // Tame to the summoner so mounting works with no taming step.
        horse.setTamed(true);
        // Ownership goes to the summoner, so mounting needs no taming.
        horse.setOwner(owner);
        // Saddle up, where this horse type can wear one.
        ItemStack saddle = new ItemStack(Items.SADDLE);
        // Horse types that have no saddle slot stay unsaddled.
        if (horse.isEquippableInSlot(saddle, EquipmentSlot.SADDLE)) horse.setItemSlot(EquipmentSlot.SADDLE, saddle);
        // Mastery scales the mount's speed and jump.
        int mastery = AwakenedAttachments.get(owner).masteryLevel();
        // t is this mastery's bonus as a share of the bonus at Integer.MAX_VALUE. At the cap, the
        // full 0.5 speed and 0.43 jump are passed on.
        double t = MasteryScaling.massBonus(mastery) / MasteryScaling.massBonus(Integer.MAX_VALUE);
        // The fixed ids keep the speed and jump modifiers apart from each other.
        MinionSupport.scaleAttribute(horse, Attributes.MOVEMENT_SPEED, SPEED_ID, SPEED_BONUS_AT_CAP * t);
        MinionSupport.scaleAttribute(horse, Attributes.JUMP_STRENGTH, JUMP_ID, JUMP_BONUS_AT_CAP * t);
    }

    /**
     * Gate summoned mounts so they stay yours and keep their tack: cancel any interaction by someone other than the
     * summoner, and the summoner's attempts to add a chest, equip body gear ({@link #fitsBody}) or shear gear off
     * ({@link #stripsGear}). Gated on the minion flag so no wild or owned horse is touched.
     */
    private static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof AbstractHorse horse) || !isMount(horse)) return;
        ItemStack held = event.getItemStack();
        // Anyone but the summoner is blocked outright. The summoner is blocked only for a chest,
        // body gear or shears, so empty-hand mounting still works.
        if (!SummonAttachments.minion(horse).isOwnedBy(event.getEntity().getUUID()) || held.is(Items.CHEST)
                || fitsBody(horse, held)
                || stripsGear(held)) {
            event.setCanceled(true);
        }
    }

    /** True if {@code held} would go in this summoned horse's body slot. */
    private static boolean fitsBody(AbstractHorse horse, ItemStack held) {
        // An empty hand never counts as body gear, so the summoner can still mount.
        return !held.isEmpty() && horse.isEquippableInSlot(held, EquipmentSlot.BODY);
    }

    /** True if {@code held} strips gear off the summon (shears). */
    private static boolean stripsGear(ItemStack held) {
        return held.canPerformAction(ItemAbilities.SHEARS_REMOVE_ARMOR);
    }

    /** No breeding when either parent is a summoned mount. */
    private static void onBreed(BabyEntitySpawnEvent event) {
        // One summoned parent is enough to stop the birth.
        if (isMount(event.getParentA()) || isMount(event.getParentB())) event.setCanceled(true);
    }

    /** A summoned mount drops no saddle on death. */
    private static void onDrops(LivingDropsEvent event) {
        if (!isMount(event.getEntity())) return;
        // Only saddles are removed; every other drop stays.
        event.getDrops().removeIf(item -> item.getItem().is(Items.SADDLE));
    }
}
