package ly.img.android.pesdk.backend.operator.rox

import android.support.annotation.AnyThread
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramSharpness
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Calculates the sharpness operation and generates a resulting [GlTexture].
 */
class RoxSharpnessOperation :
    RoxGlOperation() {
    /**
     * A factor of 1 counts this pass as needing about one extra texture the size of its input.
     */
    override val estimatedMemoryConsumptionFactor = 1f

    private val sharpnessProgram by SetupInit { GlProgramSharpness() }
    private val frameBufferTexture by SetupInit { GlFrameBufferTexture() }
    private val adjustmentSettings: ColorAdjustmentSettings by lazy(stateHandlerResolve())

    /**
     * Flags the object dirty.
     */
    @AnyThread
    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    /**
     * Applies the sharpness on the image.
     *
     * @param requested A [Requested] on what content is rendered and what size it should have.
     * @return A [GlTexture] result or `null`.
     */
    override fun doOperation(requested: Requested): GlTexture? {
        val sourceRequest = Request.generateSourceRequest(requested)
        val image = requestSourceAsTexture(sourceRequest)
        sourceRequest.recycle()
        // Check if settings are the default once, if so no sharpness needs to be applied
        if (adjustmentSettings.sharpness == ColorAdjustmentSettings.DEFAULT_SHARPNESS) {
            return image
        }
        frameBufferTexture.changeSize(image)
        frameBufferTexture.let { frame ->
            try {
                frame.startRecord(true)
                sharpnessProgram.use()
                sharpnessProgram.setUniformImage(image)
                // The texel size uses the requested width and height; for a 200 by 100 request
                // that is 0.005 by 0.01.
                sharpnessProgram.setUniformPixelDimension(1f / requested.width, 1f / requested.height)
                sharpnessProgram.setUniformSharpness(adjustmentSettings.sharpness)
                sharpnessProgram.blitToViewPort()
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
