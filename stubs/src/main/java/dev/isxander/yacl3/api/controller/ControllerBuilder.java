package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

/** Stand-in for YACL's ControllerBuilder: the widget kind an option is edited with. */
public interface ControllerBuilder<T> {
    Option<T> option();
}
