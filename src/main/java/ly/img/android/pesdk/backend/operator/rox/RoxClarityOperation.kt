package ly.img.android.pesdk.backend.operator.rox

import android.graphics.ColorMatrix
import android.support.annotation.AnyThread
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramClarity
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ColorMatrixUtils

/**
 * Calculates the clarity operation and generates a resulting [GlTexture].
 */
class RoxClarityOperation :
    RoxGlOperation() {

    /**
     * A factor of 1 counts this pass as needing about one extra texture the size of its input.
     */
    override val estimatedMemoryConsumptionFactor = 1f

    private val clarityProgram by SetupInit { GlProgramClarity() }
    private val frameBufferTexture by SetupInit { GlFrameBufferTexture() }
    private val adjustmentSettings: ColorAdjustmentSettings by lazy(stateHandlerResolve())

    /**
     * An instance of [ColorMatrix] that will be use as frame matrix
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
     * Applies the clarity to the image.
     *
     * @param requested A [Requested] on what content is rendered and what size it should have.
     * @return A [GlTexture] result or `null`.
     */
    override fun doOperation(requested: Requested): GlTexture? {
        val sourceRequest = Request.generateSourceRequest(requested)
        val image = requestSourceAsTexture(sourceRequest)
        sourceRequest.recycle()
        // Check if settings are the default once, if so no clarity needs to be applied
        if (adjustmentSettings.clarity == ColorAdjustmentSettings.DEFAULT_CLARITY) {
            return image
        }
        frameBufferTexture.changeSize(image)
        frameBufferTexture.let { frame ->
            try {
                frame.startRecord(true)
                val clarityIntensity = adjustmentSettings.clarity
                clarityProgram.use()
                clarityProgram.setUniformImage(image)
                // The texel size comes from the requested size, not the source texture; a 1000 by
                // 500 request gives 0.001 by 0.002.
                clarityProgram.setUniformPixelDimension(1f / requested.width, 1f / requested.height)

                clarityProgram.setUniformClarity(clarityIntensity)
                colorMatrix.let { colorMatrix ->
                    colorMatrix.reset()
                    // Clarity also shifts colour: at clarity 1 saturation changes by -0.3 and
                    // contrast by 0.1, and a negative clarity flips both signs.
                    colorMatrix.postConcat(ColorMatrixUtils.generateSaturationMatrix(-0.3f * clarityIntensity))
                    colorMatrix.postConcat(ColorMatrixUtils.generateContrastMatrix(0.1f * clarityIntensity))
                    clarityProgram.setAndroidColorMatrix(colorMatrix)
                }
                clarityProgram.blitToViewPort()
            } catch (e: Exception) {
                // A failed draw is only logged, and the frame buffer is still returned.
                e.printStackTrace()
            } finally {
                // Recording is stopped in finally so the frame buffer is always released.
                frame.stopRecord()
            }
        }
        return frameBufferTexture
    }
}
