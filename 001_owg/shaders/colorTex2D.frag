#version 330 core
uniform sampler2D colorTex;
in vec2 tc0;
in vec4 vColor;
out vec4 fragColor;
void main() {
	fragColor = texture(colorTex, tc0)*vColor;
}
