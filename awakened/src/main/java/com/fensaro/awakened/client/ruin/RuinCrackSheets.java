package com.fensaro.awakened.client.ruin;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Per-texture crack sheets for the Ruin overlay: an atlas of crack cells masked by the
 * creature's own skin alpha, plus a grey copy of the skin. Each sheet is baked once from the
 * creature's texture and the four shared crack tiles, and cached until logout or a resource
 * reload. Skins that can't be read (or are too large) bake against a neutral 64² body instead.
 */
public final class RuinCrackSheets {

    /** Crack cells across the atlas: four stages in the crack tiles' own colours, then the same four in the lit shades. */
    public static final int CELLS = 8;
    /** Side of the shared crack tiles ({@code textures/entity/ruin/crack_N.png}). */
    private static final int TILE = 256;
    /** Size of the neutral body used when the skin can't be used. */
    private static final int FALLBACK_SIZE = 64;
    /** Skins wider or taller than this bake against the neutral body. */
    private static final int MAX_SOURCE = 512;

    /** Tint applied to the skin's luminance in the grey layer. */
    private static final float GREY_R = 1.00f;
    private static final float GREY_G = 0.975f;
    private static final float GREY_B = 0.945f;
    /** The two lit crack shades: dark crack texels get {@link #LIT_CORE}, bright ones {@link #LIT_LIP}. */
    private static final int LIT_CORE = 0x00EDEAE4;
    private static final int LIT_LIP  = 0x00B9B4AD;

    /**
     * Everything the overlay needs for one creature: the crack atlas, the grey skin
     * ({@code null} when there is none), the source size (the atlas is {@link #CELLS} times as
     * wide), and whether the neutral body stands in for a player skin.
     */
    public record Sheet(Identifier crackAtlas, @Nullable Identifier grey,
                        int width, int height, boolean playerLayout) {}

    private static final Map<Identifier, Sheet> CACHE = new HashMap<>();
    private static NativeImage[] tiles;
    private static Identifier empty;
    private static int serial;

    private RuinCrackSheets() {}

    public static void register(IEventBus modBus, IEventBus gameBus) {
        // Logging out or reloading resources drops every baked sheet.
        gameBus.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
        ResourceManagerReloadListener onReload = manager -> clear();
        modBus.addListener((AddClientReloadListenersEvent event) -> event.addListener(AwId.of("ruin_crack_sheets"), onReload));
    }

    /** Drop every registered texture and the loaded tiles — the next request re-bakes. */
    public static void clear() {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        for (Sheet sheet : CACHE.values()) {
            // The shared empty texture is not released per sheet; it is released once below.
            if (!sheet.crackAtlas().equals(empty)) textures.release(sheet.crackAtlas());
            if (sheet.grey() != null) textures.release(sheet.grey());
        }
        CACHE.clear();
        if (empty != null) {
            textures.release(empty);
            empty = null;
        }
        if (tiles != null) {
            // The tiles are decoded again on the next bake, so a resource reload picks up changed
            // crack images.
            for (NativeImage tile : tiles) tile.close();
            tiles = null;
        }
    }

    /** The (possibly freshly baked) sheet for {@code texture} — baked once, cached until cleared. */
    public static Sheet of(Identifier texture, boolean playerSkin) {
        Sheet sheet = CACHE.get(texture);
        if (sheet == null) {
            sheet = bake(texture, playerSkin);
            // Fallback sheets are cached too, so a skin that failed is not retried until the next
            // clear.
            CACHE.put(texture, sheet);
        }
        return sheet;
    }

    /** A 1x1 fully transparent texture for sheets that draw nothing. */
    public static Identifier emptyTexture() {
        if (empty == null) {
            NativeImage px = new NativeImage(1, 1, true);
            setArgb(px, 0, 0, 0x00000000);
            empty = register("ruin/empty", px);
            // Nothing was registered; empty stays null so the next call tries again, and this
            // identifier draws no texture.
            if (empty == null) return AwId.of("ruin/empty");
        }
        return empty;
    }

    /** Bakes from the texture's pixels, closing them afterwards when they were decoded here. */
    private static Sheet bake(Identifier texture, boolean playerSkin) {
        Source pixels = sourcePixels(texture);
        try {
            return bake(texture, playerSkin, pixels == null ? null : pixels.image());
        } finally {
            // Borrowed pixels still belong to their DynamicTexture and must stay open.
            if (pixels != null && pixels.owned()) pixels.image().close();
        }
    }

