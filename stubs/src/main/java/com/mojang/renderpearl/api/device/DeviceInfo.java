package com.mojang.renderpearl.api.device;

/** Stand-in for the GPU device's description. */
public record DeviceInfo(String name, DeviceLimits limits) {
}
