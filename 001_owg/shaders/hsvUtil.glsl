#version 330 core
// HSV conversions with all components in [0,1]; linked into programs that declare the prototypes.
vec3 rgb2hsv(vec3 c) {
	float mx = max(c.r, max(c.g, c.b));
	float mn = min(c.r, min(c.g, c.b));
	float d = mx - mn;
	float h = 0.0;
	if(d > 0.0) {
		if(mx == c.r) h = (c.g - c.b)/d;
		else if(mx == c.g) h = 2.0 + (c.b - c.r)/d;
		else h = 4.0 + (c.r - c.g)/d;
		h = fract(h/6.0);
	}
	return vec3(h, mx > 0.0 ? d/mx : 0.0, mx);
}
vec3 hsv2rgb(vec3 c) {
	vec3 k = clamp(abs(fract(c.x + vec3(0.0, 2.0/3.0, 1.0/3.0))*6.0 - 3.0) - 1.0, 0.0, 1.0);
	return c.z*mix(vec3(1.0), k, c.y);
}
