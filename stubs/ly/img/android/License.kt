/*
 * Stand-in for the licence check: no licence can be verified here, so it grants no feature.
 */
package ly.img.android

/**
 * The licence of this installation; a stand-in that never grants a feature.
 */
object License {
    /**
     * Whether the licence grants [feature]: never, as no licence can be verified here.
     */
    fun hasFeature(feature: Feature) = false
}
