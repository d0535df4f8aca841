package com.fensaro.awakened.client.screen.card;

/**
 * A card body: it knows how tall it is and how to paint itself given a
 * keyed {@link CardGfx}; the shared {@link CardChrome} supplies the
 * face/band/title/button/frame around it.
 */
public interface CardFace {
    /** Height of the card at this width, compact (on a short viewport) or full. */
    int height(CardContext ctx, int w, boolean compact);

    /** Paint the body in the card's rect; register keyed hits as you go. */
    void draw(CardGfx g, CardContext ctx, int x, int y, int w, boolean compact);

    /**
     * Vertical wheel scroll. A card keeps its scroll state in the context memory.
     * Return true to consume the delta; the default ignores it.
     */
    default boolean scrolled(CardContext ctx, double amount) {
        // Returning false leaves the delta unconsumed, so cards without scrollable content need no
        // override.
        return false;
    }
}
