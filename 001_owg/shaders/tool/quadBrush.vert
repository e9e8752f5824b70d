#version 330 core
// Square-capped and mitred lines: aux0 = (code along, code across, radius px, scale),
// aux1 = (direction along, direction across); the vertex moves by
// (code along*along + code across*across)*radius*scale.
uniform mat3 transform;
uniform vec4 selectionRect;
in vec2 position;
in vec4 aux0;
in vec4 aux1;
out vec2 codes;
out float radius;
out vec2 selectionUV;
void main() {
	vec2 p = position + (aux0.x*aux1.xy + aux0.y*aux1.zw)*aux0.z*aux0.w;
	gl_Position = vec4((transform*vec3(p, 1.0)).xy, 0.0, 1.0);
	codes = aux0.xy;
	radius = aux0.z;
	selectionUV = (p - selectionRect.xy)/selectionRect.zw;
}
