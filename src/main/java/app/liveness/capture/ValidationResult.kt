package app.liveness.capture

/**
 * Result returned by KeyValidator.validateKey().
 * [isLimitExceeded] is true when reason contains "limit" (case-insensitive).
 */
data class ValidationResult(
    val isValid: Boolean,
    val reason: String?,
    val isLimitExceeded: Boolean
) {
    /**
     * Unlike the generated data-class form, this prints with the shorter "Result" prefix.
     */
    override fun toString(): String =
        "Result(isValid=$isValid, reason=$reason, isLimitExceeded=$isLimitExceeded)"
}
