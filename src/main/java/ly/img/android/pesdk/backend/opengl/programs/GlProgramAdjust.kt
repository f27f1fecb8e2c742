package ly.img.android.pesdk.backend.opengl.programs

import android.opengl.GLES20
import ly.img.android.opengl.programs.GlProgram

/**
 * Draws the image through the colour matrix, then the blacks, whites, temperature, gamma, shadows
 * and highlights; each is neutral at its default (gamma 1, the rest 0).
 */
class GlProgramAdjust : GlProgram("""
uniform float u_blacks;
uniform float u_whites;
uniform float u_temperature;
uniform float u_gamma;
uniform float u_shadows;
uniform float u_highlights;
void main() {
    vec4 color = applyColorMatrix(texture2D(u_image, v_texCoord));
    vec3 rgb = mix(vec3(u_blacks), vec3(1.0 + u_whites), color.rgb);
    rgb += vec3(u_temperature, 0.0, -u_temperature) * 0.1;
    rgb = pow(clamp(rgb, 0.0, 1.0), vec3(1.0 / u_gamma));
    float luma = dot(rgb, vec3(0.299, 0.587, 0.114));
    rgb += (u_shadows * (1.0 - luma) * (1.0 - luma) + u_highlights * luma * luma) * 0.5;
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}""") {
    /**
     * Sets the blacks: the level that black is raised or lowered to.
     */
    fun setUniformBlacks(blacks: Float) = GLES20.glUniform1f(uniform("u_blacks"), blacks)

    /**
     * Sets the whites: how far white is raised or lowered.
     */
    fun setUniformWhites(whites: Float) = GLES20.glUniform1f(uniform("u_whites"), whites)

    /**
     * Sets the temperature: warmer (more red, less blue) above 0, cooler below.
     */
    fun setUniformTemperature(temperature: Float) = GLES20.glUniform1f(uniform("u_temperature"), temperature)

    /**
     * Sets the gamma: brighter mid tones above 1, darker below.
     */
    fun setUniformGamma(gamma: Float) = GLES20.glUniform1f(uniform("u_gamma"), gamma)

    /**
     * Sets how much the dark tones are lightened (or darkened below 0).
     */
    fun setUniformShadows(shadows: Float) = GLES20.glUniform1f(uniform("u_shadows"), shadows)

    /**
     * Sets how much the bright tones are lightened (or darkened below 0).
     */
    fun setUniformHighlights(highlights: Float) = GLES20.glUniform1f(uniform("u_highlights"), highlights)
}
