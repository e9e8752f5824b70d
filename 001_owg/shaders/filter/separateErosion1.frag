#version 330 core
// One pass of a one-channel erosion along x: the minimum of the taps within halfKernelSize - 1
// texels. The tap coordinates are clamped to [clamps.xy, clamps.zw] so that the canvas border does
// not eat into the selection.
uniform sampler2D colorTex;
uniform int halfKernelSize;
uniform float stepSize;
uniform vec4 clamps;
in vec2 tc0;
out vec4 fragColor;
void main() {
	float v = texture(colorTex, clamp(tc0, clamps.xy, clamps.zw)).r;
	for(int i = 1; i < halfKernelSize; i++) {
		v = min(v, texture(colorTex, clamp(tc0 + vec2(i*stepSize, 0.0), clamps.xy, clamps.zw)).r);
		v = min(v, texture(colorTex, clamp(tc0 - vec2(i*stepSize, 0.0), clamps.xy, clamps.zw)).r);
	}
	fragColor = vec4(v);
}
