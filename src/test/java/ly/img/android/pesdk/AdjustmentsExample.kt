/*
 * Builds the adjust, clarity and sharpness passes over one shared StateHandler and renders a 2×1
 * bitmap through them. It prints the events sent, the kind and size of the returned texture, and
 * the first pixel drawn through a Paint set by the adjust pass's changePaintColorMatrix. Each pass
 * is bound and chained before any value is set, so every PREVIEW_DIRTY sent by the three
 * assignments reaches the passes' listeners. Nothing is asserted.
 */
package ly.img.android.pesdk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxAdjustOperation
import ly.img.android.pesdk.backend.operator.rox.RoxClarityOperation
import ly.img.android.pesdk.backend.operator.rox.RoxSharpnessOperation
import ly.img.android.pesdk.backend.operator.rox.models.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The example, started by `mvn -q test -Dtest=AdjustmentsExample`: renders the three passes once
 * and prints what came back. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdjustmentsExample {
    @Test
    fun run() {
        val stateHandler = StateHandler()
        val events = ArrayList<String>()
        // The listener is added before any value is set, so the events of all three assignments
        // below land in the list.
        stateHandler.addListener { events.add(it) }
        val settings = stateHandler.getStateModel(ColorAdjustmentSettings::class.java)
        val bitmap = Bitmap.createBitmap(intArrayOf(Color.rgb(60, 100, 40), Color.rgb(200, 30, 90)), 2, 1, Bitmap.Config.ARGB_8888)
        val input = GlTexture().apply { setBitmap(bitmap) }
        val adjust = RoxAdjustOperation()
        val chain = listOf(adjust, RoxClarityOperation(), RoxSharpnessOperation())
        chain.forEachIndexed { i, pass ->
            pass.stateHandler = stateHandler
            // Setting stateHandler also subscribes the pass to PREVIEW_DIRTY events; pass 0 reads
            // the uploaded input, and each later pass reads the one before it through that pass's
            // render.
            if (i == 0) pass.setSource(input) else pass.setSource(chain[i - 1])
        }
        settings.exposure = 0.5f
        settings.clarity = 0.3f
        settings.sharpness = 0.2f
        // The request asks for the bitmap's own 2×1 size; only the last pass is rendered here.
        val result = chain.last().render(Request.obtain(bitmap.width, bitmap.height))!!
        println("events: $events")
        // The identity check is true only when the texture handed back is the uploaded input
        // object itself.
        println("result: ${result.javaClass.simpleName} ${result.width}x${result.height}, the input itself: ${result === input}")
        val paint = Paint().also { adjust.changePaintColorMatrix(it, settings) }
        val drawn = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        Canvas(drawn).drawBitmap(bitmap, 0f, 0f, paint)
        println("pixel through the paint: #%08x -> #%08x".format(bitmap.getPixel(0, 0), drawn.getPixel(0, 0)))
    }
}
