// Poppy: strong contrast.
vec4 applyFilter(vec4 color) {
    return vec4(clamp((color.rgb - 0.5) * 1.5 + 0.5, 0.0, 1.0), color.a);
}
