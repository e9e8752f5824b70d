#version 330 core
// One pass of a separable one-channel convolution along x with a mirrored half kernel.
uniform sampler2D colorTex;
uniform int halfKernelSize;
uniform float halfKernel[256];
uniform float stepSize;
in vec2 tc0;
out vec4 fragColor;
void main() {
	float sum = halfKernel[0]*texture(colorTex, tc0).r;
	for(int i = 1; i < halfKernelSize; i++) {
		sum += halfKernel[i]*(texture(colorTex, tc0 + vec2(i*stepSize, 0.0)).r + texture(colorTex, tc0 - vec2(i*stepSize, 0.0)).r);
	}
	fragColor = vec4(sum);
}
