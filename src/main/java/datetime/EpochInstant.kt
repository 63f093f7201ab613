package datetime

/** A point in time as TC strings store it (the Java time type). */
typealias EpochInstant = java.time.Instant
