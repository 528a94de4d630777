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

layout(std140) uniform WakesEnvironment {
    vec4 FieldOrigin;
    vec4 Wind;
    vec4 Lighting;
    vec4 Player;
    vec4 Camera;
    vec4 Nearby[4];
};

uniform sampler2D Sampler0;        // block atlas
uniform sampler2D WakesField;      // lookup table rows, then one 64x64 tile of 16^3 RGB light per section
uniform sampler2D WakesMaterials;

in vec4 vertexColor;
in vec4 lightColor;
in vec2 texCoord0;
in vec3 fieldPos;
in vec3 fieldNormal;
in vec3 relativePos;

out vec4 fragColor;

int channels(vec4 texel) {
    ivec3 c = ivec3(texel.rgb * 255.0 + 0.5);
    return (c.r << 16) | (c.g << 8) | c.b;
}

// RGB light at a block, relative to the field origin (ColoredLightField.upload layout).
vec3 fieldLight(vec3 p) {
    ivec3 block = ivec3(floor(p));
    ivec3 section = block >> 4;
    int diameter = int(Lighting.z);
    if (any(lessThan(section, ivec3(0))) || section.x >= diameter || section.z >= diameter
            || section.y >= int(Lighting.w)) return vec3(0.0);
    int size = textureSize(WakesField, 0).x;
    int i = section.x + section.z * diameter + section.y * diameter * diameter;
    int slot = channels(texelFetch(WakesField, ivec2(i % size, i / size), 0)) - 1;
    if (slot < 0) return vec3(0.0);
    int columns = size / 64;
    ivec3 local = block & 15;
    int j = local.x + local.z * 16 + local.y * 256;
    ivec2 tile = ivec2(slot % columns, slot / columns) * 64 + ivec2(0, int(Camera.w));
    return texelFetch(WakesField, tile + ivec2(j % 64, j / 64), 0).rgb;
}

void main() {
    vec4 albedo = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
#ifdef ALPHA_CUTOUT
    if (albedo.a < ALPHA_CUTOUT) discard;
#endif
    float distance = length(relativePos);
    float reach = 1.0 - smoothstep(FieldOrigin.w * 0.75, FieldOrigin.w, distance);
    // Sample the air block in front of the face.
    vec3 colored = fieldLight(fieldPos + fieldNormal * 0.5) * Lighting.x * reach;
    vec3 light = min(lightColor.rgb + colored, vec3(1.0));
    float glow = textureLod(WakesMaterials, texCoord0, 0.0).g * Lighting.y;
    vec4 color = vec4(albedo.rgb * mix(light, vec3(1.0), glow), albedo.a);

    float cylindrical = max(length(relativePos.xz), abs(relativePos.y));
    float fog = max(smoothstep(FogEnvironmentalStart, FogEnvironmentalEnd, distance),
                    smoothstep(FogRenderDistanceStart, FogRenderDistanceEnd, cylindrical));
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
