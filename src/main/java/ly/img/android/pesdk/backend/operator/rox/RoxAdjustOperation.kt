package ly.img.android.pesdk.backend.operator.rox

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.support.annotation.AnyThread
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramAdjust
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ColorMatrixUtils

/**
 * Calculates the adjustment ,like brightness, contrast, ...,
 * operation and generates a resulting [GlTexture].
 */
class RoxAdjustOperation :
    RoxGlOperation() {

    /**
     * A factor of 1 counts this pass as needing about one extra texture the size of its input.
     */
    override val estimatedMemoryConsumptionFactor = 1f
    private val adjustProgram by SetupInit { GlProgramAdjust() }
    private val frameBufferTexture by SetupInit { GlFrameBufferTexture() }
    private val adjustmentSettings: ColorAdjustmentSettings by lazy(stateHandlerResolve())

    /**
     * An instance of [ColorMatrix] that will be used as the current value
     */
    private val colorMatrix = ColorMatrix()


    /**
     * Flags the object dirty.
     */
    @AnyThread
    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    /**
     * Applies the adjustments to the image.
     *
     * @param requested A [Requested] on what content is rendered and what size it should have.
     * @return A [GlTexture] result or `null`.
     */
    override fun doOperation(requested: Requested): GlTexture? {
        // The source request is recycled as soon as the texture is fetched, so it must not be used
        // after the next line.
        val sourceRequest = Request.generateSourceRequest(requested)
        val image = requestSourceAsTexture(sourceRequest)
        sourceRequest.recycle()
        // Check if settings are the default once, if so no ColorAdjustment needs to applied
        if (!adjustmentSettings.hasNonDefaults()) {
            return image
        }
        // The target is resized to the source before recording, so the output always matches the
        // input size.
        frameBufferTexture.changeSize(image)
        frameBufferTexture.let { frame ->
            try {
                frame.startRecord(true)
                adjustProgram.use()
                adjustProgram.setUniformImage(image)
                adjustProgram.setUniformBlacks(adjustmentSettings.blacks)
                adjustProgram.setUniformWhites(adjustmentSettings.whites)
                adjustProgram.setUniformTemperature(adjustmentSettings.temperature)
                adjustProgram.setUniformGamma(adjustmentSettings.gamma)
                adjustProgram.setUniformShadows(adjustmentSettings.shadow)
                adjustProgram.setUniformHighlights(adjustmentSettings.highlight)
                // The shared colorMatrix field is reset and refilled on every call, so values from
                // the previous frame never carry over.
                adjustProgram.setAndroidColorMatrix(setColorMatrixValues(adjustmentSettings, colorMatrix))
                adjustProgram.blitToViewPort()
            } catch (e: Exception) {
                // A failed draw is only logged, and the frame buffer is still returned with
                // whatever was recorded.
                e.printStackTrace()
            } finally {
                // Recording is stopped in finally so the frame buffer is released even when a
                // uniform or the draw throws.
                frame.stopRecord()
            }
        }
        return frameBufferTexture
    }

    /**
     * Fills the given [ColorMatrix] with the exposure, saturation, contrast and brightness of the settings.
     */
    fun setColorMatrixValues(settings: ColorAdjustmentSettings, colorMatrix: ColorMatrix): ColorMatrix {
        // Resetting to the identity first makes the result depend only on the settings, not on
        // what the matrix held before.
        colorMatrix.reset()

        val exposure = settings.exposure
        val contrast = settings.contrast
        val saturation = settings.saturation
        val brightness = settings.brightness

        // Each step is post-concatenated, so the order exposure, saturation, contrast, brightness
        // decides the final colours; swapping steps changes the result.
        colorMatrix.postConcat(ColorMatrixUtils.generateExposureMatrix(exposure))
        colorMatrix.postConcat(ColorMatrixUtils.generateSaturationMatrix(saturation))
        colorMatrix.postConcat(ColorMatrixUtils.generateContrastMatrix(contrast))
        colorMatrix.postConcat(ColorMatrixUtils.generateBrightnessMatrix(brightness))

        return colorMatrix
    }

    /**
     * Builds a new matrix on each call, so unlike the shared field it can be kept by the caller.
     */
    fun createColorMatrix(settings: ColorAdjustmentSettings): ColorMatrix {
        val colorMatrix = ColorMatrix()
        setColorMatrixValues(settings, colorMatrix)
        return colorMatrix
    }

    /**
     * Lets a Canvas drawing with this Paint get the same exposure, saturation, contrast and
     * brightness as the GL pass.
     */
    fun changePaintColorMatrix(paint: Paint, settings: ColorAdjustmentSettings) {
        paint.colorFilter = ColorMatrixColorFilter(createColorMatrix(settings))
    }
}
