// Iris: cool blue.
vec4 applyFilter(vec4 color) {
    return vec4(mix(color.rgb, vec3(0.45, 0.6, 1.0), 0.3), color.a);
}
