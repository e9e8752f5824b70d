#version 330 core
//testLink transform2DTex2D.vert
//testLink hsvUtil.glsl
// Reads the channels as hue, saturation and value and writes the RGB colour they describe;
// gammaCorrected gives the result as linear light.
// The result is mixed with the original by the selection mask in alphaTex.
uniform sampler2D colorTex;
uniform sampler2D alphaTex;
in vec2 tc0;
in vec2 tc1;
out vec4 fragColor;
uniform int gammaCorrected;
vec3 hsv2rgb(vec3 c);
void main() {
	vec4 c = texture(colorTex, tc0);
	vec3 rgb = hsv2rgb(c.rgb);
	vec4 r = vec4(gammaCorrected != 0 ? pow(rgb, vec3(1.0/2.2)) : rgb, c.a);
	fragColor = mix(c, r, texture(alphaTex, tc1).r);
}
