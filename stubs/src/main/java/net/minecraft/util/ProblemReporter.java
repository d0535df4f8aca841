package net.minecraft.util;

import org.slf4j.Logger;

/** Stand-in for net.minecraft.util.ProblemReporter: collects problems met while saving or loading. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {};

    /** Where in the data a problem sits. */
    interface PathElement {
        String get();
    }

    /** A reporter that logs what it collected when closed. */
    class ScopedCollector implements ProblemReporter, AutoCloseable {
        public ScopedCollector(PathElement path, Logger logger) {}

        @Override public void close() {}
    }
}
