package ai.decoy.app.testbench

/** The outcome of one GET /v1/testbench/next. */
sealed interface PollResult {
    /** Nothing is queued. */
    data object Empty : PollResult
    data class Invalid(val reason: String) : PollResult
    data class Item(val item: TestBenchItem) : PollResult
}
