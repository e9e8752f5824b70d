#version 330 core
// Per channel, in 0..255 integers: 9 times the centre minus the sum of the 3x3 neighbourhood,
// with the edges clamped. tc0 is in texels.
uniform sampler2D colorTex;
in vec2 tc0;
out ivec4 laplacian;
void main() {
	ivec2 size = textureSize(colorTex, 0);
	ivec2 p = ivec2(floor(tc0));
	ivec4 sum = ivec4(0);
	for(int j = -1; j <= 1; j++) {
		for(int i = -1; i <= 1; i++) {
			sum += ivec4(round(texelFetch(colorTex, clamp(p + ivec2(i, j), ivec2(0), size - 1), 0)*255.0));
		}
	}
	laplacian = 9*ivec4(round(texelFetch(colorTex, p, 0)*255.0)) - sum;
}
