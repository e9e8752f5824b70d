#version 330 core
//testLink transform2DTex2D.vert
//testLink hsvUtil.glsl
// Scales hue (around hueOrigin, wrapping), saturation and value, then shifts them; mixed with the
// original by the mask. gammaCorrected works on linear light.
uniform int gammaCorrected;
uniform float hueOrigin;
uniform vec3 scale;
uniform vec3 shift;
uniform sampler2D colorTex;
uniform sampler2D alphaTex;
in vec2 tc0;
in vec2 tc1;
out vec4 fragColor;
vec3 rgb2hsv(vec3 c);
vec3 hsv2rgb(vec3 c);
void main() {
	vec4 c = texture(colorTex, tc0);
	vec3 rgb = gammaCorrected != 0 ? pow(c.rgb, vec3(2.2)) : c.rgb;
	vec3 hsv = rgb2hsv(rgb);
	hsv.x = fract(hueOrigin + (hsv.x - hueOrigin)*scale.x + shift.x);
	hsv.yz = clamp(hsv.yz*scale.yz + shift.yz, 0.0, 1.0);
	rgb = hsv2rgb(hsv);
	if(gammaCorrected != 0) rgb = pow(rgb, vec3(1.0/2.2));
	fragColor = vec4(mix(c.rgb, rgb, texture(alphaTex, tc1).r), c.a);
}
