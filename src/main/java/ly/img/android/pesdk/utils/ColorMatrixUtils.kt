package ly.img.android.pesdk.utils

import android.graphics.ColorMatrix
import kotlin.math.pow

/**
 * Makes the colour matrices of the adjustments; each is the identity at 0.
 */
object ColorMatrixUtils {
    /**
     * Scales red, green and blue by 2 to the power of [exposure].
     */
    fun generateExposureMatrix(exposure: Float) = scaleAndOffset(2f.pow(exposure), 0f)

    /**
     * Sets the saturation to 1 + [saturation].
     */
    fun generateSaturationMatrix(saturation: Float) = ColorMatrix().apply { setSaturation(1f + saturation) }

    /**
     * Scales red, green and blue by 1 + [contrast] around mid-grey 127.5.
     */
    fun generateContrastMatrix(contrast: Float) = scaleAndOffset(1f + contrast, -127.5f * contrast)

    /**
     * Adds [brightness] × 255 to red, green and blue.
     */
    fun generateBrightnessMatrix(brightness: Float) = scaleAndOffset(1f, 255f * brightness)

    /**
     * Row-major 4×5: each of red, green and blue becomes scale × itself + offset, in 0 to 255
     * units, and alpha passes through. E.g. contrast 0.5 on 100: 1.5 × 100 − 63.75 = 86.25.
     */
    private fun scaleAndOffset(scale: Float, offset: Float) = ColorMatrix(floatArrayOf(
        scale, 0f, 0f, 0f, offset,
        0f, scale, 0f, 0f, offset,
        0f, 0f, scale, 0f, offset,
        0f, 0f, 0f, 1f, 0f
    ))
}
