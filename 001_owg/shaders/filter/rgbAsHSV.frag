#version 330 core
//testLink transform2DTex2D.vert
//testLink hsvUtil.glsl
// Writes the hue, saturation and value of the colour into its channels; gammaCorrected reads it
// as linear light.
// The result is mixed with the original by the selection mask in alphaTex.
uniform sampler2D colorTex;
uniform sampler2D alphaTex;
in vec2 tc0;
in vec2 tc1;
out vec4 fragColor;
uniform int gammaCorrected;
vec3 rgb2hsv(vec3 c);
void main() {
	vec4 c = texture(colorTex, tc0);
	vec4 r = vec4(rgb2hsv(gammaCorrected != 0 ? pow(c.rgb, vec3(2.2)) : c.rgb), c.a);
	fragColor = mix(c, r, texture(alphaTex, tc1).r);
}
