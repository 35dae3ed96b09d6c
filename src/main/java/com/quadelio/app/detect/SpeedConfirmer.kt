package com.quadelio.app.detect

/**
 * Pure accumulator deciding whether a GPS fix stream represents "moving for
 * long enough to call this a trip."
 *
 * Sustained GPS motion at road speed is a stronger signal than an activity
 * transition alone.
 *
 * Threshold defaults: 6.7 m/s ≈ 15 mph, just above a brisk walk (~3 m/s).
 * Slow-speed driving (parking lot, drive-thru) won't be confirmed.
 *
 * Stateless enough to test in isolation: feed in (hasSpeed, speed,
 * hasSpeedAccuracy, speedAccuracy) tuples, get back a verdict. No Android
 * dependencies.
 */
class SpeedConfirmer(
    private val thresholdMps: Float = 6.7f,
    private val requiredConsecutive: Int = 3,
    private val maxSpeedAccuracyMps: Float = 2f,
) {
    enum class Verdict {
        /** Sample had missing or implausible data — counter untouched. */
        REJECTED,

        /** Below threshold; consecutive count reset to 0 (walking pace). */
        BELOW,

        /** Above threshold but not yet `requiredConsecutive` in a row. */
        COUNTING,

        /** Just crossed the consecutive threshold; caller should finalize. */
        CONFIRMED,
    }

    var consecutive: Int = 0
        private set

    var peakSpeedMps: Float = 0f
        private set

    /**
     * Feed one location sample. No speed field, NaN, negative speed, missing
     * accuracy, or accuracy worse than [maxSpeedAccuracyMps] returns
     * REJECTED and leaves state untouched, so a single bad fix does not
     * undo a good streak.
     */
    fun accept(
        hasSpeed: Boolean,
        speedMps: Float,
        hasSpeedAccuracy: Boolean,
        speedAccuracyMps: Float,
    ): Verdict {
        if (!hasSpeed) return Verdict.REJECTED
        if (speedMps.isNaN() || speedMps < 0f) return Verdict.REJECTED
        // Demand explicit accuracy; a fix without it is rejected.
        if (!hasSpeedAccuracy || speedAccuracyMps.isNaN() || speedAccuracyMps > maxSpeedAccuracyMps) {
            return Verdict.REJECTED
        }

        // The peak is taken from every accepted sample, including those below the threshold.
        if (speedMps > peakSpeedMps) peakSpeedMps = speedMps

        // A speed exactly at the threshold counts as moving. With the defaults, 7.0, 8.0, a
        // rejected sample, and then 9.0 give COUNTING, COUNTING, REJECTED, CONFIRMED.
        return if (speedMps < thresholdMps) {
            consecutive = 0
            Verdict.BELOW
        } else {
            consecutive += 1
            // Every further sample at or above the threshold also returns CONFIRMED, until a BELOW
            // or reset().
            if (consecutive >= requiredConsecutive) Verdict.CONFIRMED else Verdict.COUNTING
        }
    }

    fun reset() {
        // Clears the peak as well as the streak.
        consecutive = 0
        peakSpeedMps = 0f
    }
}
