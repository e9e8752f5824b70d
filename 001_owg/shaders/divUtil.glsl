#version 330 core
// Saturating division: a/b clamped to [0,1]; a division by zero gives 1 unless a is 0 too.
vec3 satDiv(vec3 a, vec3 b) {
	vec3 r;
	for(int i = 0; i < 3; i++) {
		r[i] = b[i] > 0.0 ? clamp(a[i]/b[i], 0.0, 1.0) : (a[i] > 0.0 ? 1.0 : 0.0);
	}
	return r;
}
