/*
 * The per-player state of Blue's held pull: whether it is live and its target point, kept as a
 * data attachment and synced to clients with the stream codec. pulling() starts a fresh hold with
 * a new serial, ended() keeps the target and serial but clears live, and set() writes only when
 * the value changes.
 */
package com.fensaro.awakened.content.limitless.blue;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * The synced state of Blue's held pull.
 *
 * @param started hold serial, bumped on every fresh pull and wrapped to 16 bits
 */
public record BlueHoldState(boolean live, double x, double y, double z, int started) {

	/**
	 * The attachment's default for players that have never pulled.
	 */
	public static final BlueHoldState NONE = new BlueHoldState(false, 0, 0, 0, 0);

	public static final StreamCodec<ByteBuf, BlueHoldState> STREAM_CODEC = StreamCodec
			.composite(ByteBufCodecs.BOOL, BlueHoldState::live, ByteBufCodecs.DOUBLE, BlueHoldState::x,
					ByteBufCodecs.DOUBLE, BlueHoldState::y, ByteBufCodecs.DOUBLE, BlueHoldState::z, ByteBufCodecs.VAR_INT,
					BlueHoldState::started, BlueHoldState::new);

	public static final AttachmentType<BlueHoldState> TYPE = AttachmentType.builder(() -> BlueHoldState.NONE)
			.sync(BlueHoldState.STREAM_CODEC).build();

	public Vec3 target() {
		return new Vec3(x, y, z);
	}

	public BlueHoldState pulling(Vec3 target) {
		// The serial wraps at 16 bits: 65535 becomes 0. This keeps it small on the wire as a
		// VAR_INT.
		return new BlueHoldState(true, target.x, target.y, target.z, started + 1 & 0xFFFF);
	}

	public BlueHoldState ended() {
		return new BlueHoldState(false, x, y, z, started);
	}

	public static BlueHoldState of(Player player) {
		return player.getData(BlueHoldState.TYPE);
	}

	public static void set(Player player, BlueHoldState next) {
		// Equal states are not written, so no sync is sent for them.
		if (!next.equals(player.getData(BlueHoldState.TYPE))) {
			player.setData(BlueHoldState.TYPE, next);
		}
	}

}
