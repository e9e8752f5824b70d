#version 330 core
// Each channel (R, G, B, A) raised to its exponent in gamma.
// The result is mixed with the original by the selection mask in alphaTex.
uniform sampler2D colorTex;
uniform sampler2D alphaTex;
in vec2 tc0;
in vec2 tc1;
out vec4 fragColor;
uniform vec4 gamma;
void main() {
	vec4 c = texture(colorTex, tc0);
	vec4 r = pow(c, gamma);
	fragColor = mix(c, r, texture(alphaTex, tc1).r);
}
