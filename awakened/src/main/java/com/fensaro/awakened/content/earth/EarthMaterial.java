package com.fensaro.awakened.content.earth;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The earth material taken from the ground beneath the caster. Each category
 * (stone, gravel, sand, dirt) carries its own combat numbers.
 */
public enum EarthMaterial {
    /**
     * Argument order: item, state, damage, aoeDamage, aoeRadius, knockback, launchSpeed,
     * staggerTicks, blindTicks, pellets, liftFactor. Only SAND blinds (70 ticks), and only GRAVEL
     * has pellets (6).
     */
    STONE(Items.COBBLESTONE, Blocks.COBBLESTONE.defaultBlockState(), 8f, 2f, 2f, 0.95f, 1.7, 14, 0, 0, 1.0),
    GRAVEL(Items.GRAVEL, Blocks.GRAVEL.defaultBlockState(), 6f, 3f, 3.2f, 0.5f, 1.7, 6, 0, 6, 0.85),
    SAND(Items.SAND, Blocks.SAND.defaultBlockState(), 5f, 2f, 3f, 0.5f, 1.6, 8, 70, 0, 0.85),
    DIRT(Items.DIRT, Blocks.DIRT.defaultBlockState(), 4f, 1f, 1.6f, 0.4f, 2.4, 4, 0, 0, 0.65),

    // ---- Nether / End surfaces — each borrows a category's numbers, with its own
    // look and an explicit accent block.
    NETHERRACK(STONE, Blocks.NETHERRACK, Blocks.NETHER_BRICKS),
    CRIMSON_NYLIUM(STONE, Blocks.CRIMSON_NYLIUM, Blocks.NETHER_WART_BLOCK),
    WARPED_NYLIUM(STONE, Blocks.WARPED_NYLIUM, Blocks.WARPED_WART_BLOCK),
    BASALT(STONE, Blocks.BASALT, Blocks.POLISHED_BASALT),
    SOUL_SAND(SAND, Blocks.SOUL_SAND, Blocks.SOUL_SOIL),
    SOUL_SOIL(DIRT, Blocks.SOUL_SOIL, Blocks.SOUL_SAND),
    END_STONE(STONE, Blocks.END_STONE, Blocks.END_STONE_BRICKS);

    private final Item item;
    private final BlockState state;
    private final float damage;
    private final float aoeDamage;
    private final float aoeRadius;
    private final float knockback;
    private final double launchSpeed;
    private final int staggerTicks;
    private final int blindTicks;
    private final int pellets;
    private final double liftFactor;

    // Set only on entries that borrow their category ([kind]) numbers from another entry;
    // such entries also carry their own accent block.
    private final EarthMaterial kind;
    private final Block accent;

    private EarthMaterial(Item item, BlockState state, float damage, float aoeDamage, float aoeRadius,
                          float knockback, double launchSpeed, int staggerTicks, int blindTicks,
                          int pellets, double liftFactor) {
        // A null kind marks a category entry. kind() and accent() both rely on this.
        this(null, item, state, damage, aoeDamage, aoeRadius, knockback, launchSpeed, staggerTicks, blindTicks, pellets, liftFactor, null);
    }

    /**
     * Copies the category's numbers at construction. The category must be declared above this
     * entry, because enum constants are built in order and a later one would still be null here.
     * The kind passed must itself be a category entry, since kind() follows only one step.
     */
    private EarthMaterial(EarthMaterial kind, Block look, Block accent) {
        this(kind, look.asItem(), look.defaultBlockState(), kind.damage, kind.aoeDamage, kind.aoeRadius, kind.knockback,
                kind.launchSpeed, kind.staggerTicks, kind.blindTicks, kind.pellets, kind.liftFactor, accent);
    }

    private EarthMaterial(EarthMaterial kind, Item item, BlockState state, float damage, float aoeDamage, float aoeRadius,
                          float knockback, double launchSpeed, int staggerTicks, int blindTicks,
                          int pellets, double liftFactor, Block accent) {
        this.kind = kind;
        this.accent = accent;
        this.item = item;
        this.state = state;
        this.damage = damage;
        this.aoeDamage = aoeDamage;
        this.aoeRadius = aoeRadius;
        this.knockback = knockback;
        this.launchSpeed = launchSpeed;
        this.staggerTicks = staggerTicks;
        this.blindTicks = blindTicks;
        this.pellets = pellets;
        this.liftFactor = liftFactor;
    }

