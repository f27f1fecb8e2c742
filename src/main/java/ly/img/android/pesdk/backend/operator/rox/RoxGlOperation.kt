package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Base of the render passes: an operation that makes a [GlTexture] from the texture of its source.
 */
abstract class RoxGlOperation {
    /**
     * About how many textures of its input's size this operation needs besides its input.
     */
    abstract val estimatedMemoryConsumptionFactor: Float

    /**
     * The StateHandler that holds the settings; this operation is flagged dirty on every
     * PREVIEW_DIRTY event sent through it.
     */
    var stateHandler: StateHandler? = null
        set(value) {
            field = value
            // Matches by suffix, so PREVIEW_DIRTY from any settings class flags this operation.
            value?.addListener { if (it.endsWith(".PREVIEW_DIRTY")) flagAsDirty() }
        }

    /**
     * Whether this operation must be rendered again.
     */
    @Volatile
    var isDirty = true
        /**
         * Volatile so that a flag set on one thread is seen on the thread that renders.
         */
        private set

    /**
     * One of the setSource overloads must run before the first render, or reading this throws.
     */
    private lateinit var source: (Requested) -> GlTexture?

    /**
     * A delegate that makes its value on first use, inside [doOperation], so that GL objects are
     * made on the thread that renders.
     */
    protected class SetupInit<T>(init: () -> T) : Lazy<T> by lazy(LazyThreadSafetyMode.NONE, init)

    /**
     * The initializer for `by lazy`: the settings of type [T] from this operation's StateHandler.
     */
    protected inline fun <reified T : ImglySettings> stateHandlerResolve(): () -> T =
        { stateHandler!!.getStateModel(T::class.java) }

    /**
     * Draws from [operation], the operation before this one.
     */
    fun setSource(operation: RoxGlOperation) {
        // Pulls from the operation before, so rendering the last one renders the whole chain and
        // clears every dirty flag on the way.
        source = operation::render
    }

    /**
     * Draws from [texture], the input image, as the first operation.
     */
    fun setSource(texture: GlTexture) {
        // The input is handed back as it is, whatever the request.
        source = { texture }
    }

    /**
     * Gets the texture of the source for [request].
     */
    protected fun requestSourceAsTexture(request: Requested) = source(request)!!

    /**
     * Renders this operation for [requested] and clears its dirty flag.
     */
    fun render(requested: Requested): GlTexture? {
        // Cleared before drawing, so a PREVIEW_DIRTY sent while doOperation runs leaves the flag
        // set.
        isDirty = false
        return doOperation(requested)
    }

    /**
     * Marks this operation for rendering again.
     */
    open fun flagAsDirty() {
        isDirty = true
    }

    /**
     * Makes the result of this operation for [requested].
     */
    protected abstract fun doOperation(requested: Requested): GlTexture?
}
