#version 330 core
// As transform2DTex2D.vert, with the texture coordinate transformed by the 3x3 "textureMatrix0".
uniform mat3 transform;
uniform mat3 textureMatrix0;
in vec2 position;
in vec2 texCoord0;
in vec4 color;
out vec2 tc0;
out vec4 vColor;
void main() {
	gl_Position = vec4((transform*vec3(position, 1.0)).xy, 0.0, 1.0);
	tc0 = (textureMatrix0*vec3(texCoord0, 1.0)).xy;
	vColor = color;
}
