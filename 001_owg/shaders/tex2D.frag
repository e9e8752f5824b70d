#version 330 core
// An exact copy of colorTex.
uniform sampler2D colorTex;
in vec2 tc0;
out vec4 fragColor;
void main() {
	fragColor = texture(colorTex, tc0);
}
