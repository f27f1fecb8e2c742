/*
 * Holds twelve color adjustment values as delegated settings properties. Each property is declared
 * through value() with its float default, its own event name, the shared PREVIEW_DIRTY event and a
 * primitive revert strategy. The companion defaults feed both those declarations and
 * setDefaultValues, so a property's initial value and its reset target come from the same
 * constant. Instances are rebuilt from a Parcel through CREATOR and the protected constructor,
 * which hands the parcel to ImglySettings. Whether the settings are allowed at all depends only on
 * the license having the ADJUSTMENTS feature.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Stores all needed setting values for the color adjustment
 */
open class ColorAdjustmentSettings : ImglySettings {
    @ImglyEvents
    object Event {
        /**
         * Prefix for every event name below, so GAMMA becomes "ColorAdjustmentSettings.GAMMA".
         */
        private const val CLASS = "ColorAdjustmentSettings"

        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
        /**
         * Every property declaration passes this event alongside its own, so any single adjustment
         * is tied to the same preview event.
         */
        const val PREVIEW_DIRTY = "$CLASS.PREVIEW_DIRTY"

        /**
         * One event name per property; each is passed only to the matching property declaration
         * further down.
         */
        const val TEMPERATURE = "$CLASS.TEMPERATURE"
        const val SATURATION = "$CLASS.SATURATION"
        const val BRIGHTNESS = "$CLASS.BRIGHTNESS"
        const val HIGHLIGHT = "$CLASS.HIGHLIGHT"
        const val SHARPNESS = "$CLASS.SHARPNESS"
        const val CONTRAST = "$CLASS.CONTRAST"
        const val EXPOSURE = "$CLASS.EXPOSURE"
        const val CLARITY = "$CLASS.CLARITY"
        const val SHADOW = "$CLASS.SHADOW"
        const val BLACKS = "$CLASS.BLACKS"
        const val WHITES = "$CLASS.WHITES"
        const val GAMMA = "$CLASS.GAMMA"
    }

    /**
     * Current value for the gamma
     */
    var gamma by value(DEFAULT_GAMMA,
            Event.GAMMA, Event.PREVIEW_DIRTY,
            revertStrategy = RevertStrategy.PRIMITIVE
    )

    /**
     * Current value for the Blacks
     */
    var blacks by value(DEFAULT_BLACKS,
            Event.BLACKS, Event.PREVIEW_DIRTY,
            revertStrategy = RevertStrategy.PRIMITIVE
    )


    /**
     * Current value for the Whites
     */
    var whites by value(DEFAULT_WHITES,
            Event.WHITES, Event.PREVIEW_DIRTY,
            revertStrategy = RevertStrategy.PRIMITIVE
    )

    /**
     * Current value for the shadow
     */
    var shadow by value(DEFAULT_SHADOW,
            Event.SHADOW, Event.PREVIEW_DIRTY,
            revertStrategy = RevertStrategy.PRIMITIVE
    )

    /**
     * Current value for the clarity
     */
    var clarity by value(DEFAULT_CLARITY,
            Event.CLARITY, Event.PREVIEW_DIRTY,
            revertStrategy = RevertStrategy.PRIMITIVE
    )

    /**
     * Current value for the exposure
     */
    var exposure by value(DEFAULT_EXPOSURE,
            Event.EXPOSURE, Event.PREVIEW_DIRTY,
            revertStrategy = RevertStrategy.PRIMITIVE
    )

    /**
     * Current value for the contrast
     */
    var contrast by value(DEFAULT_CONTRAST,
            Event.CONTRAST, Event.PREVIEW_DIRTY,
            revertStrategy = RevertStrategy.PRIMITIVE
    )

    /**
     * Current value for the highlight
     */
    var highlight by value(DEFAULT_HIGHLIGHT,
            Event.HIGHLIGHT, Event.PREVIEW_DIRTY,
            revertStrategy = RevertStrategy.PRIMITIVE
    )

    /**
     * Current value for the sharpness
     */
    var sharpness by value(DEFAULT_SHARPNESS,
            Event.SHARPNESS, Event.PREVIEW_DIRTY,
            revertStrategy = RevertStrategy.PRIMITIVE
    )

    /**
     * Current value for the saturation
     */
    var saturation by value(DEFAULT_SATURATION,
            Event.SATURATION, Event.PREVIEW_DIRTY,
            revertStrategy = RevertStrategy.PRIMITIVE
    )

    /**
     * Current value for the brightness
     */
    var brightness by value(DEFAULT_BRIGHTNESS,
            Event.BRIGHTNESS, Event.PREVIEW_DIRTY,
            revertStrategy = RevertStrategy.PRIMITIVE
    )

    /**
     * Current value for the temperature
     */
    var temperature by value(DEFAULT_TEMPERATURE,
            Event.TEMPERATURE, Event.PREVIEW_DIRTY,
            revertStrategy = RevertStrategy.PRIMITIVE
    )


    /**
     * Allowed only if the license includes the adjustments feature
     */
    final override fun isAllowedWithLicensed(): Boolean {
        // Returns the license check directly; final on the override keeps subclasses from changing
        // this rule.
        return hasFeature(Feature.ADJUSTMENTS)
    }

    /**
     * Assigns each property the same default constant its declaration uses, going through the
     * delegated setters rather than bypassing them; final so subclasses cannot drop any of the
     * twelve resets.
     */
    final override fun setDefaultValues() {
        // Gamma resets to 1 while every other value resets to 0.
        gamma = DEFAULT_GAMMA
        blacks = DEFAULT_BLACKS
        whites = DEFAULT_WHITES
        shadow = DEFAULT_SHADOW
        clarity = DEFAULT_CLARITY
        exposure = DEFAULT_EXPOSURE
        contrast = DEFAULT_CONTRAST
        highlight = DEFAULT_HIGHLIGHT
        sharpness = DEFAULT_SHARPNESS
        saturation = DEFAULT_SATURATION
        brightness = DEFAULT_BRIGHTNESS
        temperature = DEFAULT_TEMPERATURE
    }

    companion object {
        /**
         * Gamma is the only default that is not 0.
         */
        const val DEFAULT_GAMMA = 1f
        const val DEFAULT_BLACKS = 0f
        const val DEFAULT_WHITES = 0f
        const val DEFAULT_SHADOW = 0f
        const val DEFAULT_CLARITY = 0f
        const val DEFAULT_EXPOSURE = 0f
        const val DEFAULT_CONTRAST = 0f
        const val DEFAULT_HIGHLIGHT = 0f
        const val DEFAULT_SHARPNESS = 0f
        const val DEFAULT_SATURATION = 0f
        const val DEFAULT_BRIGHTNESS = 0f
        const val DEFAULT_TEMPERATURE = 0f

        @JvmField
        val CREATOR: Parcelable.Creator<ColorAdjustmentSettings> = object : Parcelable.Creator<ColorAdjustmentSettings> {
            override fun createFromParcel(source: Parcel): ColorAdjustmentSettings {
                // Delegates to the protected constructor, which leaves all reading of the parcel
                // to ImglySettings.
                return ColorAdjustmentSettings(source)
            }

            override fun newArray(size: Int): Array<ColorAdjustmentSettings?> {
                // Returns an array of the requested size with every slot null; size 0 gives an
                // empty array.
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Creates a new ColorAdjustmentSettings
     */
    constructor() : super()

    /**
     * Creates a new ColorAdjustmentSettings
     *
     * @param parcel the parcel to read back the settings
     */
    protected constructor(parcel: Parcel) : super(parcel)
}
