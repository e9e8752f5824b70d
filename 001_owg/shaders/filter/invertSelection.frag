#version 330 core
// The inverse of the selection mask.
uniform sampler2D selectionTex;
in vec2 tc0;
out vec4 fragColor;
void main() {
	fragColor = vec4(1.0 - texture(selectionTex, tc0).r);
}
