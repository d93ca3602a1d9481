// Jasmine: faded, milky.
vec4 applyFilter(vec4 color) {
    return vec4(mix(color.rgb, vec3(1.0), 0.35), color.a);
}
