#version 330 core
// colorTex with its alpha multiplied by the mask in alphaTex.
uniform sampler2D colorTex;
uniform sampler2D alphaTex;
in vec2 tc0;
in vec2 tc1;
out vec4 fragColor;
void main() {
	vec4 c = texture(colorTex, tc0);
	fragColor = vec4(c.rgb, c.a*texture(alphaTex, tc1).r);
}
