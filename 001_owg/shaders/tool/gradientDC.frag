#version 330 core
// For each image corner (tc0, in corners) and each of the eight directions of
// Neighborhood.EIGHT (E, SE, S, SW, W, NW, N, NE with y down), the cost of the step from the
// neighbour behind the corner to it: how far the gradient orthogonals (colorTex) at both ends turn
// away from the step, 2*(theta1 + theta2)/pi with a fast arc cosine. Corners off the grid count
// as a zero orthogonal.
uniform sampler2D colorTex;
in vec2 tc0;
layout(location = 0) out float directionCost0;
layout(location = 1) out float directionCost1;
layout(location = 2) out float directionCost2;
layout(location = 3) out float directionCost3;
layout(location = 4) out float directionCost4;
layout(location = 5) out float directionCost5;
layout(location = 6) out float directionCost6;
layout(location = 7) out float directionCost7;
float facos(float x) {
	if(x >= 0.99) return sqrt(1.0 - x)*1.415394733244273;
	float a = 1.43 + 0.59*x;
	a = (a + (2.0 + 2.0*x)/a)/2.0;
	float b = 1.65 - 1.41*x;
	b = (b + (2.0 - 2.0*x)/b)/2.0;
	float c = 0.88 - 0.77*x;
	c = (c + (2.0 - a)/c)/2.0;
	return 8.0/3.0*c - b/3.0;
}
float cost(ivec2 c, ivec2 step) {
	ivec2 size = textureSize(colorTex, 0);
	vec2 u = normalize(vec2(step));
	ivec2 n = c - step;
	vec2 o1 = all(greaterThanEqual(n, ivec2(0))) && all(lessThan(n, size)) ? texelFetch(colorTex, n, 0).xy : vec2(0.0);
	float s1 = dot(u, o1) >= 0.0 ? 1.0 : -1.0;
	float t1 = facos(s1*dot(u, o1));
	float t2 = facos(s1*dot(u, texelFetch(colorTex, c, 0).xy));
	return 3.0*(t1 + t2)*2.0/9.42477796076938;
}
void main() {
	ivec2 c = ivec2(floor(tc0));
	directionCost0 = cost(c, ivec2(1, 0));
	directionCost1 = cost(c, ivec2(1, 1));
	directionCost2 = cost(c, ivec2(0, 1));
	directionCost3 = cost(c, ivec2(-1, 1));
	directionCost4 = cost(c, ivec2(-1, 0));
	directionCost5 = cost(c, ivec2(-1, -1));
	directionCost6 = cost(c, ivec2(0, -1));
	directionCost7 = cost(c, ivec2(1, -1));
}
