#version 330 core
//testLink blend/blend.vert
//testLink blend/getSrc.glsl
//testLink blend/getDst.glsl
// Erase: the source's alpha removes the destination's.
out vec4 fragColor;
vec4 getSrc();
vec4 getDst();
void main() {
	vec4 src = getSrc();
	vec4 dst = getDst();
	fragColor = vec4(dst.rgb, dst.a*(1.0 - src.a));
}
