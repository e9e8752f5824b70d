#version 330 core
// Brightness: rgb*mul + add. Contrast: an S-curve around 1/2 whose steepness is the factor
// (1 leaves the colour as it is). Mixed with the original by the mask.
uniform vec3 addMulContrast;
uniform sampler2D colorTex;
uniform sampler2D alphaTex;
in vec2 tc0;
in vec2 tc1;
out vec4 fragColor;
void main() {
	vec4 c = texture(colorTex, tc0);
	vec3 x = clamp(c.rgb*addMulContrast.y + addMulContrast.x, 0.0, 1.0);
	vec3 a = pow(x, vec3(addMulContrast.z));
	vec3 b = pow(1.0 - x, vec3(addMulContrast.z));
	vec3 y = a/max(a + b, vec3(1e-6));
	fragColor = vec4(mix(c.rgb, y, texture(alphaTex, tc1).r), c.a);
}
