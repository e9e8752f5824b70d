#version 330 core
// Round dabs and capsule segments: aux0 = (offset x, offset y, radius px, pressure); the vertex
// moves by offset*radius from its point. selectionRect (x, y, w, h in canvas px) maps the moved
// position into the selection mask.
uniform mat3 transform;
uniform vec4 selectionRect;
in vec2 position;
in vec4 aux0;
out vec2 offset;
out float radius;
out float pressure;
out vec2 selectionUV;
void main() {
	vec2 p = position + aux0.xy*aux0.z;
	gl_Position = vec4((transform*vec3(p, 1.0)).xy, 0.0, 1.0);
	offset = aux0.xy;
	radius = aux0.z;
	pressure = aux0.w;
	selectionUV = (p - selectionRect.xy)/selectionRect.zw;
}
