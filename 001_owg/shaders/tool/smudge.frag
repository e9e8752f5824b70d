#version 330 core
// One smudge dab: the pixels under the previous dab (tc0) are mixed into the current dab (tc1),
// weighted by the opacity, the round falloff around the centre (canvas px) and the mask (tc2).
uniform vec4 centerRadiusAlpha;
uniform vec2 softnessAntialias;
uniform sampler2D colorTex;
uniform sampler2D alphaTex;
in vec2 tc0;
in vec2 tc1;
in vec2 tc2;
in vec2 canvasPos;
out vec4 fragColor;
void main() {
	float radius = centerRadiusAlpha.z;
	float edge = radius - distance(canvasPos, centerRadiusAlpha.xy);
	float a = softnessAntialias.y > 0.5 ? clamp(edge, 0.0, 1.0) : (edge >= 0.0 ? 1.0 : 0.0);
	float soft = softnessAntialias.x*radius;
	if(soft > 0.0) a *= clamp(edge/soft, 0.0, 1.0);
	a *= centerRadiusAlpha.w*texture(alphaTex, tc2).r;
	fragColor = mix(texture(colorTex, tc1), texture(colorTex, tc0), a);
}
