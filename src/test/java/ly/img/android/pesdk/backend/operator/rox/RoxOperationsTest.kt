/*
 * Runs the adjust, clarity and sharpness passes as one chain over a 4×2 input with Robolectric's
 * GL, with GLES20 replaced by a shadow that records each uniform value under its name. The tests
 * check which pass draws for which settings, the uniforms each pass sets, the texel size taken
 * from the request, the dirty flags driven by PREVIEW_DIRTY events, and the colours the adjust
 * pass's Paint matrix gives on a real Canvas. The recorded names and values live in a static
 * companion, so buildChain clears them before each test.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.opengl.GLES20
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RoxOperationsTest.RecordingGLES20::class])
class RoxOperationsTest {
    /**
     * Robolectric's GLES20, which also records the uniform values by name.
     */
    @Implements(GLES20::class)
    class RecordingGLES20 : ShadowGLES20() {
        companion object {
            val names = ArrayList<String>()
            val uniforms = HashMap<String, Any>()

            /**
             * Hands out the next index as the location and stores the name there, so record can
             * map a location back to its name; GlProgram caches each location per program, so a
             * name may sit under several indices, one for each program.
             */
            @JvmStatic @Implementation
            fun glGetUniformLocation(program: Int, name: String) = names.size.also { names.add(name) }

            private fun record(location: Int, value: Any) = uniforms.put(names[location], value)

            @JvmStatic @Implementation
            fun glUniform1f(location: Int, x: Float) = record(location, x)

            @JvmStatic @Implementation
            fun glUniform2f(location: Int, x: Float, y: Float) = record(location, listOf(x, y))

            @JvmStatic @Implementation
            fun glUniform4fv(location: Int, count: Int, v: FloatArray, offset: Int) = record(location, v.toList())

            /**
             * Records the whole array, which setAndroidColorMatrix sends column by column.
             */
            @JvmStatic @Implementation
            fun glUniformMatrix4fv(location: Int, count: Int, transpose: Boolean, v: FloatArray, offset: Int) =
                record(location, v.toList())
        }
    }

    private val stateHandler = StateHandler()
    private val settings = stateHandler.getStateModel(ColorAdjustmentSettings::class.java)
    /**
     * A drawn result must come back at this 4×2 size, since GlFrameBufferTexture.changeSize copies
     * the size of the texture it is given.
     */
    private val input = GlTexture().apply { setBitmap(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)) }
    private val passes = listOf(RoxAdjustOperation(), RoxClarityOperation(), RoxSharpnessOperation())
    private val uniforms = RecordingGLES20.uniforms

    @Before
    fun buildChain() {
        RecordingGLES20.names.clear()
        uniforms.clear()
        passes.forEachIndexed { i, pass ->
            pass.stateHandler = stateHandler
            if (i == 0) pass.setSource(input) else pass.setSource(passes[i - 1])
        }
    }

    /**
     * 1000 by 500 differs from the input's 4×2, so a texel size of 1/1000 = 0.001 by 1/500 = 0.002
     * shows it comes from the request.
     */
    private fun render() = passes.last().render(Request.obtain(1000, 500))

    private fun assertDrawnFromInput(result: GlTexture?) {
        assertNotSame(input, result)
        assertTrue(result is GlFrameBufferTexture)
        assertEquals(listOf(4, 2), listOf(result!!.width, result.height))
    }

    /**
     * Compares within 1e-4 only as many entries as expected holds, so a shorter list checks just
     * the leading ones.
     */
    private fun assertUniform(expected: List<Float>, name: String) =
        expected.forEachIndexed { i, value -> assertEquals("$name[$i]", value, (uniforms[name] as List<*>)[i] as Float, 1e-4f) }

    @Test
    fun adjustHandsOnTheSourceAtDefaultsElseDrawsTheValues() {
        // At defaults the chain hands back the input itself and no uniform is recorded, so none of
        // the three passes drew.
        assertSame(input, render())
        assertTrue(uniforms.isEmpty())
        settings.apply { blacks = 0.1f; whites = 0.2f; temperature = 0.3f; gamma = 1.4f; shadow = 0.5f; highlight = 0.6f; exposure = 1f; brightness = 0.5f }
        assertDrawnFromInput(render())
        assertEquals(listOf(0.1f, 0.2f, 0.3f, 1.4f, 0.5f, 0.6f), listOf("u_blacks", "u_whites", "u_temperature", "u_gamma", "u_shadows", "u_highlights").map { uniforms[it] })
        // Exposure 1 doubles each channel; brightness 0.5 adds 127.5 of 255.
        assertUniform(listOf(2f, 0f, 0f, 0f, 0f, 2f, 0f, 0f, 0f, 0f, 2f, 0f, 0f, 0f, 0f, 1f), "u_colorMatrix")
        // Brightness 0.5 gives 255 × 0.5 = 127.5, which over 255 is 0.5 for each colour channel;
        // alpha's offset stays 0.
        assertUniform(listOf(0.5f, 0.5f, 0.5f, 0f), "u_colorOffset")
    }

    @Test
    fun clarityDrawsWithTheTexelSizeOfTheRequestAndItsColourMatrix() {
        settings.clarity = 1f
        assertDrawnFromInput(render())
        assertEquals(1f, uniforms["u_clarity"])
        assertFalse(uniforms.containsKey("u_sharpness"))
        assertUniform(listOf(0.001f, 0.002f), "u_pixelDimension")
        // Saturation 0.7 (red weighs 0.213, green 0.715), then contrast 1.1 around 127.5; by columns.
        val red = 1.1f * 0.3f * 0.213f
        assertUniform(listOf(1.1f * 0.7f + red, red, red, 0f, 1.1f * 0.3f * 0.715f), "u_colorMatrix")
        // The contrast offset is −127.5 × 0.1 = −12.75, which over 255 is −0.05 for each colour
        // channel.
        assertUniform(listOf(-0.05f, -0.05f, -0.05f, 0f), "u_colorOffset")
    }

    @Test
    fun sharpnessDrawsWithTheTexelSizeOfTheRequestAndItsValue() {
        settings.sharpness = 0.5f
        assertDrawnFromInput(render())
        assertEquals(0.5f, uniforms["u_sharpness"])
        assertFalse(uniforms.containsKey("u_clarity"))
        assertUniform(listOf(0.001f, 0.002f), "u_pixelDimension")
    }

    @Test
    fun aValueChangeFlagsTheBoundPassesDirtyAndRenderingClearsIt() {
        // The test expects one render of the last pass to clear all three flags, since each
        // earlier pass is reached through its own render, which clears its flag.
        render()
        assertEquals(listOf(false, false, false), passes.map { it.isDirty })
        // The assignment ends with PREVIEW_DIRTY, which each pass's listener turns into
        // flagAsDirty.
        settings.contrast = 0.2f
        assertEquals(listOf(true, true, true), passes.map { it.isDirty })
        render()
        assertEquals(listOf(false, false, false), passes.map { it.isDirty })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun paintColorMatrixDrawsExposureSaturationContrastAndBrightness() {
        // Every value is reset first, so each case changes only what its lambda sets, then one
        // rgb(60, 100, 40) pixel is drawn through the paint.
        fun drawn(change: ColorAdjustmentSettings.() -> Unit): List<Int> {
            settings.setDefaultValues()
            settings.change()
            val paint = Paint().also { RoxAdjustOperation().changePaintColorMatrix(it, settings) }
            val target = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            val source = Bitmap.createBitmap(intArrayOf(Color.rgb(60, 100, 40)), 1, 1, Bitmap.Config.ARGB_8888)
            Canvas(target).drawBitmap(source, 0f, 0f, paint)
            return target.getPixel(0, 0).let { listOf(Color.red(it), Color.green(it), Color.blue(it)) }
        }
        assertEquals(listOf(60, 100, 40), drawn { })
        // Exposure 1 scales by 2^1: 60, 100 and 40 become 120, 200 and 80.
        assertEquals(listOf(120, 200, 80), drawn { exposure = 1f })
        // Saturation 0 leaves the grey 0.213 × 60 + 0.715 × 100 + 0.072 × 40 = 87.16, stored as
        // 87.
        assertEquals(listOf(87, 87, 87), drawn { saturation = -1f })
        // Scale 1.5 and offset −63.75: 90 − 63.75 = 26.25 gives 26, 150 − 63.75 = 86.25 gives 86,
        // and 60 − 63.75 is clamped to 0.
        assertEquals(listOf(26, 86, 0), drawn { contrast = 0.5f })
        // 0.2 × 255 = 51 is added to each channel: 111, 151, 91.
        assertEquals(listOf(111, 151, 91), drawn { brightness = 0.2f })
    }
}
