// Rose: pink tint.
vec4 applyFilter(vec4 color) {
    return vec4(mix(color.rgb, vec3(1.0, 0.55, 0.7), 0.3), color.a);
}