    /** The category entry (STONE/GRAVEL/SAND/DIRT) whose numbers this material uses;
     *  the category entries return themselves. */
    public EarthMaterial kind() {
        // One step only: an entry borrowing from another borrowing entry would report that entry,
        // not its category.
        return kind == null ? this : kind;
    }

    /** The secondary block for this material: the explicit accent if one was given,
     *  otherwise a fixed default per category. */
    public Block accent() {
        if (accent != null) return accent;
        // Every borrowing entry sets an accent, so this switch runs only for the four categories.
        // STONE falls to the default.
        return switch (this) {
            case GRAVEL -> Blocks.TUFF;
            case SAND -> Blocks.SMOOTH_SANDSTONE;
            case DIRT -> Blocks.COARSE_DIRT;
            default -> Blocks.MOSSY_COBBLESTONE;
        };
    }

    public Item item() {
        return item;
    }

    public BlockState state() {
        return state;
    }

    public float damage() {
        return damage;
    }

    public float aoeDamage() {
        return aoeDamage;
    }

    public float aoeRadius() {
        return aoeRadius;
    }

    public float knockback() {
        return knockback;
    }

    public double launchSpeed() {
        return launchSpeed;
    }

    public int staggerTicks() {
        return staggerTicks;
    }

    public int blindTicks() {
        return blindTicks;
    }

    public int pellets() {
        return pellets;
    }

    public boolean blinds() {
        return blindTicks > 0;
    }

    /** Lift multiplier — stone (1.0) down to dirt (0.65). */
    public double liftFactor() {
        return liftFactor;
    }

    /** Applies this material's slowness and blindness, where it has any, to a foe. */
    public void stagger(LivingEntity foe) {
        if (staggerTicks > 0) {
            // Amplifier 3 is Slowness IV, not ambient, with particles shown.
            foe.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, staggerTicks, 3, false, true));
        }
        if (blindTicks > 0) {
            foe.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, blindTicks, 0));
        }
    }

    /** The material under the player's feet. */
    public static EarthMaterial under(ServerPlayer player) {
        return under((Entity) player);
    }

    /** The material under any entity — the block directly beneath, or the entity's own
     *  block if the one beneath is air. */
    public static EarthMaterial under(Entity entity) {
        Level level = entity.level();
        BlockPos foot = entity.blockPosition();
        BlockState bs = level.getBlockState(foot.below());
        // Covers entities standing inside a partial block or just above the ground. If both blocks
        // are air, of() falls through to the dimension default.
        if (bs.isAir()) bs = level.getBlockState(foot);
        return of(bs, level);
    }

    public static EarthMaterial of(BlockState bs, Level level) {
        // Specific blocks first; anything unmatched falls back to the dimension's default
        // floor (netherrack in the Nether, end stone in the End, stone elsewhere).
        if (bs.is(Blocks.NETHERRACK)) return NETHERRACK;
        if (bs.is(Blocks.CRIMSON_NYLIUM)) return CRIMSON_NYLIUM;
        if (bs.is(Blocks.WARPED_NYLIUM)) return WARPED_NYLIUM;
        if (bs.is(Blocks.BASALT) || bs.is(Blocks.POLISHED_BASALT) || bs.is(Blocks.SMOOTH_BASALT)) return BASALT;
        if (bs.is(Blocks.SOUL_SAND)) return SOUL_SAND;
        if (bs.is(Blocks.SOUL_SOIL)) return SOUL_SOIL;
        if (bs.is(Blocks.END_STONE)) return END_STONE;
        if (bs.is(Blocks.GRAVEL)) return GRAVEL;
        if (bs.is(BlockTags.SAND)) return SAND;
        if (bs.is(BlockTags.DIRT)) return DIRT;
        if (level.dimension() == Level.NETHER) return NETHERRACK;
        if (level.dimension() == Level.END) return END_STONE;
        return STONE;
    }

    /** True when the player is on the ground, atop a block with a sturdy top face that
     *  isn't leaves or logs. */
    public static boolean standingOnEarth(ServerPlayer player) {
        if (!player.onGround()) return false;
        // Sampling 0.02 below the feet means a player at exactly y = 64.0 reads block 63, not the
        // air block 64 their feet sit in.
        BlockPos below = BlockPos.containing(player.getX(), player.getBoundingBox().minY - 0.02, player.getZ());
        BlockState bs = player.level().getBlockState(below);
        // Requires a sturdy top face and excludes leaves and logs, so standing on trees does not
        // count as earth.
        return bs.isFaceSturdy(player.level(), below, Direction.UP)
                && !bs.is(BlockTags.LEAVES) && !bs.is(BlockTags.LOGS);
    }
}
