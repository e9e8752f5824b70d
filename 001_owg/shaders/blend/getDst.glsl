#version 330 core
// The destination pixel (not premultiplied).
uniform sampler2D dstTex;
in vec2 tc1;
vec4 getDst() {
	return texture(dstTex, tc1);
}
