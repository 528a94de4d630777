#version 330

// Terrain with foliage wind; the vertex format of the base terrain pipelines.
in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in vec3 Normal;

layout(std140) uniform Globals {
    vec2 ScreenSize;
    float GlintAlpha;
    float GameTime;
    int MenuBlurRadius;
};

layout(std140) uniform Projection {
    mat4 ProjMat;
};

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
};

// TerrainEffects.prepare; positions are relative to the light field origin.
layout(std140) uniform WakesEnvironment {
    vec4 FieldOrigin;   // field origin in blocks, lighting radius
    vec4 Wind;          // wind x, wind z, time in ticks, foliage sway strength
    vec4 Lighting;      // coloured light strength, emissive on, field diameter, field height (sections)
    vec4 Player;        // player position, brush strength
    vec4 Camera;        // camera position, lookup table rows
    vec4 Nearby[4];     // moving mobs: position, strength
};

uniform sampler2D Sampler2;        // lightmap
uniform sampler2D WakesMaterials;  // r = foliage kind, g = glow, b = height in the sprite

out vec4 vertexColor;
out vec4 lightColor;
out vec2 texCoord0;
out vec3 fieldPos;
out vec3 fieldNormal;
out vec3 relativePos;

vec3 push(vec3 pos, vec4 source, float anchor) {
    vec3 away = pos - source.xyz;
    float near = 1.0 - smoothstep(0.0, 1.6, length(away.xz));
    return vec3(normalize(away.xz + vec2(0.001)) * near * source.w * anchor * 0.3, 0.0).xzy;
}

void main() {
    vec4 view = ModelViewMat * vec4(Position, 1.0);
    // Camera-relative position: the transform is the camera rotation plus a translation.
    vec3 pos = transpose(mat3(ModelViewMat)) * view.xyz;
    vec3 field = pos + Camera.xyz;

    vec4 material = textureLod(WakesMaterials, UV0, 0.0);
    if (material.r > 0.1 && Wind.w > 0.0) {
        // 0.25 leaves, 0.5 plants, 0.75 hanging plants; anchor 0 where the plant is rooted.
        float anchor = material.b * (material.r > 0.4 ? 1.0 : 0.3);
        float phase = Wind.z * 0.08 + dot(floor(field.xz), vec2(0.7, 1.3));
        vec2 wind = vec2(0.4, 0.3) + Wind.xy * 40.0;
        vec3 sway = vec3(wind.x * sin(phase), 0.0, wind.y * cos(phase * 0.9)) * 0.06 * Wind.w * anchor;
        sway += push(field, Player, anchor);
        for (int i = 0; i < 4; i++) sway += push(field, Nearby[i], anchor);
        pos += sway;
        field += sway;
    }

    gl_Position = ProjMat * vec4(mat3(ModelViewMat) * pos, 1.0);
    vertexColor = Color;
    lightColor = texture(Sampler2, clamp(vec2(UV2) / 256.0 + 0.5 / 16.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0)));
    texCoord0 = UV0;
    fieldPos = field;
    fieldNormal = Normal;
    relativePos = pos;
}
