package com.rscja.deviceapi.entity;

/** GPIO state of a fixed reader. */
public class GPIOInfo {
}
