/*
 * Describes, per ability, which values scale and by how much, so they can be shown as labelled
 * before and after numbers. Entries are collected by the Builder and frozen into an immutable
 * list; an empty builder yields the shared NONE. Each entry's Kind picks its formula: MULTIPLIER
 * scales by mastery and ability power, COUNT adds one per ability power point, PER_POINT adds step
 * per point, and QUALITATIVE entries carry no numbers. A cap above 0 limits the result, while 0
 * leaves it unlimited.
 */
package com.fensaro.awakened.core.progression;

import com.fensaro.awakened.core.skill.Stat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class AbilityScaling {

	public enum Kind {

		MULTIPLIER,

		COUNT,

		QUALITATIVE,

		PER_POINT

	}

	public enum Unit {
		RAW, BLOCKS, SECONDS, COUNT
	}

	/**
	 * Example MULTIPLIER with base 5 and no cap: before at level 10 is 5 × 1.3 = 6.5, and after
	 * with ability power 0.2 is 6.5 × 1.2 = 7.8.
	 */
	public record Entry(String labelKey, Unit unit, Kind kind, double base, int cap, double step) {
		public double perPointValue(float abilityPower) {
			// Ability power is turned into stat points by dividing by the per-point value;
			// negative power is clamped to 0 points before step is applied.
			return capped(base + Math.max(0, abilityPower / Stat.ABILITY_POWER.perPoint()) * step);
		}

		public Component label() {
			return Component.translatable("awakened.scaling.awakened." + labelKey);
		}

		/**
		 * COUNT and PER_POINT entries show the plain base here, as mastery does not affect them.
		 */
		public double before(int masteryLevel) {
			return kind == Kind.COUNT || kind == Kind.PER_POINT ? base : capped(base * MasteryScaling.multiplier(masteryLevel));
		}

		public double after(int masteryLevel, float abilityPower) {
			if (kind == Kind.PER_POINT) return perPointValue(abilityPower);
			if (kind == Kind.COUNT) {
				// Rounds to the nearest whole point, so half a point or more already counts as one
				// extra.
				int steps = Math.round(abilityPower / Stat.ABILITY_POWER.perPoint());
				double value = base + steps;

				return cap > 0 ? Math.min(cap, value) : value;
			}

			// QUALITATIVE entries also reach this line and, with base 0, always give 0.
			return capped(base * MasteryScaling.multiplier(masteryLevel) * (1 + abilityPower));
		}

		private double capped(double value) {
			return cap > 0 ? Math.min(cap, value) : value;
		}

	}

	public static final AbilityScaling NONE = new AbilityScaling(List.of());

	private final List<Entry> entries;

	private AbilityScaling(List<Entry> entries) {
		// Copies the builder's list so later builder calls cannot change a built instance.
		this.entries = List.copyOf(entries);
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public List<Entry> entries() {
		return entries;
	}

	public static Builder of() {
		return new Builder();
	}

	public static Entry radiusPerPointEntry(double base, double step, int cap) {
		return new Entry("radius", Unit.BLOCKS, Kind.PER_POINT, base, cap, step);
	}

	public static final class Builder {
		private final List<Entry> list = new ArrayList<>();

		public Builder damage(double base) {
			return value("damage", Unit.RAW, base);
		}

		public Builder healing(double base) {
			return value("healing", Unit.RAW, base);
		}

		public Builder knockback(double base) {
			return value("knockback", Unit.RAW, base);
		}

		public Builder radius(double blocks) {
			return value("radius", Unit.BLOCKS, blocks);
		}

		public Builder range(double blocks) {
			return value("range", Unit.BLOCKS, blocks);
		}

		/**
		 * Stored in seconds: 100 ticks becomes 5.0.
		 */
		public Builder durationTicks(int ticks) {
			return value("duration", Unit.SECONDS, ticks / 20.0);
		}

		public Builder durationTicks(int ticks, int maxTicks) {
			// The cap field holds whole seconds as an int, so a cap of 250 ticks is rejected
			// instead of truncated; 300 ticks becomes a cap of 15.
			if (maxTicks % 20 != 0) throw new IllegalArgumentException("duration cap must be whole seconds: " + maxTicks);

			list.add(new Entry("duration", Unit.SECONDS, Kind.MULTIPLIER, ticks / 20.0, maxTicks / 20, 0.0));

			return this;
		}

		public Builder targets(int base, int cap) {
			return count("targets", base, cap);
		}

		public Builder charges(int base, int cap) {
			return count("charges", base, cap);
		}

		public Builder boostsDamage() {
			return boosts("damage");
		}

		public Builder boostsRadius() {
			return boosts("radius");
		}

		public Builder boostsRange() {
			return boosts("range");
		}

		public Builder boostsDuration() {
			return boosts("duration");
		}

		public Builder boosts(String labelKey) {
			list.add(new Entry(labelKey, Unit.RAW, Kind.QUALITATIVE, 0, 0, 0.0));

			return this;
		}

		public Builder value(String labelKey, Unit unit, double base) {
			list.add(new Entry(labelKey, unit, Kind.MULTIPLIER, base, 0, 0.0));

			return this;
		}

		public Builder count(String labelKey, int base, int cap) {
			list.add(new Entry(labelKey, Unit.COUNT, Kind.COUNT, base, cap, 0.0));

			return this;
		}

		public Builder radiusPerPoint(double base, double step, int cap) {
			return add(radiusPerPointEntry(base, step, cap));
		}

		public Builder add(Entry entry) {
			list.add(entry);

			return this;
		}

		public AbilityScaling build() {
			// Empty builders return the shared NONE instead of a new empty instance.
			return list.isEmpty() ? NONE : new AbilityScaling(list);
		}
	}

}
