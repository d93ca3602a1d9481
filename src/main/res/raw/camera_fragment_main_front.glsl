// The front camera's landscape frame is turned a quarter anticlockwise to stand upright.
void main() {
    gl_FragColor = applyFilter(texture2D(uTexture, vec2(1.0 - vTexCoord.y, vTexCoord.x)));
}
