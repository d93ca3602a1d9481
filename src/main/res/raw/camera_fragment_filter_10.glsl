// Orchid: purple tint.
vec4 applyFilter(vec4 color) {
    return vec4(mix(color.rgb, vec3(0.7, 0.4, 0.9), 0.35), color.a);
}
