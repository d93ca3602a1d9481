precision mediump float;
uniform sampler2D uTexture;
varying vec2 vTexCoord;
