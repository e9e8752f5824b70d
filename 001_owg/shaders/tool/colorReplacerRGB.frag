#version 330 core
//testLink blend/blend.vert
// Replaces the colour of the layer (dstTex) under the stroke (srcTex, coverage in alpha) where the
// compared image (cmpTex) is within cmpRGBT.w of the colour cmpRGBT.rgb. The new colour comes
// squared in vColor, and the mix is done on squared values.
uniform sampler2D srcTex;
uniform sampler2D dstTex;
uniform sampler2D cmpTex;
uniform vec4 cmpRGBT;
in vec4 tc0;
in vec2 tc1;
in vec2 tc2;
in vec4 vColor;
out vec4 fragColor;
void main() {
	vec4 dst = texture(dstTex, tc1);
	vec3 d = abs(texture(cmpTex, tc2).rgb - cmpRGBT.rgb);
	if(max(d.r, max(d.g, d.b)) <= cmpRGBT.w) {
		float coverage = textureProj(srcTex, tc0).a;
		fragColor = vec4(sqrt(mix(dst.rgb*dst.rgb, vColor.rgb, coverage)), dst.a);
	} else {
		fragColor = dst;
	}
}
