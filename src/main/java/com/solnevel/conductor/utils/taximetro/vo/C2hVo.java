package com.solnevel.conductor.utils.taximetro.vo;

/**
 * The figures of a c2 (occupied) frame: the trip being priced.
 */
public class C2hVo extends AbstractDataVo {
}
