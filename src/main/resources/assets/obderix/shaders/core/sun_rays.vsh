#version 330

// Underwater light shafts. Position: camera-relative; UV0: x = across the ribbon (-1..1), y = along it (0 at the surface).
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

out vec2 ribbon;
out vec3 relativePos;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    ribbon = UV0;
    relativePos = Position;
}
