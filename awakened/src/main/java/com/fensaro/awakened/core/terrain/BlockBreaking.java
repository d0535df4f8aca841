/*
 * Names the three block-breaking modes for a carve: put removed blocks back later, leave them
 * removed, or remove nothing at all.
 */
package com.fensaro.awakened.core.terrain;

public enum BlockBreaking {
    /** Blocks are removed and put back when the ruin's effect ends. The default. */
    RESTORE,

    /** Blocks are removed and the ruin's breaks are left standing in the world. */
    PERMANENT,

    /** No block is removed at any point; the carve is only shown. */
    OFF
}
