#version 330 core
// One pass of a separable RGBA convolution along stepSize0, weighted by alpha so transparent pixels
// don't bleed their colour; the result is mixed with the original pixel by the mask (alphaTex),
// whose taps move along stepSize1.
uniform sampler2D colorTex;
uniform sampler2D alphaTex;
uniform int halfKernelSize;
uniform float halfKernel[256];
uniform vec2 stepSize0;
uniform vec2 stepSize1;
in vec2 tc0;
in vec2 tc1;
out vec4 fragColor;
void main() {
	vec4 orig = texture(colorTex, tc0);
	vec4 sum = vec4(orig.rgb*orig.a, orig.a)*halfKernel[0];
	for(int i = 1; i < halfKernelSize; i++) {
		vec4 a = texture(colorTex, tc0 + i*stepSize0);
		vec4 b = texture(colorTex, tc0 - i*stepSize0);
		sum += halfKernel[i]*(vec4(a.rgb*a.a, a.a) + vec4(b.rgb*b.a, b.a));
	}
	vec4 blurred = sum.a > 0.0 ? vec4(sum.rgb/sum.a, sum.a) : vec4(0.0);
	fragColor = mix(orig, blurred, texture(alphaTex, tc1).r);
}