    /**
     * Bakes the crack atlas and grey layer from {@code source}, or the crack atlas alone over a
     * neutral body when {@code source} is {@code null} or out of range.
     */
    private static Sheet bake(Identifier texture, boolean playerSkin, @Nullable NativeImage source) {
        int w = source == null ? FALLBACK_SIZE : source.getWidth();
        int h = source == null ? FALLBACK_SIZE : source.getHeight();
        // Skins outside 1..512 on either side use the 64² neutral body, which also caps the atlas
        // at 8 × 512 = 4096 texels wide.
        if (w <= 0 || h <= 0 || w > MAX_SOURCE || h > MAX_SOURCE) { source = null; w = FALLBACK_SIZE; h = FALLBACK_SIZE; }
        NativeImage[] crack = tiles();
        // The same texture always hashes to the same offsets, so a re-bake lines its cracks up the
        // way the previous one did.
        int salt = RuinLook.hash(texture.hashCode()); // per-texture offset into the crack tiles
        // Low byte is the x offset and the next byte the y offset, each 0..255 into the 256²
        // tiles.
        int ox = salt & 0xFF;
        int oy = (salt >>> 8) & 0xFF;

        // Crack cells: the four stages in the tiles' colours, then the same four in the lit
        // shades, each masked by the source pixel's alpha.
        NativeImage atlas = new NativeImage(w * CELLS, h, true);
        NativeImage grey = source == null ? null : new NativeImage(w, h, true);
        try {
            for (int y = 0; y < h; y++) {
                // Masking with 0xFF wraps only because TILE is 256; a different tile size would
                // need a modulo here and at the x wrap below.
                int ty = (y + oy) & 0xFF;
                for (int x = 0; x < w; x++) {
                    int tx = (x + ox) & 0xFF;
                    // The neutral body counts as opaque white, so every texel of it takes cracks.
                    int src = source == null ? 0xFFFFFFFF : argb(source, x, y);
                    int srcA = src >>> 24;
                    // The grey texel is written before the alpha skip, so transparent skin texels
                    // are copied into the grey layer with their zero alpha kept.
                    if (grey != null) setArgb(grey, x, y, greyOf(src));
                    if (srcA == 0) continue; // transparent source: no cracks here
                    for (int cell = 0; cell < CELLS; cell++) {
                        int stage = cell % 4;
                        int c = argb(crack[stage], tx, ty);
                        // Crack alpha scaled by skin alpha, e.g. 200 × 128 / 255 = 100; a
                        // half-transparent skin gets half-strength cracks.
                        int a = ((c >>> 24) * srcA) / 255;
                        if (a == 0) continue;
                        // The lit cells keep the tile's alpha and swap in one of the two fixed
                        // shades.
                        int rgb = cell >= 4 ? lit(c) : (c & 0xFFFFFF);
                        // Cell n starts at x = n × w; with w = 64, cell 5 covers columns 320..383.
                        setArgb(atlas, x + cell * w, y, (a << 24) | rgb);
                    }
                }
            }
        } catch (RuntimeException e) {
            // A failed bake retries without the source, or falls back to the empty sheet.
            Awakened.LOGGER.warn("Ruin: could not bake decay textures for {}", texture, e);
            atlas.close();
            if (grey != null) grey.close();
            // The retry runs with a null source, so it cannot recurse a second time.
            return source == null ? new Sheet(emptyTexture(), null, FALLBACK_SIZE, FALLBACK_SIZE, playerSkin)
                                  : bake(texture, playerSkin, null);
        }

        // The serial keeps names unique across re-bakes, and the path keeps only lowercase
        // letters, digits and underscores; "entity/zombie.png" becomes "entity_zombie_png".
        String name = "ruin/" + (serial++) + "_" + texture.getPath().replaceAll("[^a-z0-9_]", "_");
        Identifier atlasId = register(name + "/cracks", atlas);
        if (atlasId == null) { // registration failed: fall back to the empty sheet
            if (grey != null) grey.close();
            return new Sheet(emptyTexture(), null, FALLBACK_SIZE, FALLBACK_SIZE, playerSkin);
        }
        // If only the grey upload fails, the sheet keeps its cracks and has no grey layer.
        Identifier greyId = grey == null ? null : register(name + "/grey", grey);
        // The player layout applies only when the neutral body stands in for a player skin.
        return new Sheet(atlasId, greyId, w, h, source == null && playerSkin);
    }

    /** Skin pixels plus whether they were decoded here (and so must be closed) or borrowed. */
    private record Source(NativeImage image, boolean owned) {}

