#version 330 core
// The texel under tc0 (in texels); transparent outside the texture.
uniform sampler2D colorTex;
in vec2 tc0;
out vec4 fragColor;
void main() {
	ivec2 size = textureSize(colorTex, 0);
	ivec2 p = ivec2(floor(tc0));
	if(any(lessThan(p, ivec2(0))) || any(greaterThanEqual(p, size))) fragColor = vec4(0.0);
	else fragColor = texelFetch(colorTex, p, 0);
}
