// Normal: the colour unchanged.
vec4 applyFilter(vec4 color) {
    return color;
}
