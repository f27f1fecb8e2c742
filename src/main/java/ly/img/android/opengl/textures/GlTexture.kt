package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils

/**
 * A GL texture with its width and height.
 */
open class GlTexture {
    /**
     * The GL name of this texture.
     */
    val textureHandle = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]

    /**
     * The width in pixels.
     */
    var width = 0
        /**
         * 0 until setBitmap or a subclass sets it.
         */
        protected set

    /**
     * The height in pixels.
     */
    var height = 0
        protected set

    init {
        // glTexParameteri acts on the bound texture, so this texture is bound first.
        bind()
        // Linear filters without mipmaps and clamped edges keep a texture of any size complete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * Binds this texture to the active texture unit.
     */
    fun bind() = GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)

    /**
     * Uploads [bitmap] into this texture, which takes its size.
     */
    fun setBitmap(bitmap: Bitmap) {
        bind()
        // Level 0 only, in the bitmap's own format; the texture stays bound after.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        width = bitmap.width
        height = bitmap.height
    }
}
