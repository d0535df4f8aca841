package com.fensaro.awakened.core.progression;

import java.util.List;

/** Marks an item whose abilities read balance overrides, publishing its keys for the key catalog. */
public interface BalanceKeyed {
    /** Every balance key the item reads. */
    List<String> balanceKeys();
}
