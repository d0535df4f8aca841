/*
 * Describes one powered NPC kind: its id, the id of the power it wields, and the hooks a
 * PoweredNpc uses for moves, tactics, clips, attributes and behaviour. NpcKits.register creates
 * the entity type and hands its supplier to bindType, so type() returns null until the kit is
 * registered. Subclasses must supply skin, moves and clips. The other hooks default to doing
 * nothing or to neutral values, such as weight 1 and a range of 8 to 16.
 */
package com.fensaro.awakened.core.npc;

import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.Vec3;

public abstract class NpcKit {

    private final String id;

    private final String powerId;

    /**
     * Bound once by NpcKits.register; null before registration.
     */
    private Supplier<EntityType<PoweredNpc>> type;

    protected NpcKit(String id, String powerId) {
        this.id = id;
        this.powerId = powerId;
    }

    public final String id() {
        return id;
    }

    public final String powerId() {
        return powerId;
    }

    public final Supplier<EntityType<PoweredNpc>> type() {
        return type;
    }

    /**
     * Package-private, so only code in this package, such as NpcKits.register, can bind the type.
     */
    final void bindType(Supplier<EntityType<PoweredNpc>> type) {
        this.type = type;
    }

    /** The wielded power's display name, or its id if the power is unknown. */
    public Component powerName() {
        Power power = PowerRegistry.get(powerId);
        // An id with no registered power still yields a displayable name.
        return power != null ? power.displayName() : Component.literal(powerId);
    }

    public abstract ResourceLocation skin();

    /**
     * Builds this NPC's moves.
     */
    public abstract List<NpcMove> createMoves();

    /**
     * Builds this NPC's tactics. None by default.
     */
    public List<NpcTactic> createTactics() {
        return List.of();
    }

    /**
     * The clips this kit plays.
     */
    public abstract List<ResourceLocation> clips();

    /** Attributes for every spawn. Kits override to tune HP/damage/move speed. */
    public AttributeSupplier.Builder attributes() {
        // NpcKits.registerAttributes builds this once per kit for its entity type. The defaults
        // are 30 health, 0.3 movement speed, 2 armor and a follow range of 32.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    public void passiveTick(NpcCaster caster) {
    }

    public void onNotice(NpcContext ctx) {
    }

    public void noticeTick(NpcContext ctx, int age) {
    }

    public void onRemoved(NpcCaster caster) {
    }

    /**
     * The default of 0 means the kit reports no strain.
     */
    public float strain(NpcCaster caster) {
        return 0f;
    }

    public void onVent(NpcContext ctx) {
    }

    /**
     * A hazard the kit wants out of the way, or null. None by default.
     */
    @Nullable
    public Vec3 hazardNear(NpcCaster caster) {
        return null;
    }

    /**
     * A flourish performed by the caster while idle. Nothing by default.
     */
    public void idleFlourish(NpcCaster caster) {
    }

    @Nullable
    public Vec3 pointOfInterest(NpcCaster caster) {
        return null;
    }

    /**
     * How heavily this kit's spawn rolls are weighed against other kits'.
     * 0 never spawns.
     */
    public double spawnWeight() {
        // NpcConfig.weight uses this only when the kit's id has no entry in the kit weight list.
        return 1.0;
    }

    /**
     * Whether this kit leaves water rather than fighting or exploring in it.
     * Off by default.
     */
    public boolean avoidsWater() {
        return false;
    }

    /** The kit's ideal engagement range. */
    public double preferredMin() {
        // Together with preferredMax, this gives a default range of 8 to 16.
        return 8.0;
    }

    public double preferredMax() {
        return 16.0;
    }
}
