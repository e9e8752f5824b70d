#version 330 core
// A premultiplied brush stamp: the brush's alpha is raised to alphaGamma.y and scaled by the
// opacity alphaGamma.x and by the selection mask.
uniform sampler2D colorTex;
uniform sampler2D selectionTex;
uniform vec2 alphaGamma;
in vec2 tc0;
in vec2 tc1;
out vec4 fragColor;
void main() {
	vec4 c = texture(colorTex, tc0);
	if(c.a <= 0.0) {
		fragColor = vec4(0.0);
	} else {
		float a = pow(c.a, alphaGamma.y)*alphaGamma.x*texture(selectionTex, tc1).r;
		fragColor = c*(a/c.a);
	}
}
