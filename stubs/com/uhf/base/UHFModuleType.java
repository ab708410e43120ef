/*
 * Stand-in for the reader vendor's SDK enum com.uhf.base.UHFModuleType (not served by any registry).
 */
package com.uhf.base;

public enum UHFModuleType {
    UM_MODULE,
    SLR_MODULE,
    RM_MODULE
}
