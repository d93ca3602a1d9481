void main() {
    gl_FragColor = applyFilter(texture2D(uTexture, vTexCoord));
}
