package com.fensaro.awakened.client;

import com.fensaro.awakened.content.velocity.TimelessAbility;
import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.fensaro.awakened.content.velocity.VelocityVisualState;
import com.fensaro.awakened.core.data.VelocityVisual;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The timeless fields of the players this client knows about, rebuilt each client tick from their synced visual state,
 * for client code to ask which field, if any, holds a point.
 *
 * <p>Close to a caster no field is reported at all, so the caster's own surroundings never read as frozen.
 */
public final class TimelessFieldClient {

    /**
     * Inside this distance from a caster, no field is read at all.
     */
    public static final double CASTER_EXEMPT_RADIUS = 1.5;
    /**
     * The radius, squared, inside which a caster reads no field.
     */
    private static final double CASTER_EXEMPT_RADIUS_SQ = CASTER_EXEMPT_RADIUS * CASTER_EXEMPT_RADIUS;

    /**
     * The length of the field's repeating cue, in ticks.
     */
    public static final int HEARTBEAT_TICKS = 40;

    /**
     * One player's field, as the client knows it.
     */
    public record Field(Player caster, double radius, int divisor, VelocityPalette palette) {

        boolean contains(double x, double y, double z) {
            // The boundary is inclusive. Squared distances avoid a square root.
            return caster.distanceToSqr(x, y, z) <= radius * radius;
        }

        /**
         * Whether a point is close enough to the caster that the field must read as empty there.
         */
        boolean nearCaster(double x, double y, double z) {
            // With a radius of 1.5 the squared threshold is 2.25.
            return caster.distanceToSqr(x, y, z) <= CASTER_EXEMPT_RADIUS_SQ;
        }
    }

    /**
     * The fields in view: a snapshot the client tick replaces and other threads may read.
     */
    private static volatile List<Field> fields = List.of();

    private TimelessFieldClient() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(TimelessFieldClient::onClientTickPre);
    }

    /**
     * The fields are rebuilt on the Pre tick, so Post-tick handlers such as the cold-body scan
     * read this tick's fields.
     */
    private static void onClientTickPre(ClientTickEvent.Pre event) {
        refresh();
    }

    /**
     * Rebuild the field list from the players this client is told about.
     */
    static void refresh() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // With no level there are no fields, so nothing from the last world is reported.
            fields = List.of();
            return;
        }
        // The list is only allocated once a field is found; with none the shared empty list is used.
        List<Field> next = null;
        for (Player p : mc.level.players()) {
            VelocityVisual vis = VelocityVisualState.of(p);
            double radius = vis.fieldRadius();
            // A radius of zero or less means that player has no field.
            if (radius <= 0) continue;
            if (next == null) next = new ArrayList<>(2);
            next.add(new Field(p, radius, divisorOf(vis), VelocityPalette.of(vis.color())));
        }
        // The snapshot is immutable and swapped in whole, so a reader on another thread sees
        // either the old list or the new one, never a half-built one.
        fields = next == null ? List.of() : List.copyOf(next);
    }

    /**
     * Whether any field is in view.
     */
    public static boolean active() {
        return !fields.isEmpty();
    }

    /**
     * Every field in view.
     */
    public static List<Field> fields() {
        return fields;
    }

    /**
     * The field holding a point, or null; if several hold it, the one whose caster is nearest.
     *
     * <p>Null close to any caster, even when a field would hold the point.
     */
    public static Field fieldAt(double x, double y, double z) {
        // The volatile field is read once, so the whole loop works on one list even if a refresh
        // swaps it meanwhile.
        List<Field> snapshot = fields;
        Field best = null;
        double bestDist = Double.MAX_VALUE;
        for (Field field : snapshot) {
            // Being near any caster returns null at once, even when a field earlier in the list
            // already holds the point.
            if (field.nearCaster(x, y, z)) return null;
            if (!field.contains(x, y, z)) continue;
            double dist = field.caster.distanceToSqr(x, y, z);
            // The strict comparison means a tie keeps the field listed first.
            if (dist < bestDist) {
                bestDist = dist;
                best = field;
            }
        }
        return best;
    }

    /**
     * The field holding an entity, or null, checked at the entity's position.
     */
    public static Field fieldOf(Entity entity) {
        Vec3 pos = entity.position();
        // The check uses the entity's position, its feet, not its eye or box centre.
        return fieldAt(pos.x, pos.y, pos.z);
    }

    /**
     * The tick divisor at a point: 1 outside any field, otherwise the holding field's.
     */
    public static int divisorAt(double x, double y, double z) {
        Field field = fieldAt(x, y, z);
        // A divisor of 1 means no slowdown.
        return field == null ? 1 : field.divisor;
    }

    // From the caster's synced gear, through the ability's own definition of the divisor.
    private static int divisorOf(VelocityVisual vis) {
        return TimelessAbility.divisor(vis.gear());
    }
}
