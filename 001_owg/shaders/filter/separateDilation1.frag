#version 330 core
// One pass of a one-channel dilation along x: the maximum of the taps within halfKernelSize - 1
// texels.
uniform sampler2D colorTex;
uniform int halfKernelSize;
uniform float stepSize;
in vec2 tc0;
out vec4 fragColor;
void main() {
	float v = texture(colorTex, tc0).r;
	for(int i = 1; i < halfKernelSize; i++) {
		v = max(v, texture(colorTex, tc0 + vec2(i*stepSize, 0.0)).r);
		v = max(v, texture(colorTex, tc0 - vec2(i*stepSize, 0.0)).r);
	}
	fragColor = vec4(v);
}
