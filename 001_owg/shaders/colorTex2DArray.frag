#version 330 core
//testLink transform2DTex3D.vert
uniform sampler2DArray colorTex;
in vec3 tc0;
in vec4 vColor;
out vec4 fragColor;
void main() {
	fragColor = texture(colorTex, tc0)*vColor;
}
