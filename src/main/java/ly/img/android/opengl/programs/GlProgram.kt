package ly.img.android.opengl.programs

import android.graphics.ColorMatrix
import android.opengl.GLES20
import ly.img.android.opengl.textures.GlTexture
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A GL program that draws the image `u_image` over the viewport through [fragmentShader], which
 * follows [FRAGMENT_HEAD].
 */
abstract class GlProgram(private val fragmentShader: String) {
    /**
     * glCreateProgram gives 0 only on failure, so 0 here means the program is not made yet and
     * use() makes it.
     */
    private var handle = 0
    /**
     * Locations stay the same for the life of a linked program, so each name is looked up once per
     * program.
     */
    private val locations = HashMap<String, Int>()

    /**
     * Uses this program, compiling and linking its shaders on first use.
     */
    fun use() {
        if (handle == 0) {
            handle = GLES20.glCreateProgram()
            GLES20.glAttachShader(handle, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
            // FRAGMENT_HEAD goes first so the subclass's shader can use its uniforms,
            // applyColorMatrix and neighbourMean.
            GLES20.glAttachShader(handle, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_HEAD + fragmentShader))
            GLES20.glLinkProgram(handle)
        }
        GLES20.glUseProgram(handle)
    }

    private fun compile(type: Int, source: String) = GLES20.glCreateShader(type).also {
        GLES20.glShaderSource(it, source)
        GLES20.glCompileShader(it)
    }

    /**
     * The location of the uniform [name].
     */
    protected fun uniform(name: String) = locations.getOrPut(name) { GLES20.glGetUniformLocation(handle, name) }

    /**
     * Sets the image to draw.
     */
    fun setUniformImage(texture: GlTexture) {
        // u_image is told to sample unit 0, so unit 0 must be active when the texture is bound.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        texture.bind()
        GLES20.glUniform1i(uniform("u_image"), 0)
    }

    /**
     * Sets the size of one texel in texture coordinates.
     */
    fun setUniformPixelDimension(x: Float, y: Float) = GLES20.glUniform2f(uniform("u_pixelDimension"), x, y)

    /**
     * Sets Android's 4×5 [colorMatrix] as the mat4 `u_colorMatrix` and the offset `u_colorOffset`,
     * taken from 0 to 255 into 0 to 1.
     */
    fun setAndroidColorMatrix(colorMatrix: ColorMatrix) {
        val rows = colorMatrix.array
        // GLSL takes a mat4 column by column.
        GLES20.glUniformMatrix4fv(uniform("u_colorMatrix"), 1, false, FloatArray(16) { rows[it % 4 * 5 + it / 4] }, 0)
        // The fifth column holds the offsets in 0 to 255 units; e.g. 127.5 becomes 0.5.
        GLES20.glUniform4fv(uniform("u_colorOffset"), 1, FloatArray(4) { rows[it * 5 + 4] / 255f }, 0)
    }

    /**
     * Draws the image over the whole viewport.
     */
    fun blitToViewPort() {
        val position = GLES20.glGetAttribLocation(handle, "a_position")
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD)
        // Four corners as a strip make two triangles that cover clip space -1 to 1.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
    }

    companion object {
        /**
         * 8 floats × 4 bytes = 32; direct and in native order for glVertexAttribPointer, with the
         * position back at 0 so it reads from the first vertex.
         */
        private val QUAD = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .also { it.put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).position(0) }

        /**
         * Maps clip position -1..1 to texture coordinate 0..1; e.g. corner (-1, -1) samples (0,
         * 0).
         */
        private const val VERTEX_SHADER = """
attribute vec2 a_position;
varying vec2 v_texCoord;
void main() {
    v_texCoord = a_position * 0.5 + 0.5;
    gl_Position = vec4(a_position, 0.0, 1.0);
}"""

        /**
         * What every fragment shader starts with: the image at `v_texCoord`, the colour matrix,
         * and the mean of the four neighbours a texel step `u_pixelDimension` away.
         */
        const val FRAGMENT_HEAD = """
precision mediump float;
varying vec2 v_texCoord;
uniform sampler2D u_image;
uniform mat4 u_colorMatrix;
uniform vec4 u_colorOffset;
uniform vec2 u_pixelDimension;
vec4 applyColorMatrix(vec4 color) {
    return clamp(u_colorMatrix * color + u_colorOffset, 0.0, 1.0);
}
vec4 neighbourMean() {
    vec2 x = vec2(u_pixelDimension.x, 0.0);
    vec2 y = vec2(0.0, u_pixelDimension.y);
    return (texture2D(u_image, v_texCoord - x) + texture2D(u_image, v_texCoord + x)
        + texture2D(u_image, v_texCoord - y) + texture2D(u_image, v_texCoord + y)) * 0.25;
}
"""
    }
}
