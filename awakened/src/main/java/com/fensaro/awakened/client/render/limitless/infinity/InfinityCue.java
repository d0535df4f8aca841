package com.fensaro.awakened.client.render.limitless.infinity;

import java.util.List;

/**
 * Source of the contacts Infinity draws.
 */
public interface InfinityCue {
    /**
     * Every contact to consider this frame.
     */
    List<InfinityContact> contacts(float age, float pt);
}
