#version 330 core
//testLink blend/blend.vert
//testLink blend/getSrc.glsl
//testLink blend/getDst.glsl
// Replace: the source as it is.
out vec4 fragColor;
vec4 getSrc();
vec4 getDst();
void main() {
	fragColor = getSrc();
}
