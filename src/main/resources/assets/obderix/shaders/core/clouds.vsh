#version 330

// Sky dome clouds. Position: camera-relative; UV0: cloud layer coordinates.
in vec3 Position;
in vec2 UV0;

layout(std140) uniform Projection {
    mat4 ProjMat;
};

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
};

out vec2 cloudCoord;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    cloudCoord = UV0;
}
