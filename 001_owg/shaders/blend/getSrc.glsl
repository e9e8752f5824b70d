#version 330 core
// The source pixel (not premultiplied), tinted by the colour.
uniform sampler2D srcTex;
in vec4 tc0;
in vec4 vColor;
vec4 getSrc() {
	return textureProj(srcTex, tc0)*vColor;
}
