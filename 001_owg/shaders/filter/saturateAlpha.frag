#version 330 core
// The colour made fully opaque.
// The result is mixed with the original by the selection mask in alphaTex.
uniform sampler2D colorTex;
uniform sampler2D alphaTex;
in vec2 tc0;
in vec2 tc1;
out vec4 fragColor;

void main() {
	vec4 c = texture(colorTex, tc0);
	vec4 r = vec4(c.rgb, 1.0);
	fragColor = mix(c, r, texture(alphaTex, tc1).r);
}
