package ly.img.android.pesdk.annotations

/**
 * Marks the object that holds the event names of a settings class.
 */
@Target(AnnotationTarget.CLASS)
annotation class ImglyEvents
