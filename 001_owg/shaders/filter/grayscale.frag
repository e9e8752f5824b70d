#version 330 core
// The luminance (Rec. 709 weights) in every channel; gammaCorrected weighs linear light.
// The result is mixed with the original by the selection mask in alphaTex.
uniform sampler2D colorTex;
uniform sampler2D alphaTex;
in vec2 tc0;
in vec2 tc1;
out vec4 fragColor;
uniform int gammaCorrected;
void main() {
	vec4 c = texture(colorTex, tc0);
	vec3 w = vec3(0.2126, 0.7152, 0.0722);
	float l = gammaCorrected != 0 ? pow(dot(pow(c.rgb, vec3(2.2)), w), 1.0/2.2) : dot(c.rgb, w);
	vec4 r = vec4(vec3(l), c.a);
	fragColor = mix(c, r, texture(alphaTex, tc1).r);
}
