package ly.img.android.opengl.textures

import android.opengl.GLES20

/**
 * A texture that its own frame buffer draws into.
 */
class GlFrameBufferTexture : GlTexture() {
    private val frameBufferHandle = IntArray(1).also { GLES20.glGenFramebuffers(1, it, 0) }[0]

    /**
     * Gives this texture the size of [texture]; its storage is made again only when the size changes.
     */
    fun changeSize(texture: GlTexture) {
        // Width and height start at 0, so the first call with a non-empty texture always makes the
        // storage.
        if (width == texture.width && height == texture.height) return
        width = texture.width
        height = texture.height
        bind()
        // null data only reserves the storage; its content is undefined until drawn into.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureHandle, 0)
        // Binds the default frame buffer back, so later drawing does not land in this texture
        // before startRecord.
        stopRecord()
    }

    /**
     * Draws from now on into this texture, over its whole size, cleared first when [clear] is set.
     */
    fun startRecord(clear: Boolean) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle)
        // The viewport follows the texture's size, not that of whatever was drawn into before.
        GLES20.glViewport(0, 0, width, height)
        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 0f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
    }

    /**
     * Draws from now on into the default frame buffer again.
     */
    fun stopRecord() = GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
}
