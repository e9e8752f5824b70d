#version 330 core
// Vertex shader of every blend program. texCoord0 is projective (s,t,0,q) so that a deformed
// quad samples its source correctly; with two components q defaults to 1.
uniform mat3 transform;
in vec2 position;
in vec4 texCoord0;
in vec2 texCoord1;
in vec2 texCoord2;
in vec4 color;
out vec4 tc0;
out vec2 tc1;
out vec2 tc2;
out vec4 vColor;
void main() {
	gl_Position = vec4((transform*vec3(position, 1.0)).xy, 0.0, 1.0);
	tc0 = texCoord0;
	tc1 = texCoord1;
	tc2 = texCoord2;
	vColor = color;
}
