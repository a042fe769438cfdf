/*
 * Immutable input name and level, both set at construction.
 */
package com.rscja.deviceapi.entity;

/** Level of one general-purpose input. */
public class GPIStateEntity {
    private final String name;
    private final int state;

    public GPIStateEntity(String name, int state) {
        this.name = name;
        this.state = state;
    }

    public String getName() { return name; }
    public int getState() { return state; }
}
