#version 330 core
// The clipboard (srcTex, premultiplied) pasted over the original pixels (dstTex) where the mask
// (alphaTex) is set. The result is unpremultiplied, as layers are.
uniform sampler2D srcTex;
uniform sampler2D dstTex;
uniform sampler2D alphaTex;
in vec2 tc0;
in vec2 tc1;
in vec2 tc2;
in vec4 vColor;
out vec4 fragColor;
void main() {
	vec4 src = texture(srcTex, tc0)*vColor;
	src = src.a > 0.0 ? vec4(src.rgb/src.a, src.a) : vec4(0.0);
	vec4 dst = texture(dstTex, tc1);
	fragColor = mix(dst, src, texture(alphaTex, tc2).r);
}
