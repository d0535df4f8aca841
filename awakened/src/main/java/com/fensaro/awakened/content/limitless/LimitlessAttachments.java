/*
 * Registers the five attachment types that Limitless uses on the mod event bus, each under its own
 * id in the attachment-type registry. Every supplier returns an existing static constant, so the
 * registered object is the same instance that code elsewhere passes to getData and setData.
 */
package com.fensaro.awakened.content.limitless;

import com.fensaro.awakened.content.limitless.blue.BlueHoldState;
import com.fensaro.awakened.content.limitless.domain.VoidBody;
import com.fensaro.awakened.content.limitless.purple.PurpleCast;
import com.fensaro.awakened.core.AwId;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registers the attachment types Limitless adds. */
@EventBusSubscriber(modid = "awakened")
public final class LimitlessAttachments {

    private LimitlessAttachments() {
    }

    @SubscribeEvent
    public static void onRegister(final RegisterEvent event) {
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, AwId.of("limitless_blue_hold"), () -> BlueHoldState.TYPE);
        // RED and RCT both store a LimitlessCast but are separate AttachmentType instances, so
        // each player holds an independent value for each one.
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, AwId.of("limitless_red_cast"), () -> LimitlessCast.RED);
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, AwId.of("limitless_purple_cast"), () -> PurpleCast.TYPE);
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, AwId.of("limitless_rct_cast"), () -> LimitlessCast.RCT);
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, AwId.of("limitless_void_body"), () -> VoidBody.TYPE);
    }
}
