package com.lanvebex.i3dx.kwe;

/**
 * Same behaviour as {@link I3DXComputationOpening}
 */
public class I3DXComputationTrigger extends I3DXComputationOpening {
}
