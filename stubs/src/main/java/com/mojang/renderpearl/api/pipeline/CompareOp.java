package com.mojang.renderpearl.api.pipeline;

/** Stand-in for the GPU API's depth comparison. */
public enum CompareOp {
    ALWAYS_PASS,
    LESS_THAN_OR_EQUAL
}
