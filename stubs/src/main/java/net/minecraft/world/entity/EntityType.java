/*
 * Each kind registers itself in the built-in entity registry when the class loads and keeps only
 * its factory, category, size, fire immunity and description key.
 */
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;

/** Stand-in for net.minecraft.world.entity.EntityType, the host's entity kind: keeps its factory, category and size. */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = vanilla("player", null, MobCategory.MISC, 0.6f, 1.8f);
    public static final EntityType<ItemEntity> ITEM = vanilla("item", ItemEntity::new, MobCategory.MISC, 0.25f, 0.25f);
    public static final EntityType<ArmorStand> ARMOR_STAND = vanilla("armor_stand", ArmorStand::new, MobCategory.MISC, 0.5f, 1.975f);
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = vanilla("block_display", Display.BlockDisplay::new, MobCategory.MISC, 0f, 0f);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = vanilla("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0f, 0f);
    public static final EntityType<EvokerFangs> EVOKER_FANGS = vanilla("evoker_fangs", EvokerFangs::new, MobCategory.MISC, 0.5f, 0.8f);
    public static final EntityType<Arrow> ARROW = vanilla("arrow", Arrow::new, MobCategory.MISC, 0.5f, 0.5f);
    public static final EntityType<ThrownTrident> TRIDENT = vanilla("trident", ThrownTrident::new, MobCategory.MISC, 0.5f, 0.5f);
    public static final EntityType<Creeper> CREEPER = vanilla("creeper", Creeper::new, MobCategory.MONSTER, 0.6f, 1.7f);
    public static final EntityType<Zombie> ZOMBIE = vanilla("zombie", Zombie::new, MobCategory.MONSTER, 0.6f, 1.95f);
    public static final EntityType<Vex> VEX = vanilla("vex", Vex::new, MobCategory.MONSTER, 0.4f, 0.8f);
    public static final EntityType<Phantom> PHANTOM = vanilla("phantom", Phantom::new, MobCategory.MONSTER, 0.9f, 0.5f);
    public static final EntityType<Blaze> BLAZE = vanilla("blaze", Blaze::new, MobCategory.MONSTER, 0.6f, 1.8f);
    public static final EntityType<Ghast> GHAST = vanilla("ghast", Ghast::new, MobCategory.MONSTER, 4f, 4f);
    public static final EntityType<Guardian> GUARDIAN = vanilla("guardian", Guardian::new, MobCategory.MONSTER, 0.85f, 0.85f);
    public static final EntityType<ElderGuardian> ELDER_GUARDIAN = vanilla("elder_guardian", ElderGuardian::new, MobCategory.MONSTER, 2f, 2f);
    public static final EntityType<Bat> BAT = vanilla("bat", Bat::new, MobCategory.AMBIENT, 0.5f, 0.9f);
    public static final EntityType<Mob> SKELETON = vanilla("skeleton", EntityType::plainMob, MobCategory.MONSTER, 0.6f, 1.99f);
    public static final EntityType<Mob> STRAY = vanilla("stray", EntityType::plainMob, MobCategory.MONSTER, 0.6f, 1.99f);
    public static final EntityType<Mob> BOGGED = vanilla("bogged", EntityType::plainMob, MobCategory.MONSTER, 0.6f, 1.99f);
    public static final EntityType<Mob> WITHER_SKELETON = vanilla("wither_skeleton", EntityType::plainMob, MobCategory.MONSTER, 0.7f, 2.4f);
    public static final EntityType<Mob> ILLUSIONER = vanilla("illusioner", EntityType::plainMob, MobCategory.MONSTER, 0.6f, 1.95f);
    public static final EntityType<Mob> PILLAGER = vanilla("pillager", EntityType::plainMob, MobCategory.MONSTER, 0.6f, 1.95f);
    public static final EntityType<Mob> VINDICATOR = vanilla("vindicator", EntityType::plainMob, MobCategory.MONSTER, 0.6f, 1.95f);
    public static final EntityType<Mob> PIGLIN = vanilla("piglin", EntityType::plainMob, MobCategory.MONSTER, 0.6f, 1.95f);
    public static final EntityType<Mob> PIGLIN_BRUTE = vanilla("piglin_brute", EntityType::plainMob, MobCategory.MONSTER, 0.6f, 1.95f);
    public static final EntityType<Mob> ZOMBIFIED_PIGLIN = vanilla("zombified_piglin", EntityType::plainMob, MobCategory.MONSTER, 0.6f, 1.95f);
    public static final EntityType<Mob> ENDER_DRAGON = vanilla("ender_dragon", EntityType::plainMob, MobCategory.MONSTER, 16f, 8f);
    public static final EntityType<Mob> HORSE = vanilla("horse", EntityType::plainMob, MobCategory.CREATURE, 1.4f, 1.6f);
    public static final EntityType<Mob> DONKEY = vanilla("donkey", EntityType::plainMob, MobCategory.CREATURE, 1.4f, 1.5f);
    public static final EntityType<Mob> MULE = vanilla("mule", EntityType::plainMob, MobCategory.CREATURE, 1.4f, 1.6f);
    public static final EntityType<Mob> SKELETON_HORSE = vanilla("skeleton_horse", EntityType::plainMob, MobCategory.CREATURE, 1.4f, 1.6f);
    public static final EntityType<Mob> ZOMBIE_HORSE = vanilla("zombie_horse", EntityType::plainMob, MobCategory.CREATURE, 1.4f, 1.6f);
    public static final EntityType<Mob> CHICKEN = vanilla("chicken", EntityType::plainMob, MobCategory.CREATURE, 0.4f, 0.7f);
    public static final EntityType<Mob> STRIDER = vanilla("strider", EntityType::plainMob, MobCategory.CREATURE, 0.9f, 1.7f);
    public static final EntityType<Mob> TURTLE = vanilla("turtle", EntityType::plainMob, MobCategory.CREATURE, 1.2f, 0.4f);
    public static final EntityType<Mob> AXOLOTL = vanilla("axolotl", EntityType::plainMob, MobCategory.AXOLOTLS, 0.75f, 0.42f);
    public static final EntityType<Mob> DOLPHIN = vanilla("dolphin", EntityType::plainMob, MobCategory.WATER_CREATURE, 0.9f, 0.6f);
    public static final EntityType<Mob> SQUID = vanilla("squid", EntityType::plainMob, MobCategory.WATER_CREATURE, 0.8f, 0.8f);
    public static final EntityType<Mob> GLOW_SQUID = vanilla("glow_squid", EntityType::plainMob, MobCategory.UNDERGROUND_WATER_CREATURE, 0.8f, 0.8f);
    public static final EntityType<Mob> COD = vanilla("cod", EntityType::plainMob, MobCategory.WATER_AMBIENT, 0.5f, 0.3f);
    public static final EntityType<Mob> SALMON = vanilla("salmon", EntityType::plainMob, MobCategory.WATER_AMBIENT, 0.7f, 0.4f);
    public static final EntityType<Mob> PUFFERFISH = vanilla("pufferfish", EntityType::plainMob, MobCategory.WATER_AMBIENT, 0.7f, 0.7f);
    public static final EntityType<Mob> TROPICAL_FISH = vanilla("tropical_fish", EntityType::plainMob, MobCategory.WATER_AMBIENT, 0.5f, 0.4f);
    public static final EntityType<Mob> TADPOLE = vanilla("tadpole", EntityType::plainMob, MobCategory.CREATURE, 0.4f, 0.3f);
    public static final EntityType<Mob> COW = vanilla("cow", EntityType::plainMob, MobCategory.CREATURE, 0.9f, 1.4f);
    public static final EntityType<Mob> SPIDER = vanilla("spider", EntityType::plainMob, MobCategory.MONSTER, 1.4f, 0.9f);
    public static final EntityType<Mob> EVOKER = vanilla("evoker", EntityType::plainMob, MobCategory.MONSTER, 0.6f, 1.95f);
    public static final EntityType<Warden> WARDEN = vanilla("warden", Warden::new, MobCategory.MONSTER, 0.9f, 2.9f);
    public static final EntityType<WitherBoss> WITHER = vanilla("wither", WitherBoss::new, MobCategory.MONSTER, 0.9f, 3.5f);

    /** A vanilla mob the host has no class of its own for: it walks, falls and fights by its attributes only. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Mob plainMob(EntityType<Mob> type, Level level) { return new PathfinderMob((EntityType) type, level) {}; }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private String descriptionId = "entity.unknown";

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
    }

    private static <T extends Entity> EntityType<T> vanilla(String id, EntityFactory<T> f, MobCategory c, float w, float h) {
        return Builder.of(f, c).sized(w, h).build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(id)));
    }

    public T create(Level level, EntitySpawnReason reason) { return factory == null ? null : factory.create(this, level); }
    /** The entity of the saved type id ("id"), made and loaded from the saved data; empty for an unknown type. */
    public static Optional<Entity> create(ValueInput input, Level level, EntitySpawnReason reason) {
        return byString(input.getStringOr("id", "")).map(type -> type.create(level, reason)).map(e -> {
            e.load(input);
            return e;
        });
    }
    /**
     * Loads only the top entity: the host also rebuilds the saved passengers and seats them on it,
     * which this skips.
     */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, EntitySpawnReason reason, Function<Entity, Entity> after) {
        return create(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag), level, reason).map(after).orElse(null);
    }
    public static Identifier getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }
    public static Optional<EntityType<?>> byString(String id) {
        Identifier key = Identifier.tryParse(id);
        return key == null ? Optional.empty() : Optional.ofNullable(BuiltInRegistries.ENTITY_TYPE.getValue(key));
    }
    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean fireImmune() { return fireImmune; }
    public String getDescriptionId() { return descriptionId; }
    public Component getDescription() { return Component.translatable(descriptionId); }
    public String toShortString() { Identifier key = getKey(this); return key == null ? "unknown" : key.getPath(); }
    /**
     * Always false here; the host checks the kind's tags in the registry.
     */
    public boolean is(TagKey<EntityType<?>> tag) { return false; }
    public boolean is(EntityType<?> other) { return this == other; }
    @Override public String toString() { return toShortString(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6f, 1.8f);
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public Builder<T> sized(float w, float h) { dimensions = EntityDimensions.scalable(w, h); return this; }
        public Builder<T> eyeHeight(float eye) { dimensions = dimensions.withEyeHeight(eye); return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        /**
         * These builder options are accepted and dropped, unlike the host, whose built kind keeps
         * them for summoning, saving, peaceful spawns, tracking range and update interval.
         */
        public Builder<T> noSummon() { return this; }
        public Builder<T> setShouldReceiveVelocityUpdates(boolean v) { return this; }
        public Builder<T> noSave() { return this; }
        public Builder<T> notInPeaceful() { return this; }
        public Builder<T> clientTrackingRange(int range) { return this; }
        public Builder<T> updateInterval(int ticks) { return this; }
        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            EntityType<T> type = new EntityType<>(factory, category, dimensions, fireImmune);
            Identifier id = key.identifier();
            type.descriptionId = "entity." + id.getNamespace() + "." + id.getPath();
            return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, type);
        }
    }
}
