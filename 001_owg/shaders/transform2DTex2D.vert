#version 330 core
// Generic 2D vertex shader: transforms the position by the 3x3 matrix "transform" and passes the
// texture coordinates, the colour and the untransformed position (canvas pixels) on.
uniform mat3 transform;
in vec2 position;
in vec2 texCoord0;
in vec2 texCoord1;
in vec2 texCoord2;
in vec4 color;
out vec2 tc0;
out vec2 tc1;
out vec2 tc2;
out vec4 vColor;
out vec2 canvasPos;
void main() {
	gl_Position = vec4((transform*vec3(position, 1.0)).xy, 0.0, 1.0);
	tc0 = texCoord0;
	tc1 = texCoord1;
	tc2 = texCoord2;
	vColor = color;
	canvasPos = position;
}
