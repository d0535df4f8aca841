/*
 * Synced per-entity attachment recording which Heavy Hand effect a body shows, the game time it
 * started and its length in ticks. begin stores a new value and end resets it to NONE, while
 * remaining and age turn the stored timing into render progress.
 */
package com.fensaro.awakened.content.graviton;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.attachment.AttachmentType;

public record HeavyHandBodyVisual(int phase, long start, int length) {

	public static final int NONE_PHASE = 0;
	public static final int PIN = 1;
	public static final int FLIGHT = 2;
	public static final int DRAG = 3;
	public static final int SLIDE = 4;

	public static final HeavyHandBodyVisual NONE = new HeavyHandBodyVisual(NONE_PHASE, 0, 0);

	public static final StreamCodec<ByteBuf, HeavyHandBodyVisual> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, HeavyHandBodyVisual::phase,
			ByteBufCodecs.VAR_LONG, HeavyHandBodyVisual::start,
			ByteBufCodecs.VAR_INT, HeavyHandBodyVisual::length,
			HeavyHandBodyVisual::new);

	public static final AttachmentType<HeavyHandBodyVisual> TYPE = AttachmentType
			.builder(() -> NONE)
			.sync(STREAM_CODEC)
			.build();

	/**
	 * Returns the fraction left, clamped to between 0 and 1: start 100, length 30 and time 115
	 * give 0.5, and a length of zero gives 0.
	 */
	public float remaining(double gameTime) {
		if (length <= 0) return 0f;
		return (float) Math.max(0, Math.min(1, 1 - (gameTime - start) / length));
	}

	public float age(double gameTime) {
		return (float) Math.max(0, gameTime - start);
	}

	public static HeavyHandBodyVisual of(LivingEntity body) {
		return body.getData(TYPE);
	}

	static void begin(LivingEntity body, int phase, int length) {
		// Drag and slide never replace a visual that is already showing.
		boolean weak = phase == DRAG || phase == SLIDE;
		// Weak phases are skipped whenever any visual is showing, including one of the same phase.
		if (weak && body.hasData(TYPE) && body.getData(TYPE).phase() != NONE_PHASE) return;
		body.setData(TYPE, new HeavyHandBodyVisual(phase, body.level().getGameTime(), length));
	}

	static void end(LivingEntity body, int phase) {
		// Clears only if the stored phase still matches, so a newer effect's visual stays.
		if (body.hasData(TYPE) && body.getData(TYPE).phase() == phase) body.setData(TYPE, NONE);
	}
}
