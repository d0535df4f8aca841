package com.fensaro.awakened.core.terrain;

final class TerrainLimits {
	/**
	 * This budget is shared by all jobs in all levels within one server tick.
	 */
	static final int WRITES_PER_TICK = 2048;
	static final int VOID_MARGIN = 4;
	static final int VOID_SCAN = 4;
	/**
	 * Upper bound on how long a reloaded hole of a non-running job waits to restore.
	 */
	static final int RESUME_MAX_DELAY_TICKS = 400;
	/** Hard cap on the number of blocks in a plan. */
	static final int MAX_PLAN_BLOCKS = 262_144;
	/** How often, in server ticks, each job's chunk ticket is refreshed. */
	static final int TICKET_REFRESH_TICKS = 100;
	static final double UNBURY_SEARCH_RADIUS = 4;
	static final int UNBURY_MAX_DROP = 3;

	private TerrainLimits() {}
}
