#version 330 core
//testLink blend/blend.vert
//testLink blend/getSrc.glsl
//testLink blend/getDst.glsl
// Behind: the destination over the source, for pixels that are not premultiplied.
out vec4 fragColor;
vec4 getSrc();
vec4 getDst();
void main() {
	vec4 src = getSrc();
	vec4 dst = getDst();
	float a = dst.a + src.a*(1.0 - dst.a);
	fragColor = a > 0.0 ? vec4((dst.rgb*dst.a + src.rgb*src.a*(1.0 - dst.a))/a, a) : vec4(0.0);
}
