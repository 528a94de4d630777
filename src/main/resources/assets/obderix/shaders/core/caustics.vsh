#version 330

// Caustic light on water floors. Position: field-local block coordinates; UV0: x = water depth, y = face brightness.
in vec3 Position;
in vec2 UV0;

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

out vec3 fieldPos;
out float depth;
out float facing;
out vec3 relativePos;

void main() {
    vec4 view = ModelViewMat * vec4(Position, 1.0);
    gl_Position = ProjMat * view;
    fieldPos = Position;
    depth = UV0.x;
    facing = UV0.y;
    // The transform is the camera rotation plus a translation: undo the rotation for a camera-relative position.
    relativePos = transpose(mat3(ModelViewMat)) * view.xyz;
}
