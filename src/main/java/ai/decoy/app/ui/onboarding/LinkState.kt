/*
 * Sealed, so a when over these four states can be exhaustive without an else branch.
 */
package ai.decoy.app.ui.onboarding

sealed interface LinkState {
    data object Idle : LinkState
    data object Working : LinkState
    data class Linked(val deviceId: String) : LinkState
    data class Offline(val reason: String) : LinkState
}
