#version 330 core
//testLink transform2DTex2D.vert
//testLink hsvUtil.glsl
// (hue, saturation, value, alpha) of each pixel; 0 where it is fully transparent.
uniform sampler2D colorTex;
in vec2 tc0;
out vec4 fragColor;
vec3 rgb2hsv(vec3 c);
void main() {
	vec4 c = texelFetch(colorTex, ivec2(floor(tc0)), 0);
	fragColor = c.a > 0.0 ? vec4(rgb2hsv(c.rgb), c.a) : vec4(0.0);
}
