#version 330

layout(std140) uniform Fog {
    vec4 FogColor;
    float FogEnvironmentalStart;
    float FogEnvironmentalEnd;
    float FogRenderDistanceStart;
    float FogRenderDistanceEnd;
    float FogSkyEnd;
    float FogCloudsEnd;
};

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
};

// CausticMesh.prepare: x, z = field origin mod 8, frame time (0..64 frames), water factor; refraction slope, light, camera x, z.
layout(std140) uniform CausticEnvironment {
    vec4 CausticFrame;
    vec4 CausticSun;
};

// 8x8 grid of animation frames; each frame spans 8x8 blocks.
uniform sampler2D CausticPattern;

in vec3 fieldPos;
in float depth;
in float facing;
in vec3 relativePos;

out vec4 fragColor;

float pattern(vec2 block, float frame) {
    float f = mod(frame, 64.0);
    vec2 cell = vec2(mod(f, 8.0), floor(f / 8.0));
    vec4 texel = texture(CausticPattern, (cell + fract(block / 8.0)) / 8.0);
    return max(texel.r, max(texel.g, texel.b)) * texel.a;
}

void main() {
    // Light reaching the floor entered the surface further along the sun's x direction.
    vec2 block = fieldPos.xz + CausticFrame.xy + vec2(CausticSun.x * depth, fieldPos.y);
    float frame = floor(CausticFrame.z);
    float light = mix(pattern(block, frame), pattern(block, frame + 1.0), fract(CausticFrame.z));
    float spherical = length(relativePos);
    float cylindrical = max(length(relativePos.xz), abs(relativePos.y));
    float fog = max(smoothstep(FogEnvironmentalStart, FogEnvironmentalEnd, spherical),
                    smoothstep(FogRenderDistanceStart, FogRenderDistanceEnd, cylindrical));
    float strength = light * CausticSun.y * CausticFrame.w * facing * exp(-depth * 0.06) * (1.0 - fog);
    fragColor = vec4(vec3(0.85, 0.97, 1.0) * ColorModulator.rgb, clamp(strength * 0.5 * ColorModulator.a, 0.0, 1.0));
}
