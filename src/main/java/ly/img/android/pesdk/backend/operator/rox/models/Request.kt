package ly.img.android.pesdk.backend.operator.rox.models

/**
 * A [Requested] taken from a pool; [recycle] gives it back.
 */
class Request private constructor() : Requested {
    override var width = 0
        private set
    override var height = 0
        private set

    /**
     * Gives this request back to the pool; it must not be used after.
     */
    fun recycle() {
        // The size is left as it is; obtain sets it again.
        pool.add(this)
    }

    companion object {
        /**
         * Last in, first out: the request recycled last is handed out first.
         */
        private val pool = ArrayDeque<Request>()

        /**
         * Takes a request for [width] by [height] from the pool.
         */
        fun obtain(width: Int, height: Int) = (pool.removeLastOrNull() ?: Request()).also {
            // Both fields are written, so a reused request keeps nothing of its last use.
            it.width = width
            it.height = height
        }

        /**
         * Takes a request from the pool with the size of [requested], for the source of an operation.
         */
        fun generateSourceRequest(requested: Requested) = obtain(requested.width, requested.height)
    }
}
