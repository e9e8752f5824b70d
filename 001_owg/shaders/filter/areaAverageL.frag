#version 330 core
// Mean of texArea.x by texArea.y texels around tc0 (in texels), starting at texOffset; one channel.
uniform sampler2D colorTex;
uniform vec2 texOffset;
uniform ivec2 texArea;
in vec2 tc0;
out vec4 fragColor;
void main() {
	vec2 size = vec2(textureSize(colorTex, 0));
	float sum = 0.0;
	for(int j = 0; j < texArea.y; j++) {
		for(int i = 0; i < texArea.x; i++) {
			sum += texture(colorTex, (tc0 + texOffset + vec2(i, j))/size).r;
		}
	}
	fragColor = vec4(sum/float(texArea.x*texArea.y));
}
