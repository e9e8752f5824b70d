#version 330 core
//testLink blend/blend.vert
//testLink blend/getSrc.glsl
//testLink blend/getDst.glsl
// Normal: the source over the destination, for pixels that are not premultiplied.
out vec4 fragColor;
vec4 getSrc();
vec4 getDst();
void main() {
	vec4 src = getSrc();
	vec4 dst = getDst();
	float a = src.a + dst.a*(1.0 - src.a);
	fragColor = a > 0.0 ? vec4((src.rgb*src.a + dst.rgb*dst.a*(1.0 - src.a))/a, a) : vec4(0.0);
}
