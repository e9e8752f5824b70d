#version 330 core
//testLink transform2DTex2DTM.vert
// The outline of the selection mask: white where the mask differs from a neighbour "unit" away.
uniform sampler2D selectionTex;
uniform vec2 unit;
in vec2 tc0;
out vec4 fragColor;
void main() {
	float c = texture(selectionTex, tc0).a;
	float e = 0.0;
	e = max(e, abs(c - texture(selectionTex, tc0 + vec2(unit.x, 0.0)).a));
	e = max(e, abs(c - texture(selectionTex, tc0 - vec2(unit.x, 0.0)).a));
	e = max(e, abs(c - texture(selectionTex, tc0 + vec2(0.0, unit.y)).a));
	e = max(e, abs(c - texture(selectionTex, tc0 - vec2(0.0, unit.y)).a));
	e = step(0.25, e);
	fragColor = vec4(e);
}
