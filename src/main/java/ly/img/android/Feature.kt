package ly.img.android

/**
 * The features that a licence can grant.
 */
enum class Feature {
    /**
     * The colour adjustments.
     */
    ADJUSTMENTS
}
