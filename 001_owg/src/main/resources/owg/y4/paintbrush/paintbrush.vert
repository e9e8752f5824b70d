#version 330 core
// A brush stamp: brush texture coordinate in texCoord0, selection texture coordinate in texCoord1.
uniform mat3 transform;
in vec2 position;
in vec2 texCoord0;
in vec2 texCoord1;
out vec2 tc0;
out vec2 tc1;
void main() {
	gl_Position = vec4((transform*vec3(position, 1.0)).xy, 0.0, 1.0);
	tc0 = texCoord0;
	tc1 = texCoord1;
}