    /** The texture's pixels: borrowed from a loaded RGBA DynamicTexture, else decoded from the resource as RGBA, else nothing. */
    @Nullable
    private static Source sourcePixels(Identifier texture) {
        Minecraft mc = Minecraft.getInstance();
        try {
            AbstractTexture loaded = mc.getTextureManager().getTexture(texture);
            if (loaded instanceof DynamicTexture dynamic && dynamic.getPixels() != null) {
                NativeImage px = dynamic.getPixels();
                // The bake reads and writes packed 32-bit pixels, so only RGBA images are used.
                if (px.format() == NativeImage.Format.RGBA) return new Source(px, false);
            }
        } catch (RuntimeException ignored) {
        }
        Optional<Resource> resource = mc.getResourceManager().getResource(texture);
        if (resource.isEmpty()) return null;
        try (InputStream in = resource.get().open()) {
            NativeImage image = NativeImage.read(in);
            if (image.format() != NativeImage.Format.RGBA) {
                image.close();
                return null;
            }
            return new Source(image, true);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The four shared {@value #TILE}² crack tiles, loaded once and sampled by every bake. */
    private static NativeImage[] tiles() {
        if (tiles == null) {
            tiles = new NativeImage[4];
            for (int i = 0; i < 4; i++) {
                // crack_1 to crack_4 become stages 0 to 3.
                tiles[i] = readResource(AwId.of("textures/entity/ruin/crack_" + (i + 1) + ".png"));
            }
        }
        return tiles;
    }

    /** A {@value #TILE}² tile, or a blank tile of that size when the resource is missing or another size. */
    private static NativeImage readResource(Identifier id) {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(id);
        if (resource.isPresent()) {
            try (InputStream in = resource.get().open()) {
                NativeImage image = NativeImage.read(in);
                if (image.getWidth() == TILE && image.getHeight() == TILE) return image;
                image.close();
            } catch (IOException e) {
                // Falls through to the blank tile.
            }
        }
        Awakened.LOGGER.warn("Ruin: crack tile {} missing or not {}x{}; using a blank one", id, TILE, TILE);
        return new NativeImage(TILE, TILE, true);
    }

    /** The lit shade for a crack texel, chosen by its brightness. */
    private static int lit(int crackArgb) {
        int r = (crackArgb >> 16) & 255;
        int g = (crackArgb >> 8) & 255;
        int b = crackArgb & 255;
        // The weights sum to 256, so the shift keeps the result in 0..255; white gives 255 × 256
        // >> 8 = 255.
        int lum = (r * 77 + g * 151 + b * 28) >> 8;
        return lum > 90 ? LIT_LIP : LIT_CORE;
    }

    /** The pixel's luminance tinted by the grey layer's colour, alpha kept. */
    private static int greyOf(int argb) {
        int a = argb >>> 24;
        int r = (argb >> 16) & 255;
        int g = (argb >> 8) & 255;
        int b = argb & 255;
        int lum = (r * 77 + g * 151 + b * 28) >> 8;
        // The tint factors never exceed 1, but the clamp keeps a channel in one byte if they are
        // raised.
        int gr = Math.min(255, Math.round(lum * GREY_R));
        int gg = Math.min(255, Math.round(lum * GREY_G));
        int gb = Math.min(255, Math.round(lum * GREY_B));
        return (a << 24) | (gr << 16) | (gg << 8) | gb;
    }

    /** Registers {@code pixels} as a dynamic texture under the mod's namespace; {@code null} (pixels closed) on failure. */
    @Nullable
    private static Identifier register(String path, NativeImage pixels) {
        Identifier id = AwId.of(path);
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        DynamicTexture texture = null;
        try {
            texture = new DynamicTexture(id::toString, pixels);
            textures.register(id, texture);
            return id;
        } catch (RuntimeException e) {
            Awakened.LOGGER.warn("Ruin: could not upload decay texture {}", id, e);
            // Once the DynamicTexture exists it holds the pixels, so closing it frees them; before
            // that the pixels are closed directly. Either way the caller must not use them again.
            if (texture != null) texture.close(); else pixels.close();
            return null;
        }
    }

    static int argb(NativeImage image, int x, int y) {
        return image.getPixel(x, y);
    }

    static void setArgb(NativeImage image, int x, int y, int argb) {
        image.setPixel(x, y, argb);
    }

    /** Swaps the red and blue channels of a packed colour. */
    private static int abgrToArgb(int c) {
        return c & ~0xFF00FF | (c >> 16) & 0xFF | (c & 0xFF) << 16;
    }
}
