#version 330 core
// The colour divided by its alpha. It reads no mask: the Paintbrush draws through it with colorTex
// alone.
uniform sampler2D colorTex;
in vec2 tc0;
out vec4 fragColor;
void main() {
	vec4 c = texture(colorTex, tc0);
	fragColor = c.a > 0.0 ? vec4(c.rgb/c.a, c.a) : vec4(0.0);
}
