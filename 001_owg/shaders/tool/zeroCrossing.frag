#version 330 core
// For each interior image corner (the grid is one larger than the image): wz when, in every
// channel, the four Laplacian values around the corner are all positive, all negative or all
// zero; otherwise, and on the border, 0. tc0 is in corners.
uniform isampler2D colorTex;
uniform float wz;
in vec2 tc0;
out int zeroCrossing;
ivec4 signClass(ivec4 v) {
	return ivec4(greaterThan(v, ivec4(0))) - ivec4(lessThan(v, ivec4(0)));
}
void main() {
	ivec2 size = textureSize(colorTex, 0);
	ivec2 c = ivec2(floor(tc0));
	zeroCrossing = 0;
	if(c.x >= 1 && c.y >= 1 && c.x < size.x && c.y < size.y) {
		ivec4 s = signClass(texelFetch(colorTex, c, 0));
		if(s == signClass(texelFetch(colorTex, c - ivec2(1, 0), 0))
				&& s == signClass(texelFetch(colorTex, c - ivec2(0, 1), 0))
				&& s == signClass(texelFetch(colorTex, c - ivec2(1, 1), 0))) {
			zeroCrossing = int(wz);
		}
	}
}
