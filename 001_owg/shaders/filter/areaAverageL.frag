#version 330 core
// Mean of texArea.x by texArea.y samples around tc0 (in texels), starting at texOffset; one channel.
// Each sample interpolates bilinearly between the four nearest texel centres, read through the
// sampler so that its wrap mode decides what lies outside.
uniform sampler2D colorTex;
uniform vec2 texOffset;
uniform ivec2 texArea;
in vec2 tc0;
out vec4 fragColor;
vec2 size;
float texel(vec2 p) {
	return texture(colorTex, p/size).r;
}
void main() {
	size = vec2(textureSize(colorTex, 0));
	float sum = 0.0;
	for(int j = 0; j < texArea.y; j++) {
		for(int i = 0; i < texArea.x; i++) {
			vec2 p = tc0 + texOffset + vec2(i, j);
			vec2 b = floor(p - 0.5) + 0.5;
			vec2 f = p - b;
			sum += mix(mix(texel(b), texel(b + vec2(1.0, 0.0)), f.x), mix(texel(b + vec2(0.0, 1.0)), texel(b + 1.0), f.x), f.y);
		}
	}
	fragColor = vec4(sum/float(texArea.x*texArea.y));
}
