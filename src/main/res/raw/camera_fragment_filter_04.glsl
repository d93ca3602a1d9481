// Daisy: brighter.
vec4 applyFilter(vec4 color) {
    return vec4(clamp(color.rgb + 0.15, 0.0, 1.0), color.a);
}
