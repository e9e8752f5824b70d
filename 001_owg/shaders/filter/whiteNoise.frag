#version 330 core
// Adds seeded noise of up to amount to each pixel: uniform in [-amount, amount] (Linear) or
// -amount or +amount (Binary, type 1); grayscale uses one value for the three channels.
// The result is mixed with the original by the selection mask in alphaTex.
uniform sampler2D colorTex;
uniform sampler2D alphaTex;
in vec2 tc0;
in vec2 tc1;
out vec4 fragColor;
uniform float amount;
uniform float seed;
uniform int type;
uniform int grayscale;
float noise(vec2 p, float channel) {
	return fract(sin(dot(vec3(p, channel), vec3(12.9898, 78.233, 37.719)) + fract(seed*0.61803398875)*6283.1853)*43758.5453);
}
void main() {
	vec4 c = texture(colorTex, tc0);
	vec2 p = floor(tc0*vec2(textureSize(colorTex, 0)));
	vec3 n = grayscale != 0 ? vec3(noise(p, 0.0)) : vec3(noise(p, 0.0), noise(p, 1.0), noise(p, 2.0));
	n = type != 0 ? sign(n - 0.5) : n*2.0 - 1.0;
	vec4 r = vec4(clamp(c.rgb + n*amount, 0.0, 1.0), c.a);
	fragColor = mix(c, r, texture(alphaTex, tc1).r);
}
