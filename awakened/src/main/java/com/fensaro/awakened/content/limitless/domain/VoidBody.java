/*
 * Records a body's void membership as an immutable record stored in a synced NeoForge attachment:
 * anchor is an entity id or -1, plus member, held and caster flags. of falls back to NONE when the
 * attachment is absent. set skips writing a value equal to the current one; record equality
 * compares each component, so repeated identical calls cause no further sync.
 */
package com.fensaro.awakened.content.limitless.domain;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * The void membership stored on a body as a synced attachment.
 */
public record VoidBody(int anchor, boolean member, boolean held, boolean caster) {
    /** Not in any void. */
    public static final VoidBody NONE = new VoidBody(-1, false, false, false);

    /**
     * The codec encodes the fields in component order, as a variable-length int followed by three
     * booleans, and decodes them through the canonical constructor.
     */
    public static final StreamCodec<ByteBuf, VoidBody> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, VoidBody::anchor,
                    ByteBufCodecs.BOOL, VoidBody::member,
                    ByteBufCodecs.BOOL, VoidBody::held,
                    ByteBufCodecs.BOOL, VoidBody::caster,
                    VoidBody::new);

    /** Synced to clients. */
    public static final AttachmentType<VoidBody> TYPE =
            AttachmentType.builder(() -> NONE).sync(STREAM_CODEC).build();

    public boolean inVoid() {
        // Any anchor of -1 or below means not in a void, as in NONE.
        return anchor >= 0;
    }

    public VoidBody withHeld(boolean on) {
        return new VoidBody(anchor, member, on, caster);
    }

    public static VoidBody of(Entity body) {
        return body.hasData(TYPE) ? body.getData(TYPE) : NONE;
    }

    /** Writes only when the value changes. */
    public static void set(Entity body, VoidBody next) {
        // Comparing against of means a missing attachment counts as NONE, so setting NONE on an
        // untouched body writes nothing.
        if (!next.equals(of(body))) {
            body.setData(TYPE, next);
        }
    }
}
