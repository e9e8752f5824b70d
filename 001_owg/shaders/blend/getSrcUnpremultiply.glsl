#version 330 core
// The source pixel from a premultiplied source and colour, unpremultiplied.
uniform sampler2D srcTex;
in vec4 tc0;
in vec4 vColor;
vec4 getSrc() {
	vec4 s = textureProj(srcTex, tc0)*vColor;
	return s.a > 0.0 ? vec4(s.rgb/s.a, s.a) : vec4(0.0);
}
