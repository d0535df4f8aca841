package com.fensaro.awakened.content.graviton;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.Direction;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * The player's current well as synced to clients: its point and face, chain,
 * arrival, open and end counters, how it ended, its lean and its planet.
 */
public record GravityWellVisual(boolean live, Vec3 point, Direction face, boolean surface,
                                int chain, boolean arrived, int opens, int ends, int endKind,
                                float lean, int planet) {

    /** How a well ended: the caster arrived, or the well was let go. */
    public static final int END_ARRIVED = 0;
    public static final int END_LET_GO = 1;

    public static final GravityWellVisual NONE = new GravityWellVisual(false, Vec3.ZERO, Direction.UP, false, 0, false, 0, 0, END_ARRIVED, 0F, GravityWellPlanet.UNKNOWN);

    /** The open and end counters wrap at this value. */
    private static final int WRAP = 0x4000;

    /**
     * Bit flags packed into the single leading byte.
     */
    private static final int F_LIVE = 1, F_SURFACE = 2, F_ARRIVED = 4;

    public static final StreamCodec<ByteBuf, GravityWellVisual> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                // Fields must be written in exactly the order the decoder reads them.
                buf.writeByte((v.live ? F_LIVE : 0) | (v.surface ? F_SURFACE : 0) | (v.arrived ? F_ARRIVED : 0));
                buf.writeDouble(v.point.x);
                buf.writeDouble(v.point.y);
                buf.writeDouble(v.point.z);
                buf.writeByte(v.face.get3DDataValue());
                ByteBufCodecs.VAR_INT.encode(buf, v.chain);
                ByteBufCodecs.VAR_INT.encode(buf, v.opens);
                ByteBufCodecs.VAR_INT.encode(buf, v.ends);
                // endKind travels as one byte, so it must fit in a signed byte.
                buf.writeByte(v.endKind);
                buf.writeFloat(v.lean);
                // Planet is sent as a full int so that UNKNOWN (-1) survives the round trip.
                buf.writeInt(v.planet);
            },
            buf -> {
                int flags = buf.readByte();
                Vec3 point = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                Direction face = Direction.from3DDataValue(buf.readByte());
                int chain = ByteBufCodecs.VAR_INT.decode(buf);
                int opens = ByteBufCodecs.VAR_INT.decode(buf);
                int ends = ByteBufCodecs.VAR_INT.decode(buf);
                int endKind = buf.readByte();
                float lean = buf.readFloat();
                int planet = buf.readInt();
                return new GravityWellVisual((flags & F_LIVE) != 0, point, face, (flags & F_SURFACE) != 0, chain,
                        (flags & F_ARRIVED) != 0, opens, ends, endKind, lean, planet);
            });

    public static final AttachmentType<GravityWellVisual> TYPE = AttachmentType
            .<GravityWellVisual>builder(() -> NONE)
            .sync(STREAM_CODEC)
            .build();

    // ==================================================================
    // Lifecycle
    // ==================================================================

    /** A newly opened well: a fresh point and a bumped open counter. */
    public GravityWellVisual opened(GravityWellMotion.Target target, int chain, Vec3 from, int planet) {
        Vec3 back = from.subtract(target.point());
        // Angle in radians, in the XZ plane, from the point back to the caster; a caster due +x
        // gives 0.
        float lean = (float) Math.atan2(back.z, back.x);
        return new GravityWellVisual(true, target.point(), target.face(), target.surface(), chain, false, bump(opens), ends, endKind, lean, planet);
    }

    /** The next counter value, wrapping at {@link #WRAP}. */
    public static int bump(int counter) {
        // The counter wraps from 16383 to 0.
        return (counter + 1) % WRAP;
    }

    public GravityWellVisual arrived(boolean now) {
        return new GravityWellVisual(live, point, face, surface, chain, now, opens, ends, endKind, lean, planet);
    }

    /** The well ended: no longer live, end counter bumped, with how it ended. */
    public GravityWellVisual ended(int kind) {
        // Point, face, chain and planet are kept; only live, the end counter and the end kind
        // change.
        return new GravityWellVisual(false, point, face, surface, chain, arrived, opens, bump(ends), kind, lean, planet);
    }

    /** The same well with another planet. */
    public GravityWellVisual withPlanet(int next) {
        return new GravityWellVisual(live, point, face, surface, chain, arrived, opens, ends, endKind, lean, next);
    }

    /** Where the planet's centre actually sits ({@link GravityWellPlanet#center}). */
    public Vec3 planetCenter(Level level, double radius) {
        return GravityWellPlanet.center(level, point, face, surface, radius);
    }

    /** Where the mouth opens. */
    public Vec3 throat() {
        return throat(point, face);
    }

    // ==================================================================
    // Geometry
    // ==================================================================

    public static Vec3 axis(Direction face) {
        return new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
    }

    /**
     * Where the mouth opens, off {@code point}: just above it for a floor,
     * near the top of the body for a ceiling, and at torso height just
     * inside the wall's outward offset for a wall.
     */
    public static Vec3 throat(Vec3 point, Direction face) {
        return switch (face) {
            case UP -> point.add(0, 0.04, 0);
            // Just below the ceiling face, since the point sits a body height beneath it.
            case DOWN -> point.add(0, GravityWellMotion.BODY_HEIGHT - 0.04, 0);
            // 0.9 up, and 0.41 back towards the wall from the point, which leaves the mouth 0.04
            // off the wall face.
            default -> point.add(0, 0.9, 0).subtract(axis(face).scale(GravityWellMotion.WALL_OFF - 0.04));
        };
    }

    public static GravityWellVisual of(Player player) {
        return player.getData(TYPE);
    }

    /** Stores the value only when it changed, since every {@code setData} syncs to trackers. */
    public static void set(Player player, GravityWellVisual next) {
        // Record equality compares every field, so an unchanged state sends no sync.
        if (!next.equals(player.getData(TYPE))) player.setData(TYPE, next);
    }
}
