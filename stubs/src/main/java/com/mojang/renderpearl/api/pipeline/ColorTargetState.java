package com.mojang.renderpearl.api.pipeline;

/** Stand-in for a pipeline's colour target: its blend function (null for none). */
public record ColorTargetState(BlendFunction blendFunction) {
}
