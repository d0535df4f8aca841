package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Stand-in for net.minecraft.world.entity.player.Player, the host's player: inventory, abilities, experience and the messages it is sent. */
public abstract class Player extends Avatar {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final List<Component> chatMessages = new ArrayList<>();
    public final List<Component> actionBarMessages = new ArrayList<>();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private Pose forcedPose;
    private int containerCounter;
    private PermissionSet permissions = PermissionSet.NO_PERMISSIONS;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel, totalExperience;
    private int attackStrengthTicker;

    public Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        gameProfile = profile;
        setUUID(profile.id());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1).add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_SPEED)
                .add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE).add(Attributes.SNEAKING_SPEED);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public void onUpdateAbilities() {}
    public boolean isCreative() { return false; }
    public PermissionSet permissions() { return permissions; }
    public void setPermissions(PermissionSet p) { permissions = p; }
    public boolean isLocalPlayer() { return false; }
    public boolean isModelPartShown(PlayerModelPart part) { return true; }
    public Pose getForcedPose() { return forcedPose; }
    public void setForcedPose(Pose pose) { forcedPose = pose; }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }
    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    /** The swing's charge: the ticks since the last attack (and the partial tick) over the delay, 20 / the attack speed with the main hand's modifiers. */
    public float getAttackStrengthScale(float pt) { return Mth.clamp((attackStrengthTicker + pt) / (float) (20 / withWeapon(Attributes.ATTACK_SPEED, getMainHandItem())), 0f, 1f); }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }
    /** The attack strength ticker counts up each tick of the player. */
    @Override public void tick() { super.tick(); attackStrengthTicker++; }
    public void causeFoodExhaustion(float amount) {}
    @Override protected float getFlyingSpeed() { return abilities.flying ? abilities.getFlyingSpeed() : isSprinting() ? 0.026f : 0.02f; }
    /** A flying player floats: no gravity. */
    @Override public double getGravity() { return abilities.flying ? 0 : super.getGravity(); }
    /** A flying player travels (in the air at the flying speed), then his vertical motion is damped by 0.6 each tick. */
    @Override public void travel(Vec3 input) {
        double y = getDeltaMovement().y;
        super.travel(input);
        if (abilities.flying && !isPassenger()) setDeltaMovement(getDeltaMovement().x, y * 0.6, getDeltaMovement().z);
    }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return !abilities.invulnerable && super.hurtServer(level, source, amount); }
    public void awardStat(Stat<?> stat) {}
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType mode) { return mode == GameType.SPECTATOR || mode == GameType.ADVENTURE && !abilities.mayBuild; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        containerMenu = provider.createMenu(++containerCounter, inventory, this);
        return OptionalInt.of(containerCounter);
    }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return inventory.getSelectedItem();
        if (slot == EquipmentSlot.OFFHAND) return inventory.getItem(Inventory.SLOT_OFFHAND);
        return super.getItemBySlot(slot);
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setSelectedItem(stack);
        else if (slot == EquipmentSlot.OFFHAND) inventory.setItem(Inventory.SLOT_OFFHAND, stack);
        else super.setItemSlot(slot, stack);
    }
    /** The stack leaves the player as an item entity (see createItemStackToDrop) into the level. */
    public ItemEntity drop(ItemStack stack, boolean thrown) {
        return stack.isEmpty() ? null : dropped(createItemStackToDrop(stack, thrown));
    }
    /** The item entity a stack leaves the player as, not yet in the level: at his eyes, with a 40-tick pickup delay; thrown (from the hand), it keeps him as its thrower. */
    protected ItemEntity createItemStackToDrop(ItemStack stack, boolean thrown) {
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (thrown) item.setThrower(this);
        return item;
    }
    /** A dead player drops what the inventory holds and what is worn. */
    @Override protected void dropEquipment(ServerLevel level) {
        for (int i = 0; i < inventory.getContainerSize(); i++) drop(inventory.removeItemNoUpdate(i), false);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() != EquipmentSlot.Type.HAND) { drop(getItemBySlot(slot), false); setItemSlot(slot, ItemStack.EMPTY); }
        }
    }

    /**
     * Attacks as the attack key does: AttackEntityEvent (cancelling stops it), then the main hand's attack damage (the attribute
     * with the item's own modifiers) as a player attack, knockback and the item's hurtEnemy on a living target.
     */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled() || !(level() instanceof ServerLevel sl)) return;
        ItemStack weapon = getMainHandItem();
        float strength = getAttackStrengthScale(0.5f);
        float damage = (float) withWeapon(Attributes.ATTACK_DAMAGE, weapon) * (0.2f + strength * strength * 0.8f);
        resetAttackStrengthTicker();
        if (!target.hurtServer(sl, damageSources().playerAttack(this), damage)) return;
        if (target instanceof LivingEntity living) {
            living.knockback(0.5, Mth.sin(getYRot() * Mth.DEG_TO_RAD), -Mth.cos(getYRot() * Mth.DEG_TO_RAD));
            if (!weapon.isEmpty()) weapon.getItem().hurtEnemy(weapon, living, this);
        }
        causeFoodExhaustion(0.1f);
    }

    /** Using the hand on an entity: a living one gets the held item's interactLivingEntity (an emptied stack leaves the hand). */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || !(entity instanceof LivingEntity living)) return InteractionResult.PASS;
        InteractionResult r = stack.getItem().interactLivingEntity(stack, this, living, hand);
        if (r instanceof InteractionResult.Success && stack.isEmpty()) setItemInHand(hand, ItemStack.EMPTY);
        return r;
    }

    /** The attribute (ATTACK_DAMAGE, ATTACK_SPEED) with the weapon's main-hand modifiers added (those not already applied). */
    private double withWeapon(Holder<Attribute> attribute, ItemStack weapon) {
        AttributeInstance a = getAttribute(attribute);
        List<Identifier> added = new ArrayList<>();
        for (ItemAttributeModifiers.Entry e : weapon.getAttributeModifiers().modifiers()) {
            if (e.attribute().value() != attribute.value() || !e.slot().test(EquipmentSlot.MAINHAND) || a.hasModifier(e.modifier().id())) continue;
            a.addTransientModifier(e.modifier());
            added.add(e.modifier().id());
        }
        double value = a.getValue();
        added.forEach(a::removeModifier);
        return value;
    }

    /** How fast the player breaks the block: 1 with the plain hand, as PlayerEvent.BreakSpeed leaves it (cancelled: -1, it does not break). */
    public float getDestroySpeed(BlockState state, BlockPos pos) {
        PlayerEvent.BreakSpeed e = NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(this, state, 1f, pos));
        return e.isCanceled() ? -1f : e.getNewSpeed();
    }

    /** Each tick the inventory's stacks get their inventoryTick; a living, non-spectator player touches the entities within his box grown by 1, 0.5, 1. */
    @Override public void aiStep() {
        super.aiStep();
        inventory.tick();
        if (getHealth() > 0 && !isSpectator()) for (Entity e : level().getEntities(this, getBoundingBox().inflate(1, 0.5, 1))) if (!e.isRemoved()) e.playerTouch(this);
    }

    public void sendSystemMessage(Component message) { chatMessages.add(message); }
    public void displayClientMessage(Component message, boolean actionBar) { (actionBar ? actionBarMessages : chatMessages).add(message); }

    public void giveExperiencePoints(int points) { totalExperience = Math.max(0, totalExperience + points); }
    public void giveExperienceLevels(int levels) { experienceLevel = Math.max(0, experienceLevel + levels); }

    /** The player's item cooldowns (the host's ItemCooldowns), counted in this player's ticks. */
    public class ItemCooldowns {
        private final Map<Item, Integer> until = new HashMap<>();

        public void addCooldown(ItemStack stack, int ticks) { until.put(stack.getItem(), tickCount + ticks); }
        public boolean isOnCooldown(ItemStack stack) { return until.getOrDefault(stack.getItem(), 0) > tickCount; }
    }
}
