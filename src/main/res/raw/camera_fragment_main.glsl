// The back camera's landscape frame is turned a quarter clockwise to stand upright.
void main() {
    gl_FragColor = applyFilter(texture2D(uTexture, vec2(vTexCoord.y, 1.0 - vTexCoord.x)));
}
