package ly.img.android.pesdk.backend.model.constant

/**
 * How a settings value is taken back from a saved state.
 */
enum class RevertStrategy {
    /**
     * The saved value is taken as it is.
     */
    PRIMITIVE
}
