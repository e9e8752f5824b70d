#version 330 core
// The clipboard (srcTex) pasted over the original pixels (dstTex) where the mask (alphaTex) is set.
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
	vec4 dst = texture(dstTex, tc1);
	fragColor = mix(dst, src, texture(alphaTex, tc2).r);
}
