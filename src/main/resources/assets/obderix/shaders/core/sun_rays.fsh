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

// SunRays.prepare: intensity, time in ticks, sun height, unused.
layout(std140) uniform SunRayEnvironment {
    vec4 RayParams;
};

in vec2 ribbon;
in vec3 relativePos;

out vec4 fragColor;

void main() {
    float across = 1.0 - ribbon.x * ribbon.x;
    float along = smoothstep(0.0, 0.15, ribbon.y) * (1.0 - ribbon.y);
    float shimmer = 0.75 + 0.25 * sin(RayParams.y * 0.05 + ribbon.y * 6.0 + relativePos.x + relativePos.z);
    float fog = smoothstep(FogEnvironmentalStart, FogEnvironmentalEnd, length(relativePos));
    float alpha = across * along * shimmer * RayParams.x * (0.5 + 0.5 * RayParams.z) * (1.0 - fog) * 0.35;
    fragColor = vec4(vec3(0.75, 0.92, 1.0) * ColorModulator.rgb, clamp(alpha * ColorModulator.a, 0.0, 1.0));
}
