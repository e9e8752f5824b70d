#version 330 core
// The negative of the colour; gammaCorrected inverts linear light.
// The result is mixed with the original by the selection mask in alphaTex.
uniform sampler2D colorTex;
uniform sampler2D alphaTex;
in vec2 tc0;
in vec2 tc1;
out vec4 fragColor;
uniform int gammaCorrected;
void main() {
	vec4 c = texture(colorTex, tc0);
	vec4 r = gammaCorrected != 0 ? vec4(pow(1.0 - pow(c.rgb, vec3(2.2)), vec3(1.0/2.2)), c.a) : vec4(1.0 - c.rgb, c.a);
	fragColor = mix(c, r, texture(alphaTex, tc1).r);
}
