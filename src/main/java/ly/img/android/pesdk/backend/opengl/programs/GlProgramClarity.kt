package ly.img.android.pesdk.backend.opengl.programs

import android.opengl.GLES20
import ly.img.android.opengl.programs.GlProgram

/**
 * Raises the local contrast by the clarity, the pixel against the mean of its neighbours, then
 * draws it through the colour matrix.
 */
class GlProgramClarity : GlProgram("""
uniform float u_clarity;
void main() {
    vec4 color = texture2D(u_image, v_texCoord);
    color.rgb += (color.rgb - neighbourMean().rgb) * u_clarity;
    gl_FragColor = applyColorMatrix(clamp(color, 0.0, 1.0));
}""") {
    /**
     * Sets the clarity: how much the local contrast is raised (or lowered below 0).
     */
    fun setUniformClarity(clarity: Float) = GLES20.glUniform1f(uniform("u_clarity"), clarity)
}
