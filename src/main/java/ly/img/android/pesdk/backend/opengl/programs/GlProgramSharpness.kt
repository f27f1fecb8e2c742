package ly.img.android.pesdk.backend.opengl.programs

import android.opengl.GLES20
import ly.img.android.opengl.programs.GlProgram

/**
 * Sharpens the image with an unsharp mask over the neighbours a texel step away.
 */
class GlProgramSharpness : GlProgram("""
uniform float u_sharpness;
void main() {
    vec4 color = texture2D(u_image, v_texCoord);
    gl_FragColor = vec4(clamp(color.rgb + (color.rgb - neighbourMean().rgb) * u_sharpness, 0.0, 1.0), color.a);
}""") {
    /**
     * Sets the sharpness: the strength of the mask.
     */
    fun setUniformSharpness(sharpness: Float) = GLES20.glUniform1f(uniform("u_sharpness"), sharpness)
}
