package com.galnevel;

import org.apache.logging.log4j.Level;

/**
 * Levels of the frame dumps, between INFO and DEBUG, so log4j2.xml can route them on their own.
 */
public final class LogLevels {

    /**
     * Intensity 450 lies between INFO (400) and DEBUG (500). These levels show at a DEBUG
     * threshold or finer and are hidden at INFO. All four share 450, so only their names tell them
     * apart.
     */
    private static final Level IN_EZEI = Level.forName("IN_EZEI", 450);
    private static final Level OUT_EZEI = Level.forName("OUT_EZEI", 450);
    private static final Level IN_VSS = Level.forName("IN_VSS", 450);
    private static final Level OUT_VSS = Level.forName("OUT_VSS", 450);

    private LogLevels() {
    }

    public static Level getInEzeiLevel() {
        return IN_EZEI;
    }

    public static Level getOutEzeiLevel() {
        return OUT_EZEI;
    }

    public static Level getInVssLevel() {
        return IN_VSS;
    }

    public static Level getOutVssLevel() {
        return OUT_VSS;
    }
}
