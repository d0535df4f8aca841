package com.fensaro.awakened.content.graviton;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * The heavy hand's synced visual state on a player:
 *
 * <ul>
 *   <li>{@code holding} - whether the hand currently holds {@code target}.
 *
 *   <li>{@code grip} - the grip, 0 to 255.
 *
 *   <li>{@code up} - whether the hold is a lift.
 *
 *   <li>{@code snaps} - the snap counter, bumped on every snap so equal consecutive
 *   snaps still change the payload; {@code snapKind} is the kind of the last snap.
 * </ul>
 */
public record HeavyHandVisual(boolean holding, int target, int grip, boolean up, int snaps, int snapKind) {

	/** Snap kinds. */
	public static final int SNAP_YANK = 0;
	public static final int SNAP_SHOVE = 1;
	public static final int SNAP_CRUSH = 2;
	public static final int SNAP_LAUNCH = 3;
	public static final int SNAP_LOST = 4;

	/** No cast. */
	public static final HeavyHandVisual NONE = new HeavyHandVisual(false, -1, 0, false, 0, SNAP_LOST);

	/**
	 * The field order here is the wire order, and both sides must decode it the same way.
	 */
	public static final StreamCodec<ByteBuf, HeavyHandVisual> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.BOOL, HeavyHandVisual::holding,
			ByteBufCodecs.VAR_INT, HeavyHandVisual::target,
			ByteBufCodecs.VAR_INT, HeavyHandVisual::grip,
			ByteBufCodecs.BOOL, HeavyHandVisual::up,
			ByteBufCodecs.VAR_INT, HeavyHandVisual::snaps,
			ByteBufCodecs.VAR_INT, HeavyHandVisual::snapKind,
			HeavyHandVisual::new);

	/**
	 * Attachments start as NONE and are synced to clients with STREAM_CODEC.
	 */
	public static final AttachmentType<HeavyHandVisual> TYPE = AttachmentType.builder(() -> NONE)
			.sync(STREAM_CODEC)
			.build();

	/** The snap counter wraps at this value. */
	private static final int SNAP_WRAP = 16384;

	/** The grip as a fraction, 0 to 1. */
	public float gripFraction() {
		return grip / 255.0F;
	}

	/** The same hand, holding - the snap counter and kind untouched. */
	public HeavyHandVisual holding(int targetId, float held, boolean carried) {
		// Out-of-range input is clamped first. For example, 0.5 becomes round(127.5) = 128.
		int g = Mth.clamp(Math.round(Mth.clamp(held, 0.0F, 1.0F) * 255.0F), 0, 255);
		return new HeavyHandVisual(true, targetId, g, carried, snaps, snapKind);
	}

	/** A snap: holding cleared, the counter bumped and the kind recorded. */
	public HeavyHandVisual snapped(int kind) {
		// Wrapping at 16384 keeps the counter within a two-byte VarInt, at most 16383. Target,
		// grip and up are kept so the client still knows what snapped.
		return new HeavyHandVisual(false, target, grip, up, (snaps + 1) % SNAP_WRAP, kind);
	}

	public static HeavyHandVisual of(Player player) {
		return player.getData(TYPE);
	}

	public static void set(Player player, HeavyHandVisual next) {
		// Equal records aren't set again, so no sync is sent. This is why the snap counter must
		// change for a repeated snap kind.
		if (!next.equals(player.getData(TYPE))) {
			player.setData(TYPE, next);
		}
	}
}
