package net.minecraft.world.entity;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.LootModifierManager;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/** Stand-in for net.minecraft.world.entity.LivingEntity, the host's living entity: health, effects, attributes, equipment. */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health, absorption, speed, lastHurt;
    private int airSupply = 300, useItemRemaining, noJumpDelay;
    private boolean dead;
    protected boolean jumping;
    private InteractionHand usedHand;
    private ItemStack useItem = ItemStack.EMPTY;
    private LivingEntity lastHurtByMob, lastHurtMob;
    protected EntityReference<Player> lastHurtByPlayer;
    protected int lastHurtByPlayerMemoryTime;
    private DamageSource lastDamageSource;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO, xxa, yya, zza;
    public int hurtTime, hurtDuration = 10, deathTime, swingTime;
    public boolean swinging;
    public InteractionHand swingingArm;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.STEP_HEIGHT).add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER).add(Attributes.JUMP_STRENGTH).add(Attributes.SCALE);
    }

    @Override public void tick() {
        super.tick();
        yBodyRotO = yBodyRot; yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        // The swing always lasts 6 ticks here; the game lengthens or shortens it with Haste and
        // Mining Fatigue.
        if (swinging && ++swingTime >= 6) { swinging = false; swingTime = 0; }
        // Effects here only count down and drop out at zero; unlike the game, their per-tick
        // action (poison, regeneration) never runs and no expiry event fires.
        effects.replaceAll((k, e) -> e.isInfiniteDuration() ? e : new MobEffectInstance(k, e.getDuration() - 1, e.getAmplifier(), e.isAmbient(), e.isVisible(), e.showIcon()));
        effects.values().removeIf(e -> !e.isInfiniteDuration() && e.getDuration() <= 0);
        if (lastHurtByPlayerMemoryTime > 0) lastHurtByPlayerMemoryTime--; else lastHurtByPlayer = null;
        updatingUsingItem();
        if (level() instanceof ServerLevel sl && isAlive()) breathe(sl);
        if (isDeadOrDying()) tickDeath();
        aiStep();
    }
    protected void tickDeath() { if (++deathTime >= 20) remove(RemovalReason.KILLED); }
    /** The jump and the walk the inputs ask for (xxa left, zza forward), then travel (not while riding); on the side that moves the entity. */
    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        // A dying entity neither walks nor jumps (its last walk input is dropped).
        if (isDeadOrDying()) { jumping = false; xxa = 0; zza = 0; }
        if (jumping && onGround() && noJumpDelay == 0) {
            jumpFromGround();
            noJumpDelay = 10;
        }
        xxa *= 0.98f;
        zza *= 0.98f;
        if (isControlledByLocalInstance() && !isPassenger()) travel(new Vec3(xxa, yya, zza));
    }
    /**
     * One tick of walking or falling: the input pushes the motion (hard on the ground, by its friction, little in the air),
     * the entity moves by it, then gravity pulls, the air drags and the ground's friction slows it (water drags more).
     */
    public void travel(Vec3 input) {
        if (isInWater() || isInLava()) {
            moveRelative(0.02f, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 v = getDeltaMovement().scale(isInWater() ? 0.8 : 0.5);
            setDeltaMovement(v.x, v.y - getGravity() / 4, v.z);
            resetFallDistance();
            return;
        }
        float friction = onGround() ? level().getBlockState(BlockPos.containing(getX(), getY() - 0.5, getZ())).getFriction() : 1f;
        float slow = onGround() ? friction * 0.91f : 0.91f;
        moveRelative(onGround() ? getSpeed() * (0.21600002f / (friction * friction * friction)) : getFlyingSpeed(), input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x * slow, (v.y - getGravity()) * 0.98, v.z * slow);
    }
    protected float getFlyingSpeed() { return 0.02f; }
    public void setJumping(boolean v) { jumping = v; }
    /**
     * The attribute alone: unlike the game, neither the block's jump factor nor Jump Boost adds to
     * it.
     */
    protected float getJumpPower() { return (float) getAttributeValue(Attributes.JUMP_STRENGTH); }
    /** A jump: up at the jump power, a push forward when sprinting; LivingJumpEvent tells the listeners. */
    public void jumpFromGround() {
        float power = getJumpPower();
        if (power <= 1e-5f) return;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, Math.max(power, v.y), v.z);
        if (isSprinting()) {
            double yaw = Math.toRadians(getYRot());
            setDeltaMovement(getDeltaMovement().add(-Math.sin(yaw) * 0.2, 0, Math.cos(yaw) * 0.2));
        }
        hasImpulse = true;
        NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }
    /** A landing: LivingFallEvent first (it may cancel or change the distance and multiplier), then the fall damage past the safe distance. */
    @Override public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, distance, multiplier));
        if (event.isCanceled()) return false;
        int damage = calculateFallDamage(event.getDistance(), event.getDamageMultiplier());
        if (damage <= 0 || !(level() instanceof ServerLevel sl)) return false;
        hurtServer(sl, source, damage);
        return true;
    }
    protected int calculateFallDamage(double distance, float multiplier) {
        return (int) Math.floor((distance + 1e-6 - getAttributeValue(Attributes.SAFE_FALL_DISTANCE)) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
    }
    /**
     * Empty here, unlike the game, where a living entity pushes the entities crowding it.
     */
    protected void pushEntities() {}

    /**
     * Any attribute is made on first ask, from the entity type's defaults or else the attribute's
     * own default; the game gives null for one the entity lacks.
     */
    public AttributeInstance getAttribute(Holder<Attribute> attr) {
        return attributes.computeIfAbsent(attr, a -> {
            AttributeSupplier sup = DefaultAttributes.getSupplier(getType());
            return new AttributeInstance(a, sup != null ? sup.getBaseValue(a) : a.value().getDefaultValue());
        });
    }
    public double getAttributeValue(Holder<Attribute> attr) { return getAttribute(attr).getValue(); }
    /** The attribute instances the entity has, which the attribute packet sends to clients. */
    public Collection<AttributeInstance> getAttributeInstances() { return List.copyOf(attributes.values()); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public int getArmorValue() { return (int) getAttributeValue(Attributes.ARMOR); }
    @Override public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).scale(getScale()); }
    @Override protected double getDefaultGravity() { return getAttributeValue(Attributes.GRAVITY); }

    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0, Math.min(h, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (health > 0) setHealth(health + amount); }
    /**
     * Only health is saved and loaded here; the game also keeps effects, absorption, equipment and
     * attributes.
     */
    @Override protected void addAdditionalSaveData(ValueOutput out) { out.putFloat("Health", health); }
    @Override protected void readAdditionalSaveData(ValueInput in) { setHealth(in.getFloatOr("Health", health)); }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float a) { absorption = Math.max(0, a); }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }
    public boolean attackable() { return true; }
    @Override public boolean isPickable() { return !isRemoved(); }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerable() || isDeadOrDying()) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled() || (amount = incoming.getAmount()) <= 0) return false;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            float full = amount;
            amount -= lastHurt;
            lastHurt = full;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
        }
        // Unlike the game, armour, Resistance and enchantments reduce nothing and no
        // LivingDamageEvent.Pre is posted: absorption, then health, take the amount left after the
        // incoming event and the invulnerability cut.
        float soak = Math.min(absorption, amount);
        absorption -= soak;
        health = Math.max(0, health - (amount - soak));
        lastDamageSource = source;
        if (source.getEntity() instanceof LivingEntity by) { lastHurtByMob = by; by.lastHurtMob = this; }
        if (source.getEntity() instanceof Player p) setLastHurtByPlayer(p, 100);
        hurtTime = hurtDuration;
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, amount - soak));
        knockbackFrom(source);
        if (health <= 0) die(source);
        return true;
    }
    /** A hit pushes the victim away from whatever dealt it, as the game does. */
    private void knockbackFrom(DamageSource source) {
        Entity by = source.getDirectEntity();
        if (by != null && !source.is(DamageTypeTags.NO_KNOCKBACK)) knockback(0.4, by.getX() - getX(), by.getZ() - getZ());
    }
    /** A death LivingDeathEvent cancels leaves the entity as its listeners left it; else it drops its loot. */
    public void die(DamageSource source) {
        if (isRemoved() || dead || NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        lastDamageSource = source;
        if (level() instanceof ServerLevel sl) dropAllDeathLoot(sl, source);
    }
    /**
     * The drops are caught as they fall: the entity's death loot (its drop hook), run through the global loot modifiers,
     * then what it carries; all go through LivingDropsEvent and, unless that is cancelled, come into the level.
     */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        Collection<ItemEntity> outer = captureDrops(new ArrayList<>());
        // Unlike the game, no loot table is rolled and no experience dropped; the drop hook's
        // items alone meet the global loot modifiers, which the game runs on loot-table output.
        dropCustomDeathLoot(level, source, lastHurtByPlayerMemoryTime > 0);
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
        for (ItemEntity e : captureDrops(new ArrayList<>())) loot.add(e.getItem());
        Collection<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : LootModifierManager.apply(loot, new LootContext(random))) drops.add(new ItemEntity(level, getX(), getY(), getZ(), stack));
        dropEquipment(level);
        drops.addAll(captureDrops(outer));
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled()) drops.forEach(level::addFreshEntity);
    }
    protected void dropEquipment(ServerLevel level) {}
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {}
    public DamageSource getLastDamageSource() { return lastDamageSource; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public void setLastHurtByPlayer(Player p, int ticks) { lastHurtByMob = p; lastHurtByPlayer = new EntityReference<>(p.getUUID()); lastHurtByPlayerMemoryTime = ticks; }
    public LivingEntity getKillCredit() { return lastHurtByMob; }
    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
        if (event.isCanceled()) return;
        strength = event.getStrength() * (1 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (strength <= 0) return;
        double len = Math.sqrt(x * x + z * z);
        if (len < 1e-5) return;
        setDeltaMovement(getDeltaMovement().x / 2 - x / len * strength, onGround() ? Math.min(0.4, getDeltaMovement().y / 2 + strength) : getDeltaMovement().y, getDeltaMovement().z / 2 - z / len * strength);
        // Marked, the motion reaches the entity's client too (a player's own client, which moves him).
        hasImpulse = hurtMarked = true;
    }
    /**
     * Only the level is compared: unlike the game, neither blocks in between nor distance hide the
     * target.
     */
    public boolean hasLineOfSight(Entity e) { return e.level() == level(); }
    /**
     * How far off a looker notices this entity, as a share of its range: less when crouching, much less when invisible
     * (more for each piece of armour worn); LivingVisibilityEvent's listeners scale it.
     */
    public double getVisibilityPercent(Entity looker) {
        double v = isCrouching() ? 0.8 : 1;
        if (isInvisible()) {
            int worn = 0;
            for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) if (!getItemBySlot(slot).isEmpty()) worn++;
            v *= 0.7 * Math.max(0.1, worn / 4.0);
        }
        return v * NeoForge.EVENT_BUS.post(new LivingEvent.LivingVisibilityEvent(this, looker, v)).getVisibilityModifier();
    }
    public boolean canAttack(LivingEntity e) { return !e.isInvulnerable() && e.isAlive(); }

    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }
    public boolean canBeAffected(MobEffectInstance effect) { return true; }
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectEvent.Applicable.Result r = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect, source)).getResult();
        if (r == MobEffectEvent.Applicable.Result.DO_NOT_APPLY || r == MobEffectEvent.Applicable.Result.DEFAULT && !canBeAffected(effect)) return false;
        // A new instance replaces any existing one outright; the game merges it, keeping the
        // stronger or longer, and applies the effect's attribute modifiers.
        effects.put(effect.getEffect(), effect);
        return true;
    }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    /**
     * No MobEffectEvent.Remove is posted here, so nothing can veto the removal as in the game.
     */
    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }
    public boolean removeAllEffects() { boolean any = !effects.isEmpty(); effects.clear(); return any; }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    /**
     * Always true here; the game checks the stack's equippable component against the slot.
     */
    public boolean isEquippableInSlot(ItemStack stack, EquipmentSlot slot) { return true; }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    /**
     * Always right here; mobs and players in the game can be left-handed.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public float getAttackAnim(float pt) { return swinging ? Math.min(1, (swingTime + pt) / 6f) : 0; }
    public void swing(InteractionHand hand) { swing(hand, false); }
    /** The arm swings, unless the held item's onEntitySwing takes the swing. */
    public void swing(InteractionHand hand, boolean toSelf) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && stack.getItem().onEntitySwing(stack, this, hand)) return;
        swinging = true; swingTime = 0; swingingArm = hand;
    }
    /** Starts using the stack in the hand for its use duration; LivingEntityUseItemEvent.Start may cancel it or change the duration. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        LivingEntityUseItemEvent.Start e = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack, stack.getItem().getUseDuration(stack, this)));
        if (e.isCanceled() || e.getDuration() < 0) return;
        useItem = stack; usedHand = hand; useItemRemaining = e.getDuration();
    }
    /** A tick of the use: Tick (cancelling stops it, its duration is the ticks left), the item's onUseTick, the finish when no tick is left. */
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        if (!getItemInHand(usedHand).is(useItem.getItem())) { stopUsingItem(); return; }
        useItem = getItemInHand(usedHand);
        LivingEntityUseItemEvent.Tick e = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining));
        if (e.isCanceled()) { stopUsingItem(); return; }
        useItemRemaining = e.getDuration();
        if (useItemRemaining > 0) useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
        if (--useItemRemaining <= 0 && !level().isClientSide()) completeUsingItem();
    }
    /** The use ran its duration: the item's finishUsingItem, its result (after Finish) in the hand. */
    protected void completeUsingItem() {
        if (!isUsingItem()) return;
        ItemStack used = useItem;
        ItemStack result = used.getItem().finishUsingItem(used, level(), this);
        result = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, used.copy(), useItemRemaining, result)).getResultStack();
        if (result != used) setItemInHand(usedHand, result);
        stopUsingItem();
    }
    /** The use key let go: Stop (cancelling skips the item's releaseUsing), then releaseUsing with the ticks left. */
    public void releaseUsingItem() {
        if (isUsingItem() && !NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Stop(this, useItem, useItemRemaining)).isCanceled())
            useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
        stopUsingItem();
    }
    public void stopUsingItem() {
        ItemStack used = useItem;
        int left = useItemRemaining;
        usedHand = null; useItem = ItemStack.EMPTY; useItemRemaining = 0;
        if (!used.isEmpty()) used.getItem().onStopUsing(used, this, left);
    }
    public boolean isUsingItem() { return usedHand != null; }
    public ItemStack getUseItem() { return useItem; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getItem().getUseDuration(useItem, this) - useItemRemaining : 0; }
    /**
     * Always false here, unlike the game, where a raised shield blocks.
     */
    public boolean isBlocking() { return false; }

    /**
     * Fixed here: gliding, ladders and vines, riptide spins and sleeping never register, as they
     * would in the game.
     */
    public boolean isFallFlying() { return false; }
    public boolean onClimbable() { return false; }
    public boolean isAutoSpinAttack() { return false; }
    public Optional<BlockPos> getSleepingPos() { return Optional.empty(); }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int a) { airSupply = a; }
    public int getMaxAirSupply() { return 300; }
    public boolean canBreatheUnderwater() { return false; }
    /** With the eyes under water the air runs out, a tick at a time, then drowning hurts; out of it the air comes back. LivingBreatheEvent may say otherwise. */
    private void breathe(ServerLevel level) {
        boolean canBreathe = NeoForge.EVENT_BUS.post(new LivingBreatheEvent(this, canBreatheUnderwater() || !isEyeInFluid(FluidTags.WATER))).canBreathe();
        if (canBreathe) airSupply = Math.min(airSupply + 4, getMaxAirSupply());
        else if (--airSupply <= -20) {
            airSupply = 0;
            hurtServer(level, damageSources().source(DamageTypes.DROWN), 2);
        }
    }
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float v) { yHeadRot = v; }
    @Override public void setYBodyRot(float v) { yBodyRot = v; }
    /**
     * A fixed middle value; the game reads the light level at the entity's position.
     */
    public float getLightLevelDependentMagicValue() { return 0.5f; }
    public float getSpeed() { return speed; }
    public void setSpeed(float v) { speed = v; }
    public void setXxa(float v) { xxa = v; }
    public void setZza(float v) { zza = v; }
    public void setYya(float v) { yya = v; }
}
