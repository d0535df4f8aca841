/*
 * Base mastery points for each kind of event, from 1.5 for a use up to 20 for a kill.
 */
package com.fensaro.awakened.core.progression;

public enum MasteryReason {

	HIT(4.0),

	KILL(20.0),

	SURVIVAL(12.0),

	USE(1.5);

	private final double basePoints;

	MasteryReason(double basePoints) {
		this.basePoints = basePoints;
	}

	public double basePoints() {
		return basePoints;
	}

}
