#version 330 core
// Shifts the pixels inside editBounds by "shift", wrapping around its edges (all in canvas px);
// mixed with the original by the mask.
uniform vec4 editBounds;
uniform vec2 shift;
uniform vec4 colorTexBounds;
uniform sampler2D colorTex;
uniform sampler2D alphaTex;
in vec2 tc0;
in vec2 tc1;
out vec4 fragColor;
void main() {
	vec4 c = texture(colorTex, tc0);
	vec2 p = colorTexBounds.xy + tc0*colorTexBounds.zw;
	vec2 q = editBounds.xy + mod(p - editBounds.xy - shift, editBounds.zw);
	vec4 s = texture(colorTex, (q - colorTexBounds.xy)/colorTexBounds.zw);
	fragColor = mix(c, s, texture(alphaTex, tc1).r);
}
