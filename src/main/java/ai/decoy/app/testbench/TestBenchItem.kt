package ai.decoy.app.testbench

/** One message queued at the test bench, posted as if [senderName] sent it on [channel]. */
data class TestBenchItem(
    val id: String,
    val senderName: String,
    val channel: String,
    val text: String,
)
