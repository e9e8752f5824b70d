#version 330 core
// Mean of texArea.x by texArea.y texels around tc0 (in texels), starting at texOffset; the colour
// is weighted by alpha so that transparent texels don't darken it.
uniform sampler2D colorTex;
uniform vec2 texOffset;
uniform ivec2 texArea;
in vec2 tc0;
out vec4 fragColor;
void main() {
	vec2 size = vec2(textureSize(colorTex, 0));
	vec4 sum = vec4(0.0);
	for(int j = 0; j < texArea.y; j++) {
		for(int i = 0; i < texArea.x; i++) {
			vec4 c = texture(colorTex, (tc0 + texOffset + vec2(i, j))/size);
			sum += vec4(c.rgb*c.a, c.a);
		}
	}
	fragColor = sum.a > 0.0 ? vec4(sum.rgb/sum.a, sum.a/float(texArea.x*texArea.y)) : vec4(0.0);
}
