#version 330 core
// 2D vertex shader for texture arrays: the third texture coordinate is the layer.
uniform mat3 transform;
in vec2 position;
in vec3 texCoord0;
in vec4 color;
out vec3 tc0;
out vec4 vColor;
void main() {
	gl_Position = vec4((transform*vec3(position, 1.0)).xy, 0.0, 1.0);
	tc0 = texCoord0;
	vColor = color;
}
