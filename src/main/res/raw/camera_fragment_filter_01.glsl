// Sunflower: warm yellow.
vec4 applyFilter(vec4 color) {
    return vec4(clamp(color.rgb * vec3(1.15, 1.05, 0.75), 0.0, 1.0), color.a);
}
