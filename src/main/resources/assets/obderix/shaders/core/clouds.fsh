#version 330

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
};

// CloudParams: x = time, y = coverage, z = storm darkening, w = lightning flash.
layout(std140) uniform WakesClouds {
    vec4 CloudColor;
    vec4 CloudParams;
};

in vec2 cloudCoord;

out vec4 fragColor;

// Integer hash, the same as SkyDome's, so the fog inside a cloud matches the clouds drawn.
float hash(ivec2 c) {
    uint h = uint(c.x) * 374761393u + uint(c.y) * 668265263u;
    h = (h ^ (h >> 13u)) * 1274126177u;
    return float((h ^ (h >> 16u)) >> 8u) / 16777216.0;
}

float noise(vec2 p) {
    ivec2 i = ivec2(floor(p));
    vec2 f = fract(p);
    vec2 u = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + ivec2(1, 0)), u.x),
               mix(hash(i + ivec2(0, 1)), hash(i + ivec2(1, 1)), u.x), u.y);
}

void main() {
    vec2 p = cloudCoord * 4.0 + vec2(CloudParams.x * 0.01, CloudParams.x * 0.004);
    float n = noise(p) * 0.5 + noise(p * 2.0) * 0.3 + noise(p * 4.0) * 0.2;
    float alpha = smoothstep(1.0 - CloudParams.y, 1.0 - CloudParams.y + 0.3, n) * CloudColor.a;
    vec3 color = CloudColor.rgb * (1.0 - CloudParams.z * 0.6 * n) + vec3(CloudParams.w * 0.8);
    fragColor = vec4(color, alpha) * ColorModulator;
}
