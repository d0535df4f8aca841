package com.fensaro.awakened.core.npc;

import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.Vec3;

/**
 * Everything that makes one NPC character: its power, skin, move repertoire, tactics,
 * clips and base attributes, plus optional behavior hooks — as plugin data, not entity
 * subclasses. Register via {@link NpcKits#register(NpcKit)}.
 */
public abstract class NpcKit {

    private final String id;
    private final String powerId;
    /**
     * Null until NpcKits.register binds it, so type() must not be read before registration.
     */
    private java.util.function.Supplier<EntityType<PoweredNpc>> type;

    /**
     * Both ids are fixed here. The id must be unique across kits, or registration throws.
     */
    protected NpcKit(String id, String powerId) {
        this.id = id;
        this.powerId = powerId;
    }

    /** The registered kit id, also used as the entity type id. */
    public final String id() {
        return id;
    }

    /** The power id this character fights with. */
    public final String powerId() {
        return powerId;
    }

    /** Bound once by {@link NpcKits#register}. */
    public final java.util.function.Supplier<EntityType<PoweredNpc>> type() {
        // The supplier exists right after registration, but get() only works once the entity type
        // registry has been filled.
        return type;
    }

    final void bindType(java.util.function.Supplier<EntityType<PoweredNpc>> type) {
        // Package-private, so only code in this package can bind a type.
        this.type = type;
    }

    /** The power's display name, or the raw power id when the power isn't registered. */
    public net.minecraft.network.chat.Component powerName() {
        Power p = PowerRegistry.get(powerId);
        return p != null ? p.displayName() : net.minecraft.network.chat.Component.literal(powerId);
    }

    /** The skin texture. */
    public abstract Identifier skin();

    /** The move repertoire. */
    public abstract List<NpcMove> createMoves();

    /** Tactics this character may run; none by default. */
    public List<NpcTactic> createTactics() {
        // An immutable empty list.
        return List.of();
    }

    /** The animation clips this character uses. */
    public abstract List<Identifier> clips();

    /** The character's base attributes. */
    public AttributeSupplier.Builder attributes() {
        // Read when entity attributes are registered, so an override changes the attributes of
        // every NPC of this kit.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.ARMOR, 2)
                .add(Attributes.FOLLOW_RANGE, 32);
    }

    /** Passive per-tick hook; does nothing by default. */
    public void passiveTick(NpcCaster npc) {}

    /** Called when a target is noticed; does nothing by default. */
    public void onNotice(NpcContext ctx) {}

    /** Per-tick hook while noticing a target; does nothing by default. */
    public void noticeTick(NpcContext ctx, int age) {}

    /** Called when the NPC is removed; does nothing by default. */
    public void onRemoved(NpcCaster npc) {}

    /** Current strain; 0 by default. */
    public float strain(NpcCaster npc) {
        return 0;
    }

    /** Called on a vent; does nothing by default. */
    public void onVent(NpcContext ctx) {}

    /** A hazard near the NPC, or {@code null} (the default) when there is none. */
    @Nullable
    public Vec3 hazardNear(NpcCaster npc) {
        return null;
    }

    /** Idle flourish hook; does nothing by default. */
    public void idleFlourish(NpcCaster npc) {}

    /** A point of interest to turn toward, or {@code null} (the default) for none. */
    @Nullable
    public Vec3 pointOfInterest(NpcCaster npc) {
        return null;
    }

    /** Relative spawn weight; 1 by default. */
    public double spawnWeight() {
        return 1.0;
    }

    /** The preferred distance band to the target, in blocks. */
    public double preferredMin() {
        // The defaults give an 8 to 16 block band.
        return 8;
    }

    public double preferredMax() {
        return 16;
    }

    /** Whether this character stays out of water; false by default. */
    public boolean avoidsWater() {
        return false;
    }
}
