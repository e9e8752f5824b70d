#version 330 core
// For each interior image corner (tc0, in corners): the gradient of the channel with the largest
// magnitude, from the two horizontal differences above and below the corner and the two vertical
// differences left and right of it. Writes the magnitude and the unit vector orthogonal to the
// gradient; 0 on the border.
uniform sampler2D colorTex;
in vec2 tc0;
layout(location = 0) out float magnitude;
layout(location = 1) out vec2 orthogonals;
void main() {
	ivec2 size = textureSize(colorTex, 0);
	ivec2 c = ivec2(floor(tc0));
	magnitude = 0.0;
	orthogonals = vec2(0.0);
	if(c.x >= 1 && c.y >= 1 && c.x < size.x && c.y < size.y) {
		vec4 p00 = texelFetch(colorTex, c - ivec2(1, 1), 0);
		vec4 p10 = texelFetch(colorTex, c - ivec2(0, 1), 0);
		vec4 p01 = texelFetch(colorTex, c - ivec2(1, 0), 0);
		vec4 p11 = texelFetch(colorTex, c, 0);
		vec4 x2 = (p10 - p00) + (p11 - p01);
		vec4 y2 = (p01 - p00) + (p11 - p10);
		for(int k = 0; k < 4; k++) {
			float m = sqrt(x2[k]*x2[k] + y2[k]*y2[k]);
			if(m >= magnitude) {
				magnitude = m;
				if(m > 0.0) orthogonals = vec2(y2[k], -x2[k])/m;
			}
		}
	}
}
