package com.mojang.renderpearl.api.pipeline;

import java.util.Map;
import java.util.Set;

/** Stand-in for a pipeline's shader defines: valued defines and plain flags. */
public record ShaderDefines(Map<String, String> values, Set<String> flags) {
}
