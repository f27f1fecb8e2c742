package ly.img.android.pesdk.backend.operator.rox.models

/**
 * What a render is asked for: the width and height of its result.
 */
interface Requested {
    /**
     * The width asked for, in pixels.
     */
    val width: Int

    /**
     * The height asked for, in pixels.
     */
    val height: Int
}
