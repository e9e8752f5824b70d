#version 330 core
// As transform2DTex3D.vert, with the texture coordinate transformed by the 4x4 "textureMatrix0";
// its z translation selects the array layer.
uniform mat3 transform;
uniform mat4 textureMatrix0;
in vec2 position;
in vec3 texCoord0;
in vec4 color;
out vec3 tc0;
out vec4 vColor;
void main() {
	gl_Position = vec4((transform*vec3(position, 1.0)).xy, 0.0, 1.0);
	tc0 = (textureMatrix0*vec4(texCoord0, 1.0)).xyz;
	vColor = color;
}
