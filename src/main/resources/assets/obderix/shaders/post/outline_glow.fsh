#version 330

// A soft warm glow along the edges of the scene.
uniform sampler2D InSampler;

// OutlineGlow.bind: inverse of projection * view rotation; strength, width in pixels, range, unused; glow colour.
layout(std140) uniform WakesOutlineScene {
    mat4 InverseViewProjection;
    vec4 OutlineParams;
    vec4 OutlineColor;
};

in vec2 texCoord;

out vec4 fragColor;

float luma(vec2 uv) {
    return dot(texture(InSampler, uv).rgb, vec3(0.2126, 0.7152, 0.0722));
}

void main() {
    vec4 scene = texture(InSampler, texCoord);
    vec2 texel = OutlineParams.y / vec2(textureSize(InSampler, 0));
    float center = luma(texCoord);
    float edge = 0.0;
    for (int i = 0; i < 8; i++) {
        float angle = float(i) * 0.785398;
        edge = max(edge, abs(luma(texCoord + vec2(cos(angle), sin(angle)) * texel) - center));
    }
    float glow = smoothstep(0.05, 0.4, edge) * OutlineParams.x * 0.25;
    fragColor = vec4(scene.rgb + OutlineColor.rgb * OutlineColor.a * glow, scene.a);
}
