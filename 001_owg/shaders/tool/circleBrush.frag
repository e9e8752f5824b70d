#version 330 core
//testLink tool/circleBrush.vert
// Coverage of a round dab or capsule from the interpolated offset (1 at the rim), premultiplied.
uniform vec3 strokeColor;
uniform vec2 softnessAntialias;
uniform vec2 strokeOpacity;
uniform sampler2D alphaTex;
in vec2 offset;
in float radius;
in float pressure;
in vec2 selectionUV;
out vec4 fragColor;
void main() {
	float edge = (1.0 - length(offset))*radius;
	float a = softnessAntialias.y > 0.5 ? clamp(edge, 0.0, 1.0) : (edge >= 0.0 ? 1.0 : 0.0);
	float soft = softnessAntialias.x*radius;
	if(soft > 0.0) a *= clamp(edge/soft, 0.0, 1.0);
	a *= clamp(strokeOpacity.x + strokeOpacity.y*pressure, 0.0, 1.0);
	a *= texture(alphaTex, selectionUV).r;
	fragColor = vec4(strokeColor, 1.0)*a;
}
