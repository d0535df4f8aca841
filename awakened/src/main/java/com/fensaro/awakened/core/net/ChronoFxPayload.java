/*
 * Carries one Chrono visual snapshot from server to client and limits it as it is built and read.
 * The compact constructor caps the point list at MAX_POINTS and stores an unmodifiable copy, so
 * every instance holds at most 20 points, whether built locally or decoded. On decode, a bad kind
 * ordinal becomes UNKNOWN, duration and radius are clamped, and the point count is bounded by the
 * bytes left. Any non-finite position turns the snapshot into an empty UNKNOWN one. As a result,
 * finite() is true for everything read through this codec.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Server → client: a Chrono spell's one-shot visual.
 *
 * <p>The kind selects the effect; {@code x,y,z} is the epicentre, {@code entityId} the entity it belongs to, and
 * {@code points} carries extra positions for the effect. Unknown ordinals decode as {@link Kind#UNKNOWN}.
 */
public record ChronoFxPayload(Kind kind, int entityId, double x, double y, double z,
        float radius, int duration, int seed, List<Vec3> points) implements CustomPacketPayload {

	public static final Type<ChronoFxPayload> TYPE = new Type<>(AwId.of("chrono_fx"));

	/** Cap on how many points one payload may carry. */
	public static final int MAX_POINTS = 20;

	/** The largest radius accepted on decode. */
	public static final float MAX_RADIUS = 64f;

	/** Cap on a snapshot's duration in ticks. */
	public static final int MAX_DURATION = 600;

	/** Which effect this snapshot plays. */
	public enum Kind {
		TIME_STOP,
		TIME_STOP_END,
		HELD_IMPACT,
		STASIS_LOCK,
		STASIS_RELEASE,
		REWIND,
		FLICKER,
		TIME_STOP_RESOLVE,
		UNKNOWN
	}

	public ChronoFxPayload {
		// Example: 25 points keep only the first 20. Either way, the stored list is unmodifiable
		// and does not follow later changes to a caller's mutable list.
		points = points.size() > MAX_POINTS ? List.copyOf(points.subList(0, MAX_POINTS)) : List.copyOf(points);
	}

	/** The epicentre as a vector. */
	public Vec3 pos() {
		return new Vec3(x, y, z);
	}

	/** Whether the epicentre, radius and all points are finite. */
	public boolean finite() {
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Float.isFinite(radius)) return false;
		for (Vec3 v : points) {
			if (!Double.isFinite(v.x) || !Double.isFinite(v.y) || !Double.isFinite(v.z)) return false;
		}
		return true;
	}

	// Hand-rolled so an out-of-range kind ordinal decodes as UNKNOWN and the variable-length point list can be validated.
	public static final StreamCodec<RegistryFriendlyByteBuf, ChronoFxPayload> STREAM_CODEC = StreamCodec.of(
			(buf, p) -> write(buf, p),
			buf -> read(buf));

	private static void write(RegistryFriendlyByteBuf buf, ChronoFxPayload p) {
		// read() must consume fields in exactly this order. The kind is sent as its ordinal, so
		// reordering the enum constants changes what the other side decodes.
		buf.writeVarInt(p.kind.ordinal());
		buf.writeVarInt(p.entityId);
		buf.writeDouble(p.x);
		buf.writeDouble(p.y);
		buf.writeDouble(p.z);
		buf.writeFloat(p.radius);
		buf.writeVarInt(p.duration);
		buf.writeInt(p.seed);
		buf.writeVarInt(p.points.size());
		for (Vec3 v : p.points) {
			buf.writeDouble(v.x);
			buf.writeDouble(v.y);
			buf.writeDouble(v.z);
		}
	}

	private static ChronoFxPayload read(RegistryFriendlyByteBuf buf) {
		Kind[] kinds = Kind.values();
		int ord = buf.readVarInt();
		// With nine constants the valid ordinals are 0 to 8, so a read of 9 or of -1 becomes
		// UNKNOWN.
		Kind kind = ord >= 0 && ord < kinds.length ? kinds[ord] : Kind.UNKNOWN;
		int entityId = buf.readVarInt();
		double x = buf.readDouble();
		double y = buf.readDouble();
		double z = buf.readDouble();
		float radius = buf.readFloat();
		// A duration outside 0 to 600 is pulled into range; for example, 1000 becomes 600 and -5
		// becomes 0.
		int duration = Mth.clamp(buf.readVarInt(), 0, MAX_DURATION);
		int seed = buf.readInt();
		// The declared count is limited to the whole points (three doubles each) actually left in the buffer.
		int declared = Mth.clamp(buf.readVarInt(), 0, buf.readableBytes() / Double.BYTES / 3);
		boolean valid = Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
		// Example: with 48 readable bytes left, a declared count of 100 becomes 2, since each
		// point takes 24 bytes. The list is presized to at most 20 entries.
		List<Vec3> points = new ArrayList<>(Math.min(declared, MAX_POINTS));
		for (int i = 0; i < declared; i++) {
			double px = buf.readDouble();
			double py = buf.readDouble();
			double pz = buf.readDouble();
			// Every point is read to keep the buffer aligned; a non-finite one invalidates the whole snapshot.
			if (!Double.isFinite(px) || !Double.isFinite(py) || !Double.isFinite(pz)) {
				valid = false;
			}
			else if (points.size() < MAX_POINTS) {
				// Points past the twentieth are still read but dropped, matching the constructor's
				// cap.
				points.add(new Vec3(px, py, pz));
			}
		}
		// A non-finite snapshot decodes as an empty UNKNOWN one.
		if (!valid) return new ChronoFxPayload(Kind.UNKNOWN, entityId, 0, 0, 0, 0, 0, seed, List.of());
		// A NaN or infinite radius becomes 0; a finite radius is clamped to 0 to 64, so 100
		// becomes 64.
		return new ChronoFxPayload(kind, entityId, x, y, z, Float.isFinite(radius) ? Mth.clamp(radius, 0f, MAX_RADIUS) : 0f,
				duration, seed, points);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
