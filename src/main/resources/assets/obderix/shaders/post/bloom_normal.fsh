#version 330

// Bloom (normal): bright parts of the scene blurred over it, plus a haze of the coloured light field along the view ray.
const float STRENGTH = 0.6;
const float THRESHOLD = 0.70;
const float RADIUS = 2.0;

uniform sampler2D InSampler;
uniform sampler2D BloomFieldSampler;

// Bloom.bind: inverse of projection * view rotation; camera relative to the light field; diameter, height, table rows, field present.
layout(std140) uniform WakesBloomScene {
    mat4 InverseViewProjection;
    vec4 CameraField;
    vec4 FieldInfo;
};

in vec2 texCoord;

out vec4 fragColor;

int channels(vec4 texel) {
    ivec3 c = ivec3(texel.rgb * 255.0 + 0.5);
    return (c.r << 16) | (c.g << 8) | c.b;
}

// RGB light at a block, relative to the field origin (ColoredLightField.upload layout).
vec3 fieldLight(vec3 p) {
    ivec3 block = ivec3(floor(p));
    ivec3 section = block >> 4;
    int diameter = int(FieldInfo.x);
    if (any(lessThan(section, ivec3(0))) || section.x >= diameter || section.z >= diameter
            || section.y >= int(FieldInfo.y)) return vec3(0.0);
    int size = textureSize(BloomFieldSampler, 0).x;
    int i = section.x + section.z * diameter + section.y * diameter * diameter;
    int slot = channels(texelFetch(BloomFieldSampler, ivec2(i % size, i / size), 0)) - 1;
    if (slot < 0) return vec3(0.0);
    int columns = size / 64;
    ivec3 local = block & 15;
    int j = local.x + local.z * 16 + local.y * 256;
    ivec2 tile = ivec2(slot % columns, slot / columns) * 64 + ivec2(0, int(FieldInfo.z));
    return texelFetch(BloomFieldSampler, tile + ivec2(j % 64, j / 64), 0).rgb;
}

void main() {
    vec4 scene = texture(InSampler, texCoord);
    vec2 texel = RADIUS / vec2(textureSize(InSampler, 0));
    vec3 bloom = vec3(0.0);
    float total = 0.0;
    for (int x = -3; x <= 3; x++) {
        for (int y = -3; y <= 3; y++) {
            float weight = exp(-float(x * x + y * y) / 8.0);
            vec3 color = texture(InSampler, texCoord + vec2(x, y) * texel).rgb;
            bloom += max(color - THRESHOLD, 0.0) * weight;
            total += weight;
        }
    }
    bloom /= total;

    vec3 haze = vec3(0.0);
    if (FieldInfo.w > 0.5) {
        vec4 far = InverseViewProjection * vec4(texCoord * 2.0 - 1.0, 1.0, 1.0);
        vec3 ray = normalize(far.xyz / far.w);
        for (int i = 1; i <= 8; i++) {
            haze += fieldLight(CameraField.xyz + ray * float(i)) / float(i + 2);
        }
        haze *= 0.08;
    }
    fragColor = vec4(scene.rgb + (bloom * 2.0 + haze) * STRENGTH, scene.a);
}
