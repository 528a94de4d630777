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

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);
}

float noise(vec2 p) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    vec2 u = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), u.x),
               mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), u.x), u.y);
}

void main() {
    vec2 p = cloudCoord * 4.0 + vec2(CloudParams.x * 0.01, CloudParams.x * 0.004);
    float n = noise(p) * 0.5 + noise(p * 2.0) * 0.3 + noise(p * 4.0) * 0.2;
    float alpha = smoothstep(1.0 - CloudParams.y, 1.0 - CloudParams.y + 0.3, n) * CloudColor.a;
    vec3 color = CloudColor.rgb * (1.0 - CloudParams.z * 0.6 * n) + vec3(CloudParams.w * 0.8);
    fragColor = vec4(color, alpha) * ColorModulator;
}
