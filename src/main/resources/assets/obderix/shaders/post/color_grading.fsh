#version 330

// Time-of-day and dimension colour grading.
uniform sampler2D InSampler;

// ColorGrading.bind: r, g, b tint, saturation; strength, contrast, contrast pivot (middle grey), unused.
layout(std140) uniform WakesGradeConfig {
    vec4 GradeTint;
    vec4 GradeParams;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 scene = texture(InSampler, texCoord);
    vec3 color = scene.rgb * GradeTint.rgb;
    float luma = dot(color, vec3(0.2126, 0.7152, 0.0722));
    color = mix(vec3(luma), color, GradeTint.a);
    vec3 linear = pow(max(color, 0.0), vec3(2.2));
    linear = GradeParams.z * pow(linear / GradeParams.z, vec3(1.0 + GradeParams.y));
    color = pow(linear, vec3(1.0 / 2.2));
    fragColor = vec4(mix(scene.rgb, clamp(color, 0.0, 1.0), GradeParams.x), scene.a);
}
